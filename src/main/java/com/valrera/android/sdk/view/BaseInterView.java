package com.valrera.android.sdk.view;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A full-screen overlay over the activity's content. While shown it takes the focus, so the back
 * key closes it when canDismiss() allows and is swallowed otherwise; dismiss() itself always
 * removes it, for the subclass to call once it is done.
 */
public class BaseInterView extends FrameLayout {
    protected Activity activity;

    public BaseInterView(Activity activity) {
        super(activity);
        this.activity = activity;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void show() {
        // Showing twice does nothing. A view can have only one parent, and adding it again would
        // throw.
        if (getParent() != null) {
            return;
        }
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Focus is asked for only after addView, so that back key events reach dispatchKeyEvent
        // here.
        requestFocus();
    }

    public void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    protected boolean canDismiss() {
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the key-up dismisses, so one press closes it once. The key-down is consumed
            // too.
            if (event.getAction() == KeyEvent.ACTION_UP && canDismiss()) {
                dismiss();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Grows the view from 80% and fades it in over 200 ms.
     */
    public void showContentViewAnim(View view) {
        // The start state is set before animate(), so the view never flashes at full size.
        view.setAlpha(0f);
        view.setScaleX(0.8f);
        view.setScaleY(0.8f);
        view.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200).start();
    }
}
