/*
 * Shows a full-screen overlay with an amount text on the main activity, then fades it out and
 * removes it. showRewardPopup builds it on the UI thread and adds it to the activity's content
 * frame. The constructor inflates the layout and schedules a 200 ms alpha fade to start 1.5 s
 * later; the fade's end listener detaches the view from its parent.
 */
package com.valrera.android.sdk.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valrera.android.sdk.R;
import com.valrera.android.sdk.mediation.AdVideoHelper;
import com.valrera.android.xsbusi.utils.XSSDKDebug;

public class RewardPopup2 extends FrameLayout {
    
    public RewardPopup2(Context context, int callScene, float openMoney) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.xrnn_reward_popup2,this);
        initView(callScene, openMoney);
    }
    
    private void initView(int callScene, float openMoney) {
        TextView doubleRewardText = findViewById(R.id.double_reward_tv);
        doubleRewardText.getPaint().setFakeBoldText(true);
        // openMoney uses Java float formatting, so 0.3f gives "+0.3 元" and 2f gives "+2.0 元".
        doubleRewardText.setText("+"+openMoney+" 元");
    
        ValueAnimator animator = ObjectAnimator.ofFloat(this,"alpha",1,0);
        animator.setDuration(200);
        animator.setInterpolator(new AccelerateInterpolator());
        // Removal happens only when the fade ends; the null check skips removal if the popup has
        // no parent by then.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ViewGroup parent = (ViewGroup) getParent();
                if(parent!=null) {
                    parent.removeView(RewardPopup2.this);
                }
            }
        });
    
        // The fade starts 1500 ms after construction, so the popup stays on screen for about 1.7 s
        // in total.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                animator.start();
            }
        },1500);
    }
    
    /**
     * Does nothing when no main activity is held. Any failure while building or adding the popup
     * is reported under a fixed error tag instead of propagating.
     */
    public static void showRewardPopup(int callScene, float openMoney) {
        if(AdVideoHelper.mainActivity!=null&&AdVideoHelper.mainActivity.get()!=null) {
            AdVideoHelper.mainActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        RewardPopup2 rewardPopup2 = new RewardPopup2(AdVideoHelper.mainActivity.get(), callScene, openMoney);
                        // The popup fills android.R.id.content, so it covers the activity's own
                        // views until it removes itself.
                        FrameLayout decorView = AdVideoHelper.mainActivity.get().findViewById(android.R.id.content);
                        decorView.addView(rewardPopup2, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
                    } catch (Throwable e) {
                        XSSDKDebug.onError("ERROR_RewardPopup_showRewardPopup");
                    }
                }
            });
        }
    }
}
