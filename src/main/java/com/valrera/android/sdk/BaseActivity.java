package com.valrera.android.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valrera.android.sdk.utils.SafeToast;

/**
 * Base of the SDK's screens: sets the layout, then initView and initData in that order, and
 * offers a loading overlay and toasts. Subclasses call hideLoading and showToast from callbacks
 * that are not always on the UI thread, so both post to it.
 */
public abstract class BaseActivity extends Activity {
    private FrameLayout loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initView so views can be looked up there. initData runs last,
        // once the views are ready.
        setContentView(getLayoutResId());
        initView();
        initData();
    }

    protected abstract int getLayoutResId();

    protected void initView() {
    }

    protected abstract void initData();

    /**
     * Covers the content with a spinner; the overlay is clickable so taps do not reach the views
     * below while it is up.
     */
    protected void showLoading() {
        runOnUiThread(() -> {
            // The overlay is built once, on the first show, and kept. Later calls only raise it
            // and show it again.
            if (loadingView == null) {
                loadingView = new FrameLayout(this);
                loadingView.setClickable(true);
                loadingView.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                // It is added to the window's content frame, above the layout, and fills it.
                FrameLayout content = findViewById(android.R.id.content);
                content.addView(loadingView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            // Views added to the content after the overlay would otherwise draw above it, so it is
            // brought forward on every show.
            loadingView.bringToFront();
            loadingView.setVisibility(View.VISIBLE);
        });
    }

    protected void hideLoading() {
        runOnUiThread(() -> {
            // Before the first showLoading there is no overlay, so hiding does nothing.
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    protected void showToast(String msg) {
        SafeToast.show(this, msg, Toast.LENGTH_SHORT);
    }
}
