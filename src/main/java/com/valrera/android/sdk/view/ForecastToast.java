/*
 * Shows a centred custom toast with one of several withdrawal progress hints. The no-argument
 * showRewardToast picks a hint type from the user's balance and daily counters.
 * showRewardToast(int) then builds and shows the toast for that type on the main activity's UI
 * thread. sub does the subtraction for the amounts shown.
 */
package com.valrera.android.sdk.view;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valrera.android.sdk.R;
import com.valrera.android.sdk.mediation.AdVideoHelper;
import com.valrera.android.sdk.utils.SafeToast;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.WithdrawServiceV5;
import com.valrera.android.xsbusi.utils.Utils;
import com.valrera.android.xsbusi.utils.XSSDKDebug;

import java.util.Random;

/**
 * 预测toast
 */
public class ForecastToast {

    /**
     * 金额没超出预设挡位 随机展示
     */
    public static void showRewardToast() {
        // Type by balance: below forecastAmount picks 1-3 at random, and below 300 picks 1-4,
        // where 4 falls to the default branch. After that, 5 is used while daily merges are under
        // the second limit, then 6 while the next withdraw amount is positive; otherwise no toast
        // is shown.
        int forecastAmount = ServiceManager.getService(InitConfigService.class).forecastAmount();
        float amount = Utils.getFloatValue(XSBusiSdk.getUserAmount());
        if (amount < forecastAmount){
            showRewardToast(new Random().nextInt(3) + 1);
        }else if (amount < 300){
            showRewardToast(new Random().nextInt(4) + 1);
        }else if (XSBusiSdk.getWithdrawSecondLimit() > XSBusiSdk.getDaily2048Count()){
            showRewardToast(5);
        }else if (ServiceManager.getService(WithdrawServiceV5.class).hasNextWithdrawAmount() > 0){
            showRewardToast(6);
        }
    }

    /**
     * @param type 5-300后的步骤
     */
    public static void showRewardToast(int type) {
        // Nothing is shown unless the main activity is still referenced, and the toast is built
        // and shown on that activity's UI thread.
        if (!(AdVideoHelper.mainActivity == null || AdVideoHelper.mainActivity.get() == null)) {
            Activity mainActivity = AdVideoHelper.mainActivity.get();
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any Throwable, including a NumberFormatException from parsing the user
                    // amount, is caught and reported as an error tag, and no toast is shown.
                    try {
                        View layout = LayoutInflater.from(mainActivity).inflate(R.layout.xrnn_layout_toast_forecast_new, null);
                        Toast toast = new Toast(XSBusi.context);
                        SafeToast.hook(toast);

                        TextView tv1 = layout.findViewById(R.id.rewardTip1);
                        TextView tv2 = layout.findViewById(R.id.rewardTip2);

                        if (type == 1){
                            tv1.setText("打款申请已提交");
                            tv2.setText(Html.fromHtml("即可微信提现<font color='#f37961'>300元</font>"));
                        }else if (type == 2){
                            tv1.setText("请再次核对收款信息 ");
                            if (XSBusiSdk.isWXBind() && !TextUtils.isEmpty(UnityNative.getUserWxName())) {
                                tv2.setText("收款账户：" + UnityNative.getUserWxName());
                            } else {
                                tv2.setText(Html.fromHtml("收款账户：<font color='#f37961'>微信未登录</font>"));
                            }
                        }else if (type == 3){
                            tv1.setText("距离提现更近一步");
                            tv2.setText(Html.fromHtml("打款渠道：<font color='#f37961'>微信零钱</font>"));
                        }else if (type == 5){
                            // Example: a limit of 10 and a count of 7 shows 3 remaining.
                            tv1.setText(Html.fromHtml("今日再合成<font color='#f37961'>" + (XSBusiSdk.getWithdrawSecondLimit() - XSBusiSdk.getDaily2048Count()) + "个南瓜</font>"));
                            tv2.setText(Html.fromHtml("即可微信提现<font color='#f37961'>300元</font>"));
                        }else if (type == 6){
                            // The amount left to earn is the next withdraw amount minus the
                            // current balance.
                            double sub = ServiceManager.getService(WithdrawServiceV5.class).hasNextWithdrawAmount();
                            tv1.setText(Html.fromHtml("再赚<font color='#f37961'>" + sub(sub,Double.parseDouble(XSBusiSdk.getUserAmount())) + "元</font>"));
                            tv2.setText(Html.fromHtml("可<font color='#f37961'>提现" + sub + "元</font>"));
                        }else {
                            // Default branch, which also covers type 4: shows the remainder to
                            // 300, so a balance of 120.5 shows 179.5.
                            tv1.setText(Html.fromHtml("再赚<font color='#f37961'>" + sub(300,Double.parseDouble(XSBusiSdk.getUserAmount())) + "元</font>"));
                            tv2.setText(Html.fromHtml("可<font color='#f37961'>提现300元</font>"));
                        }

                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(layout);
                        toast.show();
                    } catch (Throwable th) {
                        XSSDKDebug.onError("REWARDTOAST_ERROR");
                    }
                }
            });
        }
    }

    /**
     * Subtracts through BigDecimal.valueOf, which uses each double's shortest decimal string, so
     * 0.3 minus 0.1 gives 0.2 instead of the 0.19999999999999998 of plain double subtraction.
     */
    private static double sub(double v1, double v2) {
        java.math.BigDecimal b1 = java.math.BigDecimal.valueOf(v1);
        java.math.BigDecimal b2 = java.math.BigDecimal.valueOf(v2);
        return b1.subtract(b2).doubleValue();
    }
}
