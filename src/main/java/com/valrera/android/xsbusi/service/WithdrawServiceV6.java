/*
 * Runs a withdrawal flow for a reward balance. It fetches and caches a withdrawal config from the
 * xigua/rewardExplain/v3 action, checks a requested tier against that config and the player's
 * amount, posts the withdraw request, and reports a WithdrawResult to the one callback that is
 * waiting. Config must be loaded, normally through getGameConfig, before withdraw runs, because
 * the tier lookup reads config.data directly. Results with their refresh flag set first refetch
 * the config, in up to three attempts, and then complete. The withdrawDoing flag and the
 * withdrawTTL timestamp together stop withdrawals from overlapping for up to 90 seconds.
 */
package com.valrera.android.xsbusi.service;

import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import cn.tongdun.android.shell.FMAgent;

import com.valrera.android.sdk.manager.TrackingIOHelper;
import com.valrera.android.sdk.utils.SafeToast;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.bridge.android.WithdrawCallback;
import com.valrera.android.xsbusi.bridge.android.WithdrawNewConfigCallback;
import com.valrera.android.xsbusi.gamemodule.WithdrawResult;
import com.valrera.android.xsbusi.module.WithdrawBeanV3;
import com.valrera.android.xsbusi.module.WithdrawConfigV6;
import com.valrera.android.xsbusi.module.WithdrawConfigV6Bean;
import com.valrera.android.xsbusi.utils.Utils;
import com.valrera.android.xsbusi.utils.XSSDKDebug;

import java.util.HashMap;
import java.util.Map;

public class WithdrawServiceV6 extends BaseService<WithdrawConfigV6> {

    /**
     * Static, so every instance shares it. It starts true, which makes the first getGameConfig
     * fetch config, and onUpdateConfigSuccess clears it.
     */
    public static volatile boolean isExpired = true;
    /**
     * Milliseconds, compared against System.currentTimeMillis. Because lastFMAgentInit starts at
     * 0, the first getGameConfig call always initialises the SDK.
     */
    private static final int FMAGENT_INIT_EXPERID = 600000;
    private long lastFMAgentInit = 0;
    /**
     * Result codes passed to the callback inside WithdrawResult; 0 means success.
     */
    private static final int CODE_BLACKBOX_ERROR = 1001;
    private static final int CODE_ITEM_ERROR = 1002;
    private static final int CODE_ITEM_HASDRAW_ERROR = 1003;
    private static final int CODE_ITEM_CONDITION_ERROR = 1004;
    private static final int CODE_ITEM_NOTENOUGH_ERROR = 1005;
    private static final int CODE_WITHDRAW_ERROR = 1006;
    public static final int CODE_WXBIND_ERROR = 1007;
    private static final int CODE_WITHDRAW_TIMEOUT_ERROR = 1008;
    private static final int CODE_WITHDRAW_SUCCESS = 0;


    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds this
     * service. The toast and the retry delays run there.
     */
    private Handler mHandler = new Handler();
    /**
     * Server respcodes compared as strings in the withdraw error handler.
     */
    private static final String RESPCODE_HASDRAW = "100008";
    private static final String RESPCODE_WAIT_WITHDRAW = "100025";

    /**
     * Holds the tier being withdrawn from the validation step until onWithdrawComplete clears it.
     * The request callbacks read spTotalGates from it.
     */
    private WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs withdrawItem;
    private WithdrawNewConfigCallback withdrawConfigCallback;
    private WithdrawCallback withdrawCallback;
    /**
     * Set by withdraw and cleared only in onWithdrawComplete. withdrawTTL holds the
     * elapsedRealtime when the flag was set, so the lock can be overridden once it is stale.
     */
    private volatile boolean withdrawDoing;
    private volatile long withdrawTTL;
    private volatile boolean getConfigDoing;

    @Override
    public boolean isExpired() {
        return isExpired;
    }

    @Override
    protected void onUpdateConfigSuccess() {
        super.onUpdateConfigSuccess();
        isExpired = false;
        getConfigDoing = false;
        if (withdrawConfigCallback != null) {
            withdrawConfigCallback.onWithdrawConfigGet(handleWithdrawConfig4OPPO(config.data));
            withdrawConfigCallback = null;
        }
    }

    @Override
    protected void onUpdateConfigFailOver() {
        super.onUpdateConfigFailOver();
        getConfigDoing = false;
        if (withdrawConfigCallback != null) {
            withdrawConfigCallback.onWithdrawConfigGet(null);
            withdrawConfigCallback = null;
        }
    }

    @Override
    protected Map<String, Object> getRequestParams() {
        // Used both for the base config fetch and by refreshWithdrawConfig, so the two requests
        // send the same amount and explainType.
        Map<String, Object> data = new HashMap<>();
        data.put("amount", ServiceManager.getService(GameDataService.class).getAmountString());
        data.put("explainType", 1);
        return data;
    }

    public void getGameConfig(WithdrawNewConfigCallback withdrawCallback) {
        // re-initialise the risk SDK at most every 10 minutes
        if (System.currentTimeMillis() - lastFMAgentInit > FMAGENT_INIT_EXPERID) {
            FMAgent.init(XSBusi.context, FMAgent.ENV_PRODUCTION);
            lastFMAgentInit = System.currentTimeMillis();
        }
        // While expired, only the latest callback is kept. A second call during a fetch replaces
        // the first callback rather than starting another request, and getConfigDoing blocks the
        // duplicate.
        if (isExpired()) {
            this.withdrawConfigCallback = withdrawCallback;
            if (!getConfigDoing) {
                getConfigDoing = true;
                checkConfigUpdate();
            }
        } else {
            // With cached config the caller is answered at once on this thread, and any parked
            // callback is discarded.
            getConfigDoing = false;
            this.withdrawConfigCallback = null;
            withdrawCallback.onWithdrawConfigGet(handleWithdrawConfig4OPPO(config.data));
        }
    }

    private WithdrawConfigV6Bean handleWithdrawConfig4OPPO(WithdrawConfigV6Bean withdrawConfigBean) {
        // Applies only on a coop channel without tracking attribution. It rewrites tipBar1 on the
        // config items in place, so the cached config keeps the new text, and it returns the same
        // object it was given. Balances are matched as exact strings: "0.5" matches but "0.50"
        // does not, and unmatched tiers are left unchanged.
        if (XSBusiSdk.isCoopChannel() && !TrackingIOHelper.hasTKIOAttr()) {
            if (withdrawConfigBean != null) {
                if (withdrawConfigBean.xiGuaExplainV3 != null) {
                    if (withdrawConfigBean.xiGuaExplainV3.withdrawConfigs != null) {
                        for (WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs item : withdrawConfigBean.xiGuaExplainV3.withdrawConfigs) {
                            if (item.balance.equals("0.3")) {
                                item.tipBar1 = "消耗1个南瓜即可提现";
                            } else if (item.balance.equals("0.5")) {
                                item.tipBar1 = "消耗3个南瓜即可提现";
                            } else if (item.balance.equals("25")) {
                                item.tipBar1 = "消耗15个南瓜\n累计登陆3天，并每天合成5个南瓜\n用户等级到达31级即可提现";
                            } else if (item.balance.equals("100")) {
                                item.tipBar1 = "消耗40个南瓜\n累计登陆7天，并每天合成5个南瓜\n用户等级到达32级即可提现";
                            } else if (item.balance.equals("300")) {
                                item.tipBar1 = "消耗80个南瓜\n累计登陆10天，并每天合成5个南瓜\n用户等级到达33级即可提现";
                            } else if (item.balance.equals("500")) {
                                item.tipBar1 = "消耗120个南瓜\n累计登陆15天，并每天合成5个南瓜\n用户等级到达34级即可提现";
                            }
                        }
                    }
                }
            }
        }
        return withdrawConfigBean;
    }

    public void withdraw(int n, final WithdrawCallback withdrawCallback) {
        // Lock check. If a withdraw began 30 s ago and has not completed, the user only sees a
        // toast. If it began 100 s ago, the stale lock is logged as 1008 and a new attempt
        // proceeds.
        if (withdrawDoing && SystemClock.elapsedRealtime() - withdrawTTL < 90 * 1000) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    SafeToast.show(XSBusi.context, "提现正在进行中，请耐心等待", Toast.LENGTH_SHORT);
                }
            });
            return;
        }
        if (withdrawDoing) {
            XSSDKDebug.onError("ERROR_WITHDRAW_1008");
        }
        // The lock is taken before any validation. Every early exit below goes through
        // sendWithdrawResult, which ends in onWithdrawComplete, so the lock is always released.
        withdrawDoing = true;
        withdrawTTL = SystemClock.elapsedRealtime();
        this.withdrawCallback = withdrawCallback;
        if (!UnityNative.hasRegister()) {
            sendWithdrawResult(new WithdrawResult(CODE_WXBIND_ERROR, "请先绑定微信", false));
            return;
        }
        // FMAgent returns a device fingerprint here. An empty value ends the attempt without a
        // config refresh.
        String blackBox = FMAgent.onEvent(XSBusi.context);
        if (TextUtils.isEmpty(blackBox)) {
            sendWithdrawResult(new WithdrawResult(CODE_BLACKBOX_ERROR, "正在检测支付环境，请稍后重试。", false));
            XSSDKDebug.onError("ERROR_WITHDRAW_1001");
            return;
        }
        withdrawItem = null;
        withdrawItem = getWithdrawItemById(n);
        if (withdrawItem == null) {
            sendWithdrawResult(new WithdrawResult(CODE_ITEM_ERROR, "提现额度未开启", true));
            XSSDKDebug.onError("ERROR_WITHDRAW_1002");
            return;
        }
        // Only tiers of type 1 have a use limit. When residue is 0, daysUp 1 picks the daily-limit
        // message and any other value picks the one-time message.
        if (hasTimeLimit(withdrawItem)) {
            if (withdrawItem.residue == 0) {
                if (withdrawItem.daysUp == 1) {
                    sendWithdrawResult(new WithdrawResult(CODE_ITEM_HASDRAW_ERROR, "今日次数用完，明日再来领取吧！", true));
                } else {
                    sendWithdrawResult(new WithdrawResult(CODE_ITEM_HASDRAW_ERROR, "您已领取该福利", true));
                }
                return;
            }
        }
        // The tier balance is parsed as a float and compared with the stored amount. For example,
        // balance "0.5" against an amount of 0.4 fails with 1005 and no refresh.
        if (Utils.getFloatValue(withdrawItem.balance) > ServiceManager.getService(GameDataService.class).getAmount()) {
            sendWithdrawResult(new WithdrawResult(CODE_ITEM_NOTENOUGH_ERROR, "余额不足，无法提现", false));
            return;
        }
        try {
            Map<String, Object> data = new HashMap<>();
            data.put("blackBox", blackBox);
            data.put("n", n);
            data.put("amount", ServiceManager.getService(GameDataService.class).getAmountString());
            data.put("dfdrRewardType", 2);
            data.put("types", 32);
            postRequest("withdraw", data, new RequestHandler<WithdrawBeanV3>() {
                @Override
                public void onPostRequestSuccess(String action, WithdrawBeanV3 withdrawBeanV3, String msg) {
                    // Deducts the tier's 2048 count before sendWithdrawResult, because the
                    // completion path nulls withdrawItem.
                    ServiceManager.getService(RedPacketServiceV3.class).sub2048Count(withdrawItem.spTotalGates);
                    sendWithdrawResult(new WithdrawResult(CODE_WITHDRAW_SUCCESS, "" + withdrawBeanV3.msg, true));
                }

                @Override
                public void onPostRequestFail(String action, int respcode, String msg) {
                    onWithdrawReuqestError("" + msg, false);
                }

                @Override
                public void onPostRequestServerError(String action, String respcode, String msg) {
                    // Every server-error branch refreshes config. Only the waiting-withdrawal code
                    // also deducts the 2048 count, the same as a success does.
                    if (RESPCODE_HASDRAW.equals(respcode)) {
                        onWithdrawReuqestError("" + msg, true);
                    } else if (RESPCODE_WAIT_WITHDRAW.equals(respcode)) {
                        ServiceManager.getService(RedPacketServiceV3.class).sub2048Count(withdrawItem.spTotalGates);
                        onWithdrawReuqestError("" + msg, true);
                    } else {
                        onWithdrawReuqestError("" + msg, true);
                    }
                }
            });
        } catch (Exception e) {
            // Covers exceptions thrown while building or posting the request, not server failures,
            // which go to the handler methods.
            onWithdrawReuqestError("提现异常", false);
        }
    }

    public void onWithdrawReuqestError(String msg, boolean refreshConfig) {
        sendWithdrawResult(new WithdrawResult(CODE_WITHDRAW_ERROR, msg, refreshConfig));
    }

    private void sendWithdrawResult(final WithdrawResult withdrawResult) {
        // Results with refresh set are held until the config refetch finishes or its retries run
        // out. The others reach the callback at once.
        if (withdrawResult.refresh) {
            refreshWithdrawConfig(withdrawResult, 3);
        } else {
            onWithdrawComplete(withdrawResult);
        }
    }

    /**
     * The count gives the attempts left. Starting at 3, a failure retries after 2 s with 2, then
     * with 1. When the attempt with count 1 fails, count-1 is 0, so the result is delivered
     * unchanged and logged. That makes at most three requests.
     */
    private void refreshWithdrawConfig(final WithdrawResult withdrawResult, final int count) {
        postRequest(getRequestAction(), getRequestParams(), new RequestHandler<WithdrawConfigV6>() {
            @Override
            public void onPostRequestSuccess(String action, WithdrawConfigV6 withdrawConfig, String msg) {
                // The refetched config replaces the cache before the caller hears the result, so a
                // follow-up getGameConfig sees the new residues.
                config = withdrawConfig;
                restoreConfig();
                onWithdrawComplete(withdrawResult);
            }

            @Override
            public void onPostRequestFail(String action, int respcode, String msg) {
                if (count - 1 > 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshWithdrawConfig(withdrawResult, count - 1);
                        }
                    }, 2 * 1000);
                } else {
                    onWithdrawComplete(withdrawResult);
                    XSSDKDebug.onError("ERROR_WITHDRAW_REFRESH");
                }
            }

            @Override
            public void onPostRequestServerError(String action, String respcode, String msg) {
                if (count - 1 > 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshWithdrawConfig(withdrawResult, count - 1);
                        }
                    }, 2 * 1000);
                } else {
                    onWithdrawComplete(withdrawResult);
                    XSSDKDebug.onError("ERROR_WITHDRAW_REFRESH_SV");
                }
            }
        });
    }

    private void onWithdrawComplete(final WithdrawResult withdrawResult) {
        // The lock and the per-attempt state are cleared here, and the callback is cleared even
        // when it is null, so each withdraw answers its caller at most once.
        withdrawDoing = false;
        withdrawTTL = 0;
        if (withdrawCallback != null) {
            withdrawCallback.onWithdrawResult(withdrawResult);
        }
        withdrawCallback = null;
        withdrawItem = null;
    }

    private WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs getWithdrawItemById(int n) {
        // Expects config, its data, xiGuaExplainV3 and the list to be loaded. It returns the first
        // item whose id equals n, or null.
        for (WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs item : config.data.xiGuaExplainV3.withdrawConfigs) {
            if (item.id == n) {
                return item;
            }
        }
        return null;
    }

    private boolean hasTimeLimit(WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs withdrawConfigs) {
        return withdrawConfigs.type == 1;
    }

    private final String KEY_FIRST_OPEN = "first_open";

    public boolean hasWithdraw() {
        // Returns true only with a non-empty tier list, an amount above 0.3 and at least one tier
        // that has residue left and a 2048 count the player meets. For example, amount "0.5" with
        // residue 1, spTotalGates 3 and a count of 4 gives true, while an amount of exactly 0.3
        // gives false.
        if (config != null
                && config.data != null
                && config.data.xiGuaExplainV3 != null
                && config.data.xiGuaExplainV3.withdrawConfigs != null
                && config.data.xiGuaExplainV3.withdrawConfigs.size() > 0) {
            // The user amount comes as a string, so a value that is not numeric throws
            // NumberFormatException from parseDouble.
            double mAmount = Double.parseDouble(XSBusiSdk.getUserAmount());
            if (mAmount > 0.3) {
                for (int i = 0; i < config.data.xiGuaExplainV3.withdrawConfigs.size(); i++) {
                    WithdrawConfigV6Bean.XiGuaExplainV3.WithdrawConfigs item = config.data.xiGuaExplainV3.withdrawConfigs.get(i);
                    if (item.residue > 0 && XSBusiSdk.get2048Count() >= item.spTotalGates) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected String getRequestAction() {
        return "xigua/rewardExplain/v3";
    }
}
