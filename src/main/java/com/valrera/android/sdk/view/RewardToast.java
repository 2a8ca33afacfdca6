/*
 * Shows a long, centered toast with a custom tip layout on the main activity's UI thread, in two
 * variants: one with a reward count and one chosen by a boolean. Both inflate the same layout,
 * build the Toast on XSBusi.context, pass it through SafeToast.hook before showing it, and do
 * nothing when no main activity is held. Any exception while building is caught and reported to
 * XSSDKDebug under one shared error tag, so no toast appears.
 */
package com.valrera.android.sdk.view;

import android.app.Activity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valrera.android.sdk.R;
import com.valrera.android.sdk.mediation.AdVideoHelper;
import com.valrera.android.sdk.utils.SafeToast;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.utils.XSSDKDebug;

import java.text.DecimalFormat;

public class RewardToast {

    /**
     * rewardCount goes as-is into the highlighted span of the message.
     */
    public static void showRewardToast(int rewardCount) {
        if(AdVideoHelper.mainActivity!=null&&AdVideoHelper.mainActivity.get()!=null){
            Activity mainActivity = AdVideoHelper.mainActivity.get();
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Inflated with a null parent because the toast, not the activity's view
                        // tree, hosts it.
                        View toastView = LayoutInflater.from(mainActivity).inflate(R.layout.xrnn_layout_toast_rewardtip, null);
                        TextView tvTip = toastView.findViewById(R.id.rewardTip);
                        tvTip.setText(Html.fromHtml("预估再领<font color='#f37961'>" + rewardCount + "个红包</font><br/>可<font color='#f37961'>微信提现</font>"));

                        Toast toast = new Toast(XSBusi.context);
                        SafeToast.hook(toast);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setView(toastView);
                        toast.show();
                    } catch (Throwable e){
                        XSSDKDebug.onError("REWARDTOAST_ERROR");
                    }
                }
            });
        }
    }

    /**
     * true selects a fixed message; false computes how far the user's amount is from 300.
     */
    public static void showRewardToast(boolean isFullVideo) {
        if(AdVideoHelper.mainActivity!=null&&AdVideoHelper.mainActivity.get()!=null){
            Activity mainActivity = AdVideoHelper.mainActivity.get();
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        View toastView = LayoutInflater.from(mainActivity).inflate(R.layout.xrnn_layout_toast_rewardtip, null);
                        TextView tvTip = toastView.findViewById(R.id.rewardTip);
                        if(isFullVideo) {
                            tvTip.setText(Html.fromHtml("本次视频观看完<br/>可获得<font color='#f37961'>翻倍奖励</font>"));
                        }else{
                            // For example, getUserAmount "123.4" gives 300 - 123.4 = 176.6,
                            // formatted with two decimals as "176.60". An amount above 300 gives a
                            // negative figure such as "-5.00". A null or non-numeric amount
                            // throws, and the catch below turns that into the error report.
                            tvTip.setText(Html.fromHtml("再赚<font color='#f37961'>" +
                                            new DecimalFormat("#######0.00").format(300f - Float.parseFloat(XSBusiSdk.getUserAmount())) +
                                            "元</font><br/>" +
                                            "可提现<font color='#f37961'>300</font>元"
                            ));
                        }

                        // The toast is built on XSBusi.context while its view is inflated from the
                        // activity.
                        Toast toast = new Toast(XSBusi.context);
                        SafeToast.hook(toast);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                        toast.setDuration(Toast.LENGTH_LONG);
                        toast.setView(toastView);
                        toast.show();
                    } catch (Throwable e){
                        XSSDKDebug.onError("REWARDTOAST_ERROR");
                    }
                }
            });
        }
    }
}
