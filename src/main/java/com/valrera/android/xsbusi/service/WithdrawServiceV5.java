/*
 * Runs the cash-out flow for the game's balance. It fetches the withdrawal config through the
 * inherited config machinery, posting the current amount, and hands it to callbacks, rewriting the
 * tip text for some channels. `withdraw` runs local checks, posts the request, and then usually
 * refetches the config before reporting a WithdrawResult. The two-argument `withdraw` only works
 * once a config has loaded, because the item lookup walks `config.data.withdrawConfigs`. The rest
 * read that cached config to drive guide bubbles, red dots, analytics events, a one-time 300
 * overlay and a phone-number prompt, and they share the inherited `config` plus the in-flight
 * guard and callback fields.
 */
package com.valrera.android.xsbusi.service;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.tongdun.android.shell.FMAgent;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.valrera.android.sdk.R;
import com.valrera.android.sdk.manager.TrackingIOHelper;
import com.valrera.android.sdk.mediation.AdVideoHelper;
import com.valrera.android.sdk.utils.SafeToast;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.bridge.BridgeHelper;
import com.valrera.android.xsbusi.bridge.android.WithdrawCallback;
import com.valrera.android.xsbusi.bridge.android.WithdrawConfigCallback;
import com.valrera.android.xsbusi.bridge.android.WithdrawRecordCallback;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.gamemodule.WithdrawResult;
import com.valrera.android.xsbusi.module.BaseRespBean;
import com.valrera.android.xsbusi.module.GuideBean;
import com.valrera.android.xsbusi.module.LuckDrawReward;
import com.valrera.android.xsbusi.module.WithdrawBeanV3;
import com.valrera.android.xsbusi.module.WithdrawConfigBean;
import com.valrera.android.xsbusi.module.WithdrawConfigV3;
import com.valrera.android.xsbusi.module.WithdrawItemV3;
import com.valrera.android.xsbusi.module.WithdrawRecord;
import com.valrera.android.xsbusi.module.WithdrawRecordList;
import com.valrera.android.xsbusi.utils.BigDecimalUtil;
import com.valrera.android.xsbusi.utils.Utils;
import com.valrera.android.xsbusi.utils.XSSDKDebug;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each public query method below reads the inherited `config`, which is replaced on every
 * successful fetch, so its answers change after any refresh.
 */
public class WithdrawServiceV5 extends BaseService<WithdrawConfigV3> {

    /**
     * Result codes carried in the WithdrawResult that reaches WithdrawCallback. Both success
     * constants are 0.
     */
    private static final int CODE_WITHDRAW_SUCCESS = 0;
    private static final int CODE_WITHDRAWSGIN_SUCCESS = 0;

    private static final int CODE_BLACKBOX_ERROR = 1001;
    private static final int CODE_ITEM_ERROR = 1002;
    private static final int CODE_ITEM_HASDRAW_ERROR = 1003;
    private static final int CODE_ITEM_CONDITION_ERROR = 1004;
    private static final int CODE_ITEM_NOTENOUGH_ERROR = 1005;
    private static final int CODE_WITHDRAW_ERROR = 1006;
    public static final int CODE_WXBIND_ERROR = 1007;
    private static final int CODE_WITHDRAW_TIMEOUT_ERROR = 1008;
    private static final int CODE_WITHDRAWSGIN_ERROR = 2001;//提现app签到失败


    /**
     * Server error codes compared in the withdraw request's server-error handler. Every branch
     * there ends by refreshing the config.
     */
    private static final String RESPCODE_HASDRAW = "100008";

    private static final String RESPCODE_WAIT_WITHDRAW = "100025";//提现审核中，请耐心等待

    private WithdrawConfigCallback withdrawConfigCallback;
    private WithdrawCallback withdrawCallback;
    /**
     * Together these two fields form the in-flight guard. `withdrawTTL` holds the
     * SystemClock.elapsedRealtime() value at which the current withdrawal started. Both are reset
     * in onWithdrawComplete.
     */
    private volatile long withdrawTTL;
    private volatile boolean withdrawDoing;


    /**
     * The flag is static, so every instance shares it. It is true until the first successful
     * fetch, which makes the first getGameConfig go to the network.
     */
    public static volatile boolean isExpired = true;
    /**
     * Set while a fetch started by getGameConfig is pending, so repeated calls wait on one request
     * instead of starting more.
     */
    private volatile boolean getConfigDoing;


    /**
     * The item of the withdrawal in progress. The success handler reads it to decide whether to
     * report the balance, so it must stay set until onWithdrawComplete clears it.
     */
    private WithdrawItemV3 withdrawItem;

    /**
     * FMAgent is re-initialised when at least 10 * 60 * 1000 = 600000 ms (ten minutes) have passed
     * since the last init.
     */
    private static final int FMAGENT_INIT_EXPERID = 10 * 60 * 1000;//fmaget初始化过期时间
    private long lastFMAgentInit = 0;

    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that creates the
     * service. The busy toast and the retry delays run there.
     */
    private Handler mHandler = new Handler();

    @Override
    public boolean isExpired() {
        return isExpired;
    }

    /**
     * Delivers the fresh config to the pending callback exactly once, then drops it. Only the
     * callback stored by the most recent getGameConfig is notified.
     */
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

    /**
     * Failure is reported as a null bean, so callers of getGameConfig must handle null.
     */
    @Override
    protected void onUpdateConfigFailOver() {
        super.onUpdateConfigFailOver();
        getConfigDoing = false;

        if (withdrawConfigCallback != null) {//拉取失败结果回调
            withdrawConfigCallback.onWithdrawConfigGet(null);
            withdrawConfigCallback = null;
        }

    }


    /**
     * Used both by the inherited config fetch and by refreshWithdrawConfig, so both requests send
     * the amount as it is at the moment they are posted.
     */
    @Override
    protected Map<String, Object> getRequestParams() {
        Map<String, Object> map = new HashMap<>();
        map.put("amount", ServiceManager.getService(GameDataService.class).getAmountString());
        return map;
    }

    /**
     * Marking the config expired forces a network fetch. The empty callback replaces any callback
     * that was pending, so an earlier caller waiting on getGameConfig will not be notified.
     */
    public void getWithdrawConfig() {
        isExpired = true;
        getGameConfig(new WithdrawConfigCallback() {
            @Override
            public void onWithdrawConfigGet(WithdrawConfigBean withdrawConfigBean) {

            }
        });
    }


    /**
     * Serves the config either from cache, calling back synchronously, or after a fetch, calling
     * back from onUpdateConfigSuccess or onUpdateConfigFailOver.
     */
    public void getGameConfig(WithdrawConfigCallback withdrawConfigCallback) {

        // `lastFMAgentInit` starts at 0, so the first call always initialises FMAgent before
        // withdraw later asks it for a blackBox.
        if (System.currentTimeMillis() - lastFMAgentInit > FMAGENT_INIT_EXPERID) {
            FMAgent.init(XSBusi.context, FMAgent.ENV_PRODUCTION);
            lastFMAgentInit = System.currentTimeMillis();
        }

        if (isExpired()) {
            // A later caller overwrites an earlier waiting one. When a fetch is already pending,
            // only the callback is swapped.
            this.withdrawConfigCallback = withdrawConfigCallback;

            if (!getConfigDoing) {
                getConfigDoing = true;
                checkConfigUpdate();
            }

        } else {
            // Cached path: the callback runs on the caller's thread before this method returns.
            getConfigDoing = false;
            this.withdrawConfigCallback = null;

            withdrawConfigCallback.onWithdrawConfigGet(handleWithdrawConfig4OPPO(config.data));
        }
    }

    /**
     * Mutates the given bean in place and returns the same object, and only when the channel is a
     * coop channel with no TKIO attribute and the item list is non-empty. Balances are matched as
     * exact strings, so "300.0" would not get the 300 text.
     */
    private WithdrawConfigBean handleWithdrawConfig4OPPO(WithdrawConfigBean bean) {
        if (XSBusiSdk.isCoopChannel() && !TrackingIOHelper.hasTKIOAttr() && bean != null && bean.withdrawConfigs != null && !bean.withdrawConfigs.isEmpty()) {
            for (WithdrawItemV3 data : bean.withdrawConfigs) {
                if ("300".equals(data.balance)) {
                    data.tipBar1 = "账户余额满足300元\n累计登录3天，并且每天合成5个南瓜\n用户等级达到31级即可提现";
                } else if ("500".equals(data.balance)) {
                    data.tipBar1 = "账户余额满足500元\n累计登录10天，并且每天合成5个南瓜\n用户等级达到32级即可提现";
                } else if ("1000".equals(data.balance)) {
                    data.tipBar1 = "账户余额满足1000元\n累计登录15天，并且每天合成5个南瓜\n用户等级达到33级即可提现";
                } else if ("2000".equals(data.balance)) {
                    data.tipBar1 = "账户余额满足2000元\n用户等级达到34级即可提现";
                }
            }

            if (bean.tipBarList != null) {
                // The "提现规则" check keeps repeated calls on the same cached bean from prepending
                // the rules twice. For example, a list of 2 becomes 3 entries, with the originals
                // moved to indexes 1 and 2. A null list is left as it is.
                if (bean.tipBarList.length == 0 || !bean.tipBarList[0].contains("提现规则")) {
                    String[] tipBarList = new String[bean.tipBarList.length + 1];
                    tipBarList[0] = "提现规则：\n0.3元提现条件：账户余额满足0.3元即可提现。\n300元提现条件：账户余额满足300元；累计登录3天，并且每天合成5个南瓜；用户等级达到31级即可提现。\n500元提现条件：账户余额满足500元；累计登录10天，并且每天合成5个南瓜；用户等级达到32级即可提现。\n1000元提现条件：账户余额满足1000元；累计登录15天，并且每天合成5个南瓜；用户等级达到33级即可提现。\n2000元提现条件：账户余额满足2000元；用户等级达到34级即可提现。";

                    // The getMoreWd flag chooses the longer rules text, which adds the
                    // pumpkin-based tiers.
                    if (XSBusiSdk.getMoreWd()) {
                        tipBarList[0] = "提现规则：\n0.3元提现条件：账户余额满足0.3元即可提现。\n300元提现条件：账户余额满足300元；累计登录3天，并且每天合成5个南瓜；用户等级达到31级即可提现。\n500元提现条件：账户余额满足500元；累计登录10天，并且每天合成5个南瓜；用户等级达到32级即可提现。\n1000元提现条件：账户余额满足1000元；累计登录15天，并且每天合成5个南瓜；用户等级达到33级即可提现。\n2000元提现条件：账户余额满足2000元；用户等级达到34级即可提现。\n南瓜的0.3元提现条件：消耗1个南瓜即可提现。\n南瓜的0.5元提现条件：消耗3个南瓜即可提现。\n南瓜的25元提现条件：消耗15个南瓜；累计登录3天，并且每天合成5个南瓜；用户等级达到31级即可提现。\n南瓜的100元提现条件：消耗40个南瓜，累计登录7天，并且每天合成5个南瓜；用户等级达到32级即可提现。\n南瓜的300元提现条件：消耗80个南瓜，累计登录10天，并且每天合成5个南瓜；用户等级达到33级即可提现。\n南瓜的500元提现条件：消耗120个南瓜，累计登录15天，并且每天合成5个南瓜；用户等级达到34级即可提现。";
                    }

                    for (int i = 0; i < bean.tipBarList.length; i++) {
                        tipBarList[i + 1] = bean.tipBarList[i];
                    }
                    bean.tipBarList = tipBarList;
                }
            }
        }
        return bean;
    }


    /**
     * Checks run in a fixed order: busy guard, WeChat binding, FMAgent blackBox, item lookup,
     * remaining count, then balance. Every exit after the guard ends in sendWithdrawResult, which
     * is what eventually clears the guard.
     */
    public void withdraw(final int withdrawItemId, WithdrawCallback withdrawCallback) {

        if (withdrawDoing) {
            // Example: a withdrawal started at elapsed time 10000 ms. A new call at 70000 ms (60 s
            // later) gets the busy toast and leaves the existing callback in place. A call at
            // 110000 ms (100 s later) logs the error and proceeds as if the old one were
            // abandoned.
            if (SystemClock.elapsedRealtime() - withdrawTTL < 90 * 1000) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SafeToast.show(XSBusi.context, "提现正在进行中，请耐心等待", Toast.LENGTH_SHORT);
                    }
                });
                return;
            } else {
                XSSDKDebug.onError("ERROR_WITHDRAW_1008");
            }
        }
        // The guard is set before the checks, so even a quickly rejected call counts as in flight
        // until its result is delivered.
        withdrawDoing = true;
        withdrawTTL = SystemClock.elapsedRealtime();


        // Replaces any callback left by an abandoned withdrawal, so that caller will never hear
        // back.
        this.withdrawCallback = withdrawCallback;


        // refresh=false, so this result is delivered at once without refetching the config.
        if (!UnityNative.hasRegister()) {
            sendWithdrawResult(new WithdrawResult(CODE_WXBIND_ERROR, "请先绑定微信", false));
            return;
        }

        // An empty blackBox from FMAgent means its device check has not produced a value yet.
        String blackBox = FMAgent.onEvent(XSBusi.context);
        if (TextUtils.isEmpty(blackBox)) {
            sendWithdrawResult(new WithdrawResult(CODE_BLACKBOX_ERROR, "正在检测支付环境，请稍后重试。", false));
            XSSDKDebug.onError("ERROR_WITHDRAW_1001");
            return;
        }

        withdrawItem = null;
        // This throws if `config` or its data has not been loaded, which is why getGameConfig
        // should have succeeded first.
        withdrawItem = getWithdrawItemById(withdrawItemId);
        if (withdrawItem == null) {
            sendWithdrawResult(new WithdrawResult(CODE_ITEM_ERROR, "提现额度未开启", true));
            XSSDKDebug.onError("ERROR_WITHDRAW_1002");
            return;
        }

        // Only type 1 items are limited. `residue` 0 means none are left, and `daysUp` 1 selects
        // the daily-limit message.
        if (hasTimeLimit(withdrawItem) && withdrawItem.residue == 0) {
            if (withdrawItem.daysUp == 1) {
                sendWithdrawResult(new WithdrawResult(CODE_ITEM_HASDRAW_ERROR, "今日次数用完，明日再来领取吧！", true));
            } else {
                sendWithdrawResult(new WithdrawResult(CODE_ITEM_HASDRAW_ERROR, "您已领取该福利", true));
            }
            return;
        }

        // Compares the item's balance string, parsed as a float, with the game amount. For
        // example, "300" against 250.5 is rejected here without a request.
        if (Utils.getFloatValue(withdrawItem.balance) > ServiceManager.getService(GameDataService.class).getAmount()) {//钱不够
            sendWithdrawResult(new WithdrawResult(CODE_ITEM_NOTENOUGH_ERROR, "余额不足，无法提现", false));
            return;
        }


        try {
            Map<String, Object> map = new HashMap<>();
            map.put("blackBox", blackBox);
            map.put("n", withdrawItemId);
            map.put("amount", ServiceManager.getService(GameDataService.class).getAmountString());
            // The "0.3" item is sent with types 14 and every other item with 19. `dfdrRewardType`
            // is always 2.
            map.put("dfdrRewardType", 2);
            if ("0.3".equals(withdrawItem.balance)) {
                map.put("types", 14);
            } else {
                map.put("types", 19);
            }

            // The phone is attached only for the 300 item and only when one has been saved, for
            // example by the three-argument withdraw.
            if ("300".equals(withdrawItem.balance) && !TextUtils.isEmpty(getPhoneNum())) {
                map.put("phone", getPhoneNum());
            }


            postRequest("withdraw", map, new RequestHandler<WithdrawBeanV3>() {
                @Override
                public void onPostRequestSuccess(String requestAction, WithdrawBeanV3 data, String msg) {
                    // The balance is reported back to GameDataService for every item except 0.3.
                    // The result carries refresh=true, so the caller receives it only after the
                    // config refetch finishes or gives up.
                    if (!"0.3".equals(withdrawItem.balance)) {//0.3元不需要上报
                        //服务器上报提现记录
                        ServiceManager.getService(GameDataService.class).onWithdraw(data.data.balance);
                    }

                    sendWithdrawResult(new WithdrawResult(CODE_WITHDRAW_SUCCESS, data.msg + "", true));
                }

                @Override
                public void onPostRequestFail(String requestAction, int code, String msg) {
                    onWithdrawReuqestError(msg + "", false);
                }

                @Override
                public void onPostRequestServerError(String requestAction, String code, String msg) {
                    // All three branches behave the same: they pass the server message through
                    // with a config refresh.
                    if (RESPCODE_HASDRAW.equals(code)) {
                        onWithdrawReuqestError(msg + "", true);
                    } else if (RESPCODE_WAIT_WITHDRAW.equals(code)) {
                        onWithdrawReuqestError(msg + "", true);
                    } else {
                        onWithdrawReuqestError(msg + "", true);
                    }
                }
            });
        } catch (Exception ex) {
            // Any exception while building or posting the request reports a generic error without
            // a refresh.
            onWithdrawReuqestError("提现异常", false);
        }
    }

    public void onWithdrawReuqestError(String msg, boolean refresh) {
        sendWithdrawResult(new WithdrawResult(CODE_WITHDRAW_ERROR, msg, refresh));
    }

    /**
     * refresh=true delays delivery until refreshWithdrawConfig finishes, with at most 3 attempts.
     * Otherwise delivery happens immediately.
     */
    private void sendWithdrawResult(WithdrawResult withdrawResult) {
        if (withdrawResult.refresh) {
            refreshWithdrawConfig(withdrawResult, 3);
        } else {
            onWithdrawComplete(withdrawResult);
        }
    }


    /**
     * Posts the same action and parameters as the normal config fetch, but directly, so it does
     * not go through getConfigDoing or the pending config callback. On success it replaces
     * `config` and calls restoreConfig before completing.
     */
    private void refreshWithdrawConfig(WithdrawResult withdrawResult, int retry) {
        postRequest(getRequestAction(), getRequestParams(), new RequestHandler<WithdrawConfigV3>() {
            @Override
            public void onPostRequestSuccess(String requestAction, WithdrawConfigV3 data, String msg) {
                config = data;
                restoreConfig();

                onWithdrawComplete(withdrawResult);
            }

            @Override
            public void onPostRequestFail(String requestAction, int code, String msg) {
                // Example with retry=3: the first failure schedules retry 2 after 2000 ms, and the
                // next failure schedules retry 1. When that one fails, 1-1 is not positive, so the
                // original result is delivered anyway. That makes three attempts in total.
                if (retry - 1 > 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshWithdrawConfig(withdrawResult, retry - 1);
                        }
                    }, 2000);
                } else {
                    onWithdrawComplete(withdrawResult);
                    XSSDKDebug.onError("ERROR_WITHDRAW_REFRESH");
                }
            }

            @Override
            public void onPostRequestServerError(String requestAction, String code, String msg) {
                if (retry - 1 > 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshWithdrawConfig(withdrawResult, retry - 1);
                        }
                    }, 2000);
                } else {
                    onWithdrawComplete(withdrawResult);
                    XSSDKDebug.onError("ERROR_WITHDRAW_REFRESH_SV");
                }
            }
        });
    }

    /**
     * The single exit of a withdrawal. It clears the guard first and then delivers the original
     * result, whether or not the refresh succeeded. Afterwards it drops the callback and the item
     * so a stale withdrawal cannot be reported twice.
     */
    private void onWithdrawComplete(WithdrawResult withdrawResult) {
        withdrawDoing = false;
        withdrawTTL = 0;
        if (this.withdrawCallback != null) {
            this.withdrawCallback.onWithdrawResult(withdrawResult);
        }

        this.withdrawCallback = null;
        this.withdrawItem = null;
    }

    //获取提现信息
    private WithdrawItemV3 getWithdrawItemById(int withdrawItemId) {
        // A linear scan that returns the first item with the matching id, or null when there is
        // none.
        for (WithdrawItemV3 item : config.data.withdrawConfigs) {
            if (item.id == withdrawItemId) {
                return item;
            }
        }

        return null;
    }

    /**
     * `maxId` is sent to the server as given. Each outcome invokes the callback exactly once. On
     * failure the list carries only the code and message, and its data is left unset.
     */
    public void getWithdrawRecord(int maxId, WithdrawRecordCallback withdrawRecordCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("maxId", maxId);
        postRequest("/withdraw/list", map, new RequestHandler<WithdrawRecordList>() {
            @Override
            public void onPostRequestSuccess(String requestAction, WithdrawRecordList data, String msg) {
                setRecordStatus(data);
                withdrawRecordCallback.onWithdrawRecordResult(data);
            }

            @Override
            public void onPostRequestFail(String requestAction, int code, String msg) {
                WithdrawRecordList withdrawRecordList = new WithdrawRecordList();
                withdrawRecordList.code = "" + code;
                withdrawRecordList.msg = msg;
                withdrawRecordCallback.onWithdrawRecordResult(withdrawRecordList);
            }

            @Override
            public void onPostRequestServerError(String requestAction, String code, String msg) {
                WithdrawRecordList withdrawRecordList = new WithdrawRecordList();
                withdrawRecordList.code = code;
                withdrawRecordList.msg = msg;
                withdrawRecordCallback.onWithdrawRecordResult(withdrawRecordList);
            }
        });
    }

    /**
     * Serialises the list with fastjson and pushes it over the bridge under the "withdraw_record"
     * key.
     */
    private void sendWithdrawRecordResult(WithdrawRecordList dataBean) {
        BridgeHelper.getBridge().XSSdkCallback("withdraw_record", JSON.toJSONString(dataBean));
    }

    /**
     * Rewrites server status codes in place before the caller sees them: 4, 5, 10 and 11 become 2,
     * and 0 and 3 become 6. Other codes pass through unchanged.
     */
    private void setRecordStatus(WithdrawRecordList data) {
        if (data != null && data.data != null) {
            for (WithdrawRecord record : data.data) {
                if(record.status == 4 || record.status == 5 || record.status == 10 || record.status == 11){
                    record.status = 2;
                }else if(record.status == 0 || record.status == 3){
                    record.status = 6;
                }
            }
        }
    }

    /**
     * Type 1 marks the items whose `residue` withdraw enforces.
     */
    private boolean hasTimeLimit(WithdrawItemV3 item) {
        return item.type == 1;
    }

    /**
     * True when some "0.3" item still has residue and either the withdraw mode is 0 or the
     * red-packet success count has reached the configured limit.
     */
    public boolean isWithdrawRedotShow() {
        if (config != null && config.data != null && config.data.withdrawConfigs != null) {
            for (WithdrawItemV3 item : config.data.withdrawConfigs) {
                if (("0.3".equals(item.balance))) {
                    if (item.residue > 0 && (ServiceManager.getService(InitConfigService.class).getWithdrawMode() == 0 || ServiceManager.getService(RedPacketServiceV3.class).getSUCCCOUNT() >= ServiceManager.getService(InitConfigService.class).getWithdrawLimit())) {
                        return true;
                    }

                }
            }
        }

        return false;
    }

    /**
     * Publishes hasWithdraw(), not isWithdrawRedotShow(), as {"isShow": …} over the bridge under
     * "withdraw_redot".
     */
    public void checkWithdrawRedot() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("isShow", ServiceManager.getService(WithdrawServiceV5.class).hasWithdraw());
        BridgeHelper.getBridge().XSSdkCallback("withdraw_redot", JSON.toJSONString(map));
    }

    /**
     * True as soon as any "300" item's login days reach its required total.
     */
    public boolean is300LoginDateOver() {
        if (config != null && config.data != null && config.data.withdrawConfigs != null) {
            for (WithdrawItemV3 item : config.data.withdrawConfigs) {
                if ("300".equals(item.balance)) {
                    if (item.daysLogin >= item.totalDdays) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Walks only type 2 items in list order and returns the first balance above the current
     * amount. For example, with balances 300, 500 and 1000 and an amount of 450, the result is
     * 500.
     */
    public float getNextWithdrawAmount() {
        if (config == null || config.data == null || config.data.withdrawConfigs == null) {
            return 2000;
        }
        float amount = ServiceManager.getService(GameDataService.class).getAmount();

        // falls back to the last type 2 balance when the amount already covers all of them
        float nextAmount = 2000;
        for (WithdrawItemV3 item : config.data.withdrawConfigs) {
            if (item.type == 2) {
                nextAmount = Utils.getFloatValue(item.balance);
                if (amount < Utils.getFloatValue(item.balance)) {
                    return nextAmount;
                }
            }
        }
        return nextAmount;
    }

    /**
     * DataCenter keys. The level and next-level count are read here but not written in this class.
     */
    private final String KEY_FIRST_300 = "first_300";
    private final String KEY_BALANCE_LOGIN_1 = "balance_login_1";
    private final String KEY_BALANCE_LOGIN_2 = "balance_login_2";
    private final String KEY_BALANCE_LOGIN_3 = "balance_login_3";
    private String KEY_USER_LEVEL = "USER_LEVEL";
    private String KEY_NEXT_LEVEL_COUNT = "NEXT_LEVEL_TITLE_COUNT";

    /**
     * Returns a GuideBean as JSON. Phase 4 is used in anti mode. Phase 1 is used when the amount
     * is strictly between 0 and 300, giving the remaining gap to 300. Phases 2 and 3 depend on the
     * first "300" item. Every other case gives an empty GuideBean. A non-numeric user amount makes
     * parseDouble throw NumberFormatException.
     */
    public String getGuideBubblesText() {
        GuideBean guideBean;

        if(ServiceManager.getService(RedPacketServiceV3.class).getAntiMode()) {
            guideBean = new GuideBean();
            guideBean.phase = 4;
            return JSON.toJSONString(guideBean);
        }

        if (Double.parseDouble(XSBusiSdk.getUserAmount()) > 0 && Double.parseDouble(XSBusiSdk.getUserAmount()) < 300) {
            double  requestBalance = BigDecimalUtil.sub(300,Double.parseDouble(XSBusiSdk.getUserAmount()));
            guideBean = new GuideBean();
            guideBean.phase = 1;
            guideBean.firstValue = "" + requestBalance;
            guideBean.secondValue = "300";
            return JSON.toJSONString(guideBean);
        }

        if (config != null && config.data != null && config.data.withdrawConfigs != null && config.data.withdrawConfigs.size() > 0) {
            for (int i = 0; i < config.data.withdrawConfigs.size(); i++) {
                WithdrawItemV3 item = config.data.withdrawConfigs.get(i);
                // Only the first "300" item is examined, because every branch inside returns.
                if (item.balance.equals("300")) {
                    if (item.daysLogin < item.totalDdays) {
                        // Phase 2 applies when login days are still short but the balance is there
                        // and today's 2048 count is below the limit. The remaining count subtracts
                        // from the InitConfigService limit.
                        if (Double.parseDouble(XSBusiSdk.getUserAmount()) >= 300 && (XSBusiSdk.getDaily2048Count() < XSBusiSdk.getWithdrawSecondLimit())) {
                            int requestTime = ServiceManager.getService(InitConfigService.class).getWithdrawSecondLimit() - XSBusiSdk.getDaily2048Count();
                            guideBean = new GuideBean();
                            guideBean.phase = 2;
                            guideBean.firstValue = "" + requestTime;
                            guideBean.secondValue = "";
                            return JSON.toJSONString(guideBean);
                        } else {
                            return JSON.toJSONString(new GuideBean());
                        }
                    } else {
                        // The stored target defaults to 10. Example: a target of 10 with 7
                        // successes gives countToNextLevel = 3.
                        int countToNextLevel = DataCenter.getInt(KEY_NEXT_LEVEL_COUNT, 10) - XSBusiSdk.getSUCCCount();
                        if (countToNextLevel <= 0) {
                            return JSON.toJSONString(new GuideBean());
                        } else {
                            int nextLevel = DataCenter.getInt(KEY_USER_LEVEL, 0);
                            // Levels above 28 get an empty bean. Otherwise `secondValue` is the
                            // stored level plus one, so level 28 shows "29".
                            if (nextLevel > 28) {
                                return JSON.toJSONString(new GuideBean());
                            } else {
                                guideBean = new GuideBean();
                                guideBean.phase = 3;
                                guideBean.firstValue = "" + countToNextLevel;
                                guideBean.secondValue = "" + (nextLevel + 1);
                                return JSON.toJSONString(guideBean);
                            }
                        }
                    }

                }
            }
        }

        return JSON.toJSONString(new GuideBean());
    }


    /**
     * The amount must be strictly above 0.3, so exactly 0.3 never qualifies through the first
     * loop. Independently, any luck-draw reward whose `rewardType` is not 1 also makes this return
     * true.
     */
    public boolean hasWithdraw() {
        if (config != null && config.data != null && config.data.withdrawConfigs != null && config.data.withdrawConfigs.size() > 0) {
            if (Double.parseDouble(XSBusiSdk.getUserAmount()) > 0.3) {
                for (int i = 0; i < config.data.withdrawConfigs.size(); i++) {
                    WithdrawItemV3 item = config.data.withdrawConfigs.get(i);
                    if (item.balance.equals("0.3") && item.residue != 0 && XSBusiSdk.getSUCCCount() >= XSBusiSdk.getWithdraw3Limit()) {
                        return true;
                    }
                }
            }
        }


        List<LuckDrawReward> luckDrawRewardList = ServiceManager.getService(LuckDrawServiceV3.class).getLuckDrawRewardList();
        if (luckDrawRewardList != null && luckDrawRewardList.size() > 0) {
            int count = 0;
            for (int i = 0; i < luckDrawRewardList.size(); i++) {
                if (luckDrawRewardList.get(i).rewardType != 1) {//type==1是实物 !=1是虚拟物品
                    count++;
                }
            }

            if (count > 0) {//表示有虚拟物品
                return true;
            }
        }

        return false;

    }


    public void report300() {
        if (config != null && config.data != null) {
            // This event fires at most once per install, guarded by the persisted `first_300`
            // flag.
            if (DataCenter.getInt(KEY_FIRST_300, 0) == 0) {
                DataCenter.putInt(KEY_FIRST_300, 1);

                HashMap<String, Object> map = new HashMap<>();
                map.put("redpackNum", XSBusiSdk.getSUCCCount());
                map.put("level", DataCenter.getInt(KEY_USER_LEVEL, 0));
                UnityNative.OnEvent("user_balance_300", new Gson().toJson(map));
            }

            if (config.data.withdrawConfigs != null && config.data.withdrawConfigs.size() > 1) {
                // Reads the second config entry only, at index 1. The per-day flags are written
                // once each, but `balance_login` fires on every call while that entry's
                // `daysLogin` is between 1 and 3.
                WithdrawItemV3 item = config.data.withdrawConfigs.get(1);
                if (item.daysLogin == 1 && DataCenter.getInt(KEY_BALANCE_LOGIN_1, 0) == 0) {
                    DataCenter.putInt(KEY_BALANCE_LOGIN_1, 1);

                } else if (item.daysLogin == 2 && DataCenter.getInt(KEY_BALANCE_LOGIN_2, 0) == 0) {
                    DataCenter.putInt(KEY_BALANCE_LOGIN_2, 1);

                } else if (item.daysLogin == 3 && DataCenter.getInt(KEY_BALANCE_LOGIN_3, 0) == 0) {
                    DataCenter.putInt(KEY_BALANCE_LOGIN_3, 1);
                }

                if (item.daysLogin > 0 && item.daysLogin <= 3) {
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("loginDay", item.daysLogin);
                    map.put("redpackNum", XSBusiSdk.getSUCCCount());
                    map.put("level", DataCenter.getInt(KEY_USER_LEVEL, 0));

                    UnityNative.OnEvent("balance_login", new Gson().toJson(map));
                }
            }
        }
    }

    public String getFirstWithdrawPrice() {
        if (config != null && config.data != null && config.data.withdrawConfigs != null && config.data.withdrawConfigs.size() > 0) {
            // Returns the first item's balance string, or "0.3" when there is no config or the
            // list is empty.
            return config.data.withdrawConfigs.get(0).balance;
        }
        return "0.3";
    }

    public boolean hasWithdrawPrice() {
        if (config != null && config.data != null && config.data.withdrawConfigs != null && config.data.withdrawConfigs.size() > 0) {
            WithdrawItemV3 item = config.data.withdrawConfigs.get(0);
            // True when the first item has no residue left, meaning the first-tier withdrawal is
            // used up.
            if (item.residue <= 0)
                return true;
        }
        return false;
    }

    /**
     * Unlike getNextWithdrawAmount, this considers every item type and returns 0 when no balance
     * exceeds the amount or the config is missing.
     */
    public double hasNextWithdrawAmount() {
        if (config != null && config.data != null && config.data.withdrawConfigs != null) {
            double amount = Utils.getDoubleValue(XSBusiSdk.getUserAmount());

            for (WithdrawItemV3 item : config.data.withdrawConfigs) {
                if (amount < Utils.getDoubleValue(item.balance)) {
                    return Utils.getDoubleValue(item.balance);
                }
            }
        }

        return 0;
    }

    public boolean is300Enable() {
        if (config != null && config.data != null && config.data.withdrawConfigs != null && config.data.withdrawConfigs.size() > 0) {
            for (WithdrawItemV3 item : config.data.withdrawConfigs) {
                if ("300".equals(item.balance)) {
                    // All three must hold: a user amount of at least 300, login days reaching
                    // `totalDdays`, and the config-level `level` reaching the item's `totalLevel`.
                    if (Utils.getFloatValue(XSBusiSdk.getUserAmount()) >= 300.0F && item.daysLogin >= item.totalDdays && config.data.level >= item.totalLevel)
                        return true;
                }
            }
        }

        return false;
    }

    private static final String KEY_WITHDRAW300_TIP_SHOWN = "HAS_WITHDRAW300_TIP_SHOWN";

    /**
     * The 300 tip is shown at most once. The flag is checked and written on the UI thread before
     * the view is built, so a second queued run cannot show it again.
     */
    public void check300Withdraw() {
        // Besides the flag, this requires the 300 tier to be enabled and a live, non-finishing
        // main activity, all checked on the calling thread.
        if (DataCenter.getInt(KEY_WITHDRAW300_TIP_SHOWN, 0) == 0 && ServiceManager.getService(WithdrawServiceV5.class).is300Enable() && AdVideoHelper.mainActivity != null && AdVideoHelper.mainActivity.get() != null && !AdVideoHelper.mainActivity.get().isFinishing()) {
            AdVideoHelper.mainActivity.get().runOnUiThread(() -> {
                if (DataCenter.getInt(KEY_WITHDRAW300_TIP_SHOWN, 0) != 0) {
                    return;
                }
                DataCenter.putInt(KEY_WITHDRAW300_TIP_SHOWN, 1);
                // The overlay fills `android.R.id.content` at full size. Its button is the only
                // way the code removes it, and the button then opens the withdraw page.
                FrameLayout contentLayout = AdVideoHelper.mainActivity.get().findViewById(android.R.id.content);
                View view = LayoutInflater.from(AdVideoHelper.mainActivity.get()).inflate(R.layout.xrnn_view_withdraw_tip300, null);
                ((TextView) view.findViewById(R.id.withdrawTip300Title)).setText(Html.fromHtml("<font color=#FF0000>300元</font>条件达成"));
                ((TextView) view.findViewById(R.id.withdrawTip300Info)).setText(Html.fromHtml("您现在可以申请<font color=#FF0000>300元</font>打款"));

                view.findViewById(R.id.withdrawTip300Btn).setOnClickListener(v -> {
                    contentLayout.removeView(view);
                    XSBusiSdk.openWithdraw();
                });

                contentLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            });
        }
    }

    public String getPhoneNum() {
        // Returns an empty string when no phone has been saved, and withdraw treats that as "no
        // phone".
        return DataCenter.getString(KEY_PHONE_NUM, "");
    }

    private static final String KEY_PHONE_NUM = "KEY_USER_PHONE_NUMBER";

    public void savePhoneNum(String phone) {
        DataCenter.putString(KEY_PHONE_NUM, phone);
    }

    /**
     * For the 300 item with no saved phone, a full-screen entry overlay is shown first. Only a
     * valid number removes it, is saved and starts the two-argument withdraw, so the phone is sent
     * with that request. Every other case goes straight through.
     */
    public void withdraw(Activity activity, int withdrawItemId, WithdrawCallback withdrawCallback) {
        WithdrawItemV3 withdrawItem = getWithdrawItemById(withdrawItemId);

        if (TextUtils.isEmpty(getPhoneNum()) && withdrawItem != null && "300".equals(withdrawItem.balance)) {
            activity.runOnUiThread(() -> {
                FrameLayout contentLayout = activity.findViewById(android.R.id.content);
                View view = LayoutInflater.from(activity).inflate(R.layout.xrnn_view_withdraw_tip300_2, null);
                ((TextView) view.findViewById(R.id.withdrawTip300Title)).setText(Html.fromHtml("<font color=#FF0000>300元</font>打款说明"));
                EditText editText = view.findViewById(R.id.withdrawTip300Phone);
                editText.requestFocus();
                view.findViewById(R.id.withdrawTip300Btn).setOnClickListener(v -> {
                    String phone = editText.getText().toString();
                    if (isPhoneNum(phone)) {
                        contentLayout.removeView(view);
                        savePhoneNum(phone);
                        withdraw(withdrawItemId, withdrawCallback);
                    } else {
                        SafeToast.show(activity, "请输入正确的手机号码", Toast.LENGTH_SHORT);
                        editText.requestFocus();
                    }
                });
                contentLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            });
        } else {
            withdraw(withdrawItemId, withdrawCallback);
        }
    }

    private boolean isPhoneNum(String phone) {
        if (TextUtils.isEmpty(phone)) return false;
        // `matches` tests the whole string: a 1, a digit from 3 to 9, then nine digits, eleven
        // digits in total. A second digit of 2, or ten digits, is rejected.
        return phone.matches("1[3-9]\\d{9}");
    }

    @Override
    protected String getRequestAction() {
        // The action posted by both the inherited config fetch and refreshWithdrawConfig.
        return "xigua/rewardExplain/v1";
    }


}
