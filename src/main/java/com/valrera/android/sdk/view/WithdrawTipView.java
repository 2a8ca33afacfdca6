/*
 * Shows one withdrawal tip row, made of an action button, a progress bar and text, with its
 * behaviour chosen by WithdrawTip.type. For the two timed types, startCountDown reposts itself
 * every second on a main-looper handler. Each step recomputes the seconds left from the expiry
 * time and the SDK clock, updates the bar and text, and forwards the tick to an optional
 * CountDownListener. When no time is left, the view removes itself and reports finish. The button
 * opens the lucky draw, shows a toast with the remaining count, or hands the tip to the host
 * activity, which must be the withdraw activity class chosen by XSBusiSdk.getMoreWd().
 */
package com.valrera.android.sdk.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valrera.android.sdk.R;
import com.valrera.android.sdk.WithdrawActivity;
import com.valrera.android.sdk.WithdrawActivity2;
import com.valrera.android.sdk.ValreRaApplication;
import com.valrera.android.sdk.utils.SafeToast;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.XSSdk;
import com.valrera.android.xsbusi.gamemodule.LuckDrawResult;
import com.valrera.android.xsbusi.utils.Utils;

public class WithdrawTipView extends FrameLayout {

    /**
     * Tip types compared against WithdrawTip.type; the type picks the button image, the click
     * action, whether the button pulses and whether a countdown runs.
     */
    public static final int TYPE_LUCKDRAW = 0;
    public static final int TYPE_LUCKDRAWNOW = 1;
    public static final int TYPE_WITHDRAWNOW = 2;

    private ProgressBar pbTipProgress;
    private TextView tvTipInfo;
    private TextView tvTipExtra;
    private ImageView ivTipOp;

    private WithdrawTip mWithdrawTip;
    private Activity activity;
    private Handler mHandler;
    
    /**
     * Seconds left at the latest countdown step; it stays 0 for TYPE_LUCKDRAW, so a listener set
     * on that type is told "00:00".
     */
    private long curCd;
    private CountDownListener cdListener;
    /**
     * Set once clearView has run, so a listener attached afterwards gets onFinish at once instead
     * of a tick.
     */
    private boolean hasClear;
    /**
     * Button pulse; null for TYPE_LUCKDRAW, which does not pulse.
     */
    private AnimatorSet scaleAnim;

    /**
     * Everything is built here, so for a timed tip the first countdown step runs before any
     * container or listener exists.
     */
    public WithdrawTipView(Activity activity, WithdrawTip withdrawTip) {
        super(activity);
        this.activity = activity;
        mWithdrawTip = withdrawTip;
        initView();
    }

    /**
     * The row takes the container's full width; its height follows the inflated layout.
     */
    public void addToContainer(ViewGroup container) {
        container.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void initView() {
        setPadding(0, Utils.dip2px(getContext(), 10), 0, 0);
        LayoutInflater.from(getContext()).inflate(R.layout.xrnn_item_withdraw_tip, this);
        ivTipOp = findViewById(R.id.tipOp);
        ivTipOp.setImageResource(getTipOpImageResId());
        if (mWithdrawTip.type != TYPE_LUCKDRAW) {
            scaleAnim = setScaleAnim(ivTipOp);
        }
        ivTipOp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Utils.isFastClick filters rapid repeat taps so one action is not fired twice.
                if (!Utils.isFastClick()) {
                    if (mWithdrawTip.type == TYPE_LUCKDRAWNOW) {
                        LuckydrawView.showLuckyDraw(activity, WithdrawTipView.this);
                    } else if (mWithdrawTip.type == TYPE_LUCKDRAW) {
                        // The remaining count is pbMax minus the numeric value, e.g. pbMax 10 and
                        // value "7" give 3.
                        SafeToast.show(ValreRaApplication.mApplication, "距离下一次提现还差" + (mWithdrawTip.pbMax - Utils.getIntValue(mWithdrawTip.value)) + "个红包", Toast.LENGTH_SHORT);
                    } else if (mWithdrawTip.type == TYPE_WITHDRAWNOW) {
                        // The cast requires the host to be the activity class that getMoreWd
                        // selects; the other class would throw ClassCastException.
                        if (XSBusiSdk.getMoreWd()) {
                            ((WithdrawActivity2) activity).onLuckyWithdraw(mWithdrawTip);
                        } else {
                            ((WithdrawActivity) activity).onLuckyWithdraw(mWithdrawTip);
                        }
                    }
                }
            }
        });

        tvTipInfo = findViewById(R.id.tipInfo);
        tvTipInfo.getPaint().setFakeBoldText(true);// 字体加粗
        pbTipProgress = findViewById(R.id.tipProgress);
        // The bar's maximum is pbMax for every type: a red-packet count for TYPE_LUCKDRAW,
        // compared against seconds left for the timed types.
        pbTipProgress.setMax(mWithdrawTip.pbMax);

        TextView tvProgressText = findViewById(R.id.progressText);
        tvProgressText.getPaint().setFakeBoldText(true);// 字体加粗
        tvTipExtra = findViewById(R.id.tipExtra);
        // The extra line is hidden by default and shown only for TYPE_LUCKDRAW below.
        tvTipExtra.setVisibility(GONE);
        tvProgressText.getPaint().setFakeBoldText(true);// 字体加粗

        if (mWithdrawTip.type == TYPE_LUCKDRAWNOW) {
            // The bar shows the seconds left against pbMax, so it shrinks as the deadline nears.
            startCountDown(new CountDownTicker(mWithdrawTip.expiredTime) {
                @Override
                public void onTimeTick(long seconds) {
                    pbTipProgress.setProgress((int) seconds);
                    tvTipInfo.setText(Html.fromHtml("本次<font color=#FC6A59>抽奖</font>机会即将失效，剩余<font color=#FC6A59>" + getCountDownStr(seconds) + "</font>分"));
                }
            });
        } else if (mWithdrawTip.type == TYPE_LUCKDRAW) {
            tvTipInfo.setText(Html.fromHtml("距离下一次提现机会还差<font color=#FF4200>" + (mWithdrawTip.pbMax - Utils.getIntValue(mWithdrawTip.value)) + "</font>个红包"));
            tvTipExtra.setVisibility(VISIBLE);
            pbTipProgress.setProgress(Utils.getIntValue(mWithdrawTip.value));

            // The value is shown as given, followed by the maximum, e.g. "7/10".
            tvProgressText.setText(mWithdrawTip.value + "/" + mWithdrawTip.pbMax);// 进度条后显示的数值
            tvProgressText.setVisibility(VISIBLE);
            ViewGroup progressSpan = findViewById(R.id.progressSpan);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) progressSpan.getLayoutParams();
            layoutParams.topMargin = Utils.dip2px(getContext(), 5);
            progressSpan.setLayoutParams(layoutParams);
        } else if (mWithdrawTip.type == TYPE_WITHDRAWNOW) {
            startCountDown(new CountDownTicker(mWithdrawTip.expiredTime) {
                @Override
                public void onTimeTick(long seconds) {
                    pbTipProgress.setProgress((int) seconds);
                    tvTipInfo.setText(Html.fromHtml("可以提现<font color=#FC6A59>" + mWithdrawTip.value + "</font>元，剩余<font color=#FC6A59>" + getCountDownStr(seconds) + "</font>分"));
                }
            });
        }
    }

    /**
     * Scales between 0.9 and 1.0 every 500 ms, reversing until the view leaves the window.
     */
    private static AnimatorSet setScaleAnim(View v) {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator oaX = ObjectAnimator.ofFloat(v, "scaleX", 0.9f, 1.0f);
        ObjectAnimator oaY = ObjectAnimator.ofFloat(v, "scaleY", 0.9f, 1.0f);
        oaX.setRepeatCount(ObjectAnimator.INFINITE);
        oaX.setRepeatMode(ObjectAnimator.REVERSE);
        oaY.setRepeatCount(ObjectAnimator.INFINITE);
        oaY.setRepeatMode(ObjectAnimator.REVERSE);
        animatorSet.setDuration(500);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.play(oaX).with(oaY);
        // The pulse starts at once, even before attachment; onDetachedFromWindow cancels it.
        animatorSet.start();
        return animatorSet;
    }

    /**
     * Runs one step and then reposts itself after 1000 ms. Remaining time is recomputed from the
     * clock on every step, so late posts do not accumulate drift. The loop stops only by reaching
     * zero or by clearView or onDetachedFromWindow removing all of the handler's callbacks.
     */
    private void startCountDown(final CountDownTicker action) {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        long curTime = XSSdk.getCurrentTime();
        // Integer division truncates, e.g. an expiry 90,500 ms ahead gives 90; less than one
        // second left gives 0, which finishes.
        curCd = (action.expiredTime - curTime ) / 1000;
        if (curCd <= 0) {
            // No repost happens on this branch, which ends the loop.
            clearView();
            if (cdListener != null) {
                cdListener.onFinish();
            }
        } else {
            // The first tick runs synchronously, so the text is filled before the first second
            // passes.
            action.onTimeTick(curCd);
            if (cdListener != null) {
                cdListener.onTick(getCountDownStr(curCd));
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startCountDown(action);
                }
            }, 1000);
        }
    }

    /**
     * Holds the expiry timestamp and the per-second UI update, which each timed type supplies by
     * overriding onTimeTick.
     */
    private class CountDownTicker {
        public long expiredTime;

        private CountDownTicker(long expiredTime) {
            this.expiredTime = expiredTime;
        }

        public void onTimeTick(long seconds) {
        }
    }

    /**
     * Formats seconds as zero-padded mm:ss, e.g. 125 gives "02:05"; minutes are not capped, so
     * 6000 gives "100:00".
     */
    private String getCountDownStr(long seconds) {
        long minute = seconds / 60;
        long second = seconds % 60;
        String minuteStr = minute < 10 ? "0" + minute : "" + minute;
        String secondStr = second < 10 ? "0" + second : "" + second;
        return minuteStr + ":" + secondStr;
    }

    /**
     * Can run while the view is unattached; in that case only the flag and the handler are
     * affected.
     */
    public void clearView() {
        hasClear = true;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        ViewGroup container = (ViewGroup) getParent();
        if (container != null) {
            container.removeView(this);
        }
    }
    
    /**
     * Cancels pending ticks and the button's pulse so neither keeps running after the view leaves
     * the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (scaleAnim != null) {
            scaleAnim.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Only TYPE_LUCKDRAWNOW gets the lucky-withdraw image; every other type uses the withdraw
     * image.
     */
    private int getTipOpImageResId() {
        if (mWithdrawTip.type == TYPE_LUCKDRAWNOW) {
            return R.mipmap.xrnn_ic_op_btn_luckywithdraw;
        } else if (mWithdrawTip.type == TYPE_WITHDRAWNOW) {
            return R.mipmap.xrnn_ic_op_btn_withdraw;
        } else {
            return R.mipmap.xrnn_ic_op_btn_withdraw;
        }
    }
    
    public WithdrawTip getWithdrawTip() {
        return mWithdrawTip;
    }

    /**
     * Reports the current state to the new listener at once: onFinish if the view has been
     * cleared, otherwise the last curCd as mm:ss.
     */
    public void setCDListener(CountDownListener listener) {
        cdListener = listener;
        if (hasClear) {
            cdListener.onFinish();
        } else {
            cdListener.onTick(getCountDownStr(curCd));
        }
    }
    
    /**
     * Clears the listener only if it is the current one, so a stale caller cannot detach a newer
     * listener.
     */
    public void removeCDListener(CountDownListener listener) {
        if (cdListener == listener) {
            cdListener = null;
        }
    }

    public interface CountDownListener {
        void onTick(String cd);
        void onFinish();
    }

    /**
     * After a successful draw, removes the row, sends a final onFinish and drops the listener so
     * it is not told again. The result is then passed to the host activity, chosen in the same way
     * as in the click handler.
     */
    public void onLuckyDrawSuccess(LuckDrawResult result) {
        clearView();
        if (cdListener != null) {
            cdListener.onFinish();
            cdListener = null;
        }
        if (XSBusiSdk.getMoreWd()) {
            ((WithdrawActivity2) activity).onLuckyDrawSuccess(result);
        } else {
            ((WithdrawActivity) activity).onLuckyDrawSuccess(result);
        }
    }
}
