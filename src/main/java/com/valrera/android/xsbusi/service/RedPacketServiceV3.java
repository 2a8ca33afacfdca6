/*
 * Runs a red-packet reward flow. Synthetic-progress reports count down a stored remaining value.
 * At zero, getWinRewardConfig asks the server for a reward, sets its video, UI and extra-reward
 * flags, caches it in rewardConfigMap by configId and reports it over the bridge. The public
 * getRedPacketReward later takes that cached config, may play a video or an interstitial, and
 * posts the claim, after which initCombineRate starts progress over. Counters live in DataCenter,
 * and the daily ones are cleared when the stored yy-MM-dd string differs from TimeService's
 * current day. DOINGRWARD, rewardTimes, rewardDoingMap and isRequestReward hold back repeat
 * requests until a result callback clears them.
 */
package com.valrera.android.xsbusi.service;

import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.utils.ChannelTools;
import com.valrera.android.sdk.utils.SafeToast;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.sdk.view.ForecastToast;
import com.valrera.android.sdk.view.RewardToast;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.XSSdk;
import com.valrera.android.xsbusi.bridge.BridgeHelper;
import com.valrera.android.xsbusi.bridge.android.RedPacketConfigCallback;
import com.valrera.android.xsbusi.bridge.android.RewardCallback;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.gamemodule.RedPacketRewardResult;
import com.valrera.android.xsbusi.module.AdRule;
import com.valrera.android.xsbusi.module.BaseRespBean;
import com.valrera.android.xsbusi.module.CombineRule;
import com.valrera.android.xsbusi.module.RedPacketConfigResult;
import com.valrera.android.xsbusi.module.RedPacketConfigV2;
import com.valrera.android.xsbusi.module.RedPacketGetResult;
import com.valrera.android.xsbusi.module.RedPacketRewardConfig;
import com.valrera.android.xsbusi.module.RedPacketValue;
import com.valrera.android.xsbusi.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The config field and postRequest come from BaseService. Here config.data is read for the video
 * play time and the achievement reward table.
 */
public class RedPacketServiceV3 extends BaseService<RedPacketConfigV2> {

    /**
     * Two-digit year, month and day. Day rollover is detected by comparing two formatted strings
     * for inequality, so any difference in the stored string counts as a new day.
     */
    private final static SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd");
    /**
     * Starts true and is only cleared by a successful config update; nothing in this class sets it
     * back to true.
     */
    private boolean expired = true;
    /**
     * Reward configs waiting to be claimed, keyed by configId. Both config fetches fill it, and an
     * entry is removed only after a claim that returns both amount and balance.
     */
    private Map<String, RedPacketRewardConfig> rewardConfigMap = new HashMap<>();
    /**
     * Holds the configIds whose claim is in flight. A configId is added before the ad or request
     * starts, and removed when the claim request answers or when the ad errors or reports
     * cooldown.
     */
    private Set<String> rewardDoingMap = new HashSet<>();
    private volatile boolean redPacketOpen;
    /**
     * Holds the gate number of the gate-config request in flight, or -1 when none is running. It
     * is reset to -1 by each result sender.
     */
    private int DOINGRWARD = -1;
    /**
     * Stored value has the form start_index_times, written by saveLastForce and split on
     * underscores by hasExtraReward.
     */
    private static final String LAST_FORCE_INFO = "LAST_FORCE_INFO";
    private static final String KEY_SUC_COUNT = "DT_SUC_COUNT";//已获得红包次数
    private static final String KEY_DAILY_SUC_COUNT = "SUC_DAILY_COUNT";//每天已获得红包次数
    private static final String KEY_DAILY_DATE = "SUC_DAILY_DATE";//每天已获得红包记录日期
    private static final String KEY_DAILY_TASK = "DAILY_TASK_INDEX";//每天已完成的任务step
    private static final String KEY_REMAINING_COUNT = "remaining_count";//剩余进度
    private static final String KEY_ALL_SYNTHETIC_COUNT = "all_synthetic_count";//总进度
    private static final String KEY_ANTI_MODE = "anti_mode";//反作弊标记
    private static final String KEY_PASS_COUNT = "key_pass_count";//通关次数
    private static final String KEY_2048_COUNT = "2048_count";//通关次数
    private static final String KEY_DAILY_2048_COUNT = "daily_2048_count";//daily通关次数
    private static final String KEY_DAILY_2048_DATE = "daily_2048_date";



    @Override
    protected boolean isExpired() {
        return expired;
    }

    @Override
    protected void onUpdateConfigSuccess() {
        super.onUpdateConfigSuccess();
        expired = false;
    }

    @Override
    protected boolean isUpdateBlocked() {
        return true;
    }

    @Override
    protected String getRequestAction() {
        return "base/tv/config/v4";
    }

    public String getConfig() {
        return JSON.toJSONString(config);
    }

    /**
     * Called after each successful claim with the total success count.
     */
    public void reportLevel(int currentLevelCount) {
        ServiceManager.getService(DeepService.class).onKeyLevel(currentLevelCount);
    }

    /**
     * Total successful red packets. getWinRewardConfig uses this value plus one as the next gate
     * number, and sets it only after the server returns reward data.
     */
    public void setSUCCCount(int count) {
        DataCenter.putInt(KEY_SUC_COUNT, count);
    }

    public int getSUCCCOUNT() {
        return DataCenter.getInt(KEY_SUC_COUNT, 0);
    }

    /**
     * Clears DOINGRWARD before notifying, so the next gate request with the same number is no
     * longer treated as a duplicate.
     */
    private void sendWinRedPacketConfigCallback(RedPacketConfigResult result) {
        DOINGRWARD = -1;
        BridgeHelper.getBridge().XSSdkCallback("redpacket_config", JSON.toJSONString(result));
    }

    /**
     * The JSON is built by string concatenation. Because progress is an int, the body is always a
     * plain number field.
     */
    public void putRedPackPro(int progress) {
        BridgeHelper.getBridge().XSSdkCallback("redpacket_progress", "{\"progress\":" + progress + "}");
    }

    /**
     * Counts progress down by the behaviour score of reportType. For example, with no stored
     * remaining value, a combine rate of 4 and a score of 1, remaining becomes 3. The total then
     * falls back to its default of 5, so progress 2 is sent and 3 is stored. Once remaining
     * reaches zero or below, progress is not stored; instead a reward config is requested.
     */
    public void reportSynthetic(int reportType) {
        // isRequestReward is set below when the threshold is hit and cleared only by
        // initCombineRate. Reports are therefore ignored from the moment a config is requested
        // until a claim or failure resets progress.
        if(isRequestReward) return;
        // A value of -1 means no countdown is stored yet, so a fresh combine rate is drawn as the
        // starting point.
        int remainingCount = DataCenter.getInt(KEY_REMAINING_COUNT, -1);
        int behaviorScore = getBehaviorScore(reportType);
        int remaining;
        if (remainingCount == -1) {
            remaining = getCombineRateNew() - behaviorScore;
        } else {
            remaining = remainingCount - behaviorScore;
        }

        if (remaining <= 0) {
            isRequestReward = true;
            // Same choice as the no-argument getWinRewardConfig: type 7 before the first success,
            // type 1 after it.
            getWinRewardConfig(getSUCCCOUNT() <= 0 ? 7 : 1);
        } else {
            putRedPackPro((DataCenter.getInt(KEY_ALL_SYNTHETIC_COUNT, 5) - remaining));
            DataCenter.putInt(KEY_REMAINING_COUNT, remaining);
        }
    }

    /**
     * Indexes the configured score array by reportType. Any exception, such as a null array or an
     * index out of range, gives a score of 1.
     */
    private int getBehaviorScore(int reportType) {
        int score;
        try {
            score = ServiceManager.getService(InitConfigService.class).bScore()[reportType];
        } catch (Exception e) {
            score = 1;
        }
        return score;
    }

    /**
     * When the control flag is on, ngPro2 is used while the 2048 count lies in [start, end), and
     * ngPro otherwise. For example, with scope {3,10} a count of 5 picks ngPro2[pos], while 10
     * picks ngPro[pos]. Any exception gives "1".
     */
    public String getNgPro( int pos) {
        String res;
        try {
            if (ServiceManager.getService(InitConfigService.class).getNGProControl()) {

                int[] scope = ServiceManager.getService(InitConfigService.class).ngPCSCope();
                int start = scope[0];
                int end = scope[1];

                if (XSBusiSdk.get2048Count() >= start && XSBusiSdk.get2048Count() < end) {
                    res = ServiceManager.getService(InitConfigService.class).ngPro2()[pos];
                } else {
                    res = ServiceManager.getService(InitConfigService.class).ngPro()[pos];
                }


            } else {
                res = ServiceManager.getService(InitConfigService.class).ngPro()[pos];
            }
        } catch (Exception e) {
            res = "1";
        }
        return res;
    }

    private volatile boolean isRequestReward;

    /**
     * Draws a new target and stores it as both remaining and total, so the next progress sent
     * starts from 0. It also clears isRequestReward so that synthetic reports are counted again.
     */
    private void initCombineRate() {
            isRequestReward = false;
            int remaining = getCombineRateNew();
            DataCenter.putInt(KEY_REMAINING_COUNT, remaining);
            DataCenter.putInt(KEY_ALL_SYNTHETIC_COUNT, remaining);
    }

    /**
     * Type 1 once at least one red packet has been won, type 7 before that.
     */
    public void getWinRewardConfig() {
        getWinRewardConfig(getSUCCCOUNT() > 0 ? 1 : 7);
    }

    /**
     * Types 1 and 7 report the next gate to the gate endpoint. Any other type asks the show
     * endpoint for that redPackType. Every outcome ends in sendWinRedPacketConfigCallback, except
     * the silent duplicate return.
     */
    public void getWinRewardConfig(int type) {
        if (!isConfigReady()) {
            sendWinRedPacketConfigCallback(new RedPacketConfigResult(-1, "红包配置读取失败", null));
            return;
        }
        String action;
        // Next gate number. For example, 4 earlier successes give times 5, which is sent as both
        // gateNumber and questionId.
        int times = getSUCCCOUNT() + 1;
        Map<String, Object> params = new HashMap<>();
        if (type == 1 || type == 7) {
            // A second gate request for the same number while one is in flight returns silently,
            // with no callback.
            if (times == DOINGRWARD) {
                return;
            }
            DOINGRWARD = times;
            // DOINGRWARD is already set at this point, and the send below resets it. Type 7 is
            // refused as soon as one success exists.
            if (times > 1 && type == 7) {
                sendWinRedPacketConfigCallback(new RedPacketConfigResult(-1, "您已领取过新人奖励", null));
                return;
            }
            action = "xigua/gate/reportV1";
            params.put("gateNumber", times);
            params.put("questionId", times);
        } else {//其他
            action = "xigua/redpack/info/show/v1";
            params.put("redPackType", type);
        }
        postRequest(action, params, new RequestHandler<RedPacketValue>() {
            @Override
            public void onPostRequestSuccess(String actionName, RedPacketValue result, String msg) {
                RedPacketConfigResult msgResult = null;
                // The success and daily counts go up when the config arrives, before the player
                // claims it. The progress bar is reset to 0.
                if (result.data != null) {
                    setSUCCCount(times);
                    addDailySUCCount();
                    reportRedAmount();
                    putRedPackPro( 0);
                    ServiceManager.getService(LuckDrawServiceV3.class).onScore(1);
                    RedPacketRewardConfig rewardConfig = new RedPacketRewardConfig();
                    rewardConfig.realSource = type;
                    rewardConfig.source = 1001;
                    // While the warning flag is set, the shown value is forced to 0.01 instead of
                    // the server amount.
                    if (ServiceManager.getService(LuckDrawServiceV3.class).isWarning()) {
                        rewardConfig.value = 0.01F;
                    } else {
                        rewardConfig.value = Utils.getFloatValue(result.data.amount);
                    }
                    rewardConfig.type = 3;
                    // An antiTag of 1 marks the config and is also stored as today's anti-mode
                    // flag.
                    rewardConfig.antiMode = result.data.antiTag == 1;
                    setAntiMode(result.data.antiTag);
                    // For gate types, hasExtraReward also advances the saved force schedule. Other
                    // types always get an extra reward without full video.
                    if (type == 1 || type == 7) {
                        rewardConfig.hasExtraRewardv2 = hasExtraReward(times);
                        if (rewardConfig.hasExtraRewardv2)
                            rewardConfig.isFullVideo = isFullVideoMode(times);
                        rewardConfig.times = times;
                        rewardConfig.index = times;
                    } else {
                        rewardConfig.hasExtraRewardv2 = true;
                        rewardConfig.isFullVideo = false;
                    }

                    // This runs after the per-type branch, so isFullVideo is recomputed from the
                    // global extra-reward count. The value set from times above is replaced
                    // whenever an extra reward applies.
                    if( rewardConfig.hasExtraRewardv2) {
                        // The count is incremented before it is read, so the first extra reward
                        // uses count 1. For example, with getFullVideo 3, counts 1 to 3 use full
                        // video and count 4 uses a reward video.
                        setExtraRewardCount();
                        rewardConfig.isFullVideo = isFullVideoMode(getExtraRewardCount());

                        // uwAmount is set only when the count matches a uwNum entry; the withdraw
                        // pop is considered only when no amount is set.
                        rewardConfig.uwAmount = getUWAmount();

                        if(TextUtils.isEmpty(rewardConfig.uwAmount))
                            rewardConfig.hasWithdrawPop = hasWithdrawPop();

                    }

                    // These channel checks run after the extra-reward count has been incremented,
                    // so they switch off the flag without undoing that count.
                    if(XSBusiSdk.isCoopChannel() && !XSBusiSdk.hasAttr() ){
                        rewardConfig.hasExtraRewardv2 = false;
                    }

                    if( "EE_DEFAUL".equals(ChannelTools.getChannel())){
                        rewardConfig.hasExtraRewardv2 = false;
                    }

                    if (ServiceManager.getService(GameDataService.class).getAmount() < 300) {
                        rewardConfig.isMoveDown = true;
                    }
                    // Set again here so that non-gate types also carry the gate number.
                    rewardConfig.times = times;
                    rewardConfig.index = times;

                    if (ServiceManager.getService(InitConfigService.class).redPopOpen() && ServiceManager.getService(GameDataService.class).getAmount() < 200) {
                        rewardConfig.showRedPop = true;
                    }
                    // UI type is chosen in order. Type 7 gives 3. Otherwise huanChongStatus gives
                    // 4. Otherwise, when qtUI is on and an extra reward applies, a user amount
                    // below the threshold gives 5 and any other amount gives 6. Failing all of
                    // these, floatRed picks 2 and its absence picks 1. For example, type 1 with
                    // qtUI on, amount 120 and threshold 150 gives 5.
                    if( type == 7){
                        rewardConfig.redUIType = 3;
                    }else{
                        if ( result.data.huanChongStatus ) {
                            rewardConfig.redUIType = 4;
                        } else {
                            if (XSBusiSdk.qtUI() && rewardConfig.hasExtraRewardv2) {

                                if (Double.parseDouble(XSBusiSdk.getUserAmount()) < XSBusiSdk.qtUIAmount()) {
                                    rewardConfig.redUIType = 5;
                                } else {
                                    rewardConfig.redUIType = 6;
                                }

                            } else {
                                if (!ServiceManager.getService(InitConfigService.class).floatRed()) {
                                    rewardConfig.redUIType = 1;
                                } else {
                                    rewardConfig.redUIType = 2;
                                }
                            }
                        }
                    }

                    rewardConfig.nextLevelTitleCount = result.data.nextLevelTitleCount;
                    DataCenter.putInt(KEY_NEXT_LEVEL_COUNT, result.data.nextLevelTitleCount);//下一等级还差多少次


                    rewardConfig.level = result.data.level;
                    // The level is written only when it differs from the stored one.
                    if(DataCenter.getInt(KEY_USER_LEVEL, 0) != result.data.level){
                        DataCenter.putInt(KEY_USER_LEVEL, result.data.level);
                    }
                    rewardConfig.huanChongStatus = result.data.huanChongStatus;
                    // Cached so that getRedPacketReward can find it by the configId the client
                    // sends back.
                    rewardConfigMap.put(rewardConfig.configId, rewardConfig);
                    msgResult = new RedPacketConfigResult(0, "", rewardConfig);
                } else {
                    msgResult = new RedPacketConfigResult(-1, "红包配置读取失败，请检查您的网络链接", null);
                }
                sendWinRedPacketConfigCallback(msgResult);
            }

            @Override
            public void onPostRequestFail(String actionName, int statusCode, String msg) {
                sendWinRedPacketConfigCallback(new RedPacketConfigResult(-1, "红包配置读取失败，请检查您的网络链接", null));
                initCombineRate();
            }

            @Override
            public void onPostRequestServerError(String actionName, String errorCode, String errorMessage) {
                sendWinRedPacketConfigCallback(new RedPacketConfigResult(-1, errorMessage, null));
                initCombineRate();
            }
        });
    }

    /**
     * Sends the total success count together with the current user amount as one event, serialised
     * by Gson.
     */
    public void reportRedAmount(){//上报当前红包次数和用户金额
        Map hashMap = new HashMap();
        hashMap.put("redCount", getSUCCCOUNT());
        hashMap.put("amount", XSBusiSdk.getUserAmount());
        XSSdk.onEvent("red_info", new Gson().toJson(hashMap));
    }

    public int getPassCount(){
        return DataCenter.getInt(KEY_PASS_COUNT,0);
    }

    public void setPassCount(){
        // Read then write: each call adds one to the stored pass count.
        DataCenter.putInt(KEY_PASS_COUNT, getPassCount() + 1);
    }

    /**
     * Returns true from the first rule whose gate range contains times and whose schedule
     * triggers; -1 leaves a bound open. If the saved start matches the rule, the rate index
     * advances cyclically. For example, with rule {1,-1} and rate {3,5} and nothing saved, times 3
     * triggers because 1+3-1=3, and "1_0_3" is saved. The next trigger needs times of at least
     * 3+5=8, and the one after at least 8+3=11.
     */
    private boolean hasExtraReward(int times) {
        boolean rtn = false;
        List<AdRule> rules = ServiceManager.getService(InitConfigService.class).getForceCfgs();
        if (rules != null && !rules.isEmpty()) {
            for (AdRule rule : rules) {
                if ((rule.times[0] != -1 && times < rule.times[0]) || (rule.times[1] != -1 && times > rule.times[1]))
                    continue;
                int lastStart = -1, lastIndex = -1, lastTimes = 0;
                // The saved string is parsed again for each rule, so every rule compares against
                // the same last trigger.
                String lastForceStr = getLastForce();
                if (!TextUtils.isEmpty(lastForceStr)) {
                    String[] lastForce = lastForceStr.split("_");
                    lastStart = Utils.getIntValue(lastForce[0]);
                    lastIndex = Utils.getIntValue(lastForce[1]);
                    lastTimes = Utils.getIntValue(lastForce[2]);
                }
                if (lastStart == rule.times[0]) {
                    int index = lastIndex + 1;
                    // Wraps the rate index back to 0 after the last entry, making the intervals
                    // repeat.
                    if (index > rule.rate.length - 1) index = 0;
                    if (times >= lastTimes + rule.rate[index]) {
                        rtn = true;
                        saveLastForce(rule.times[0], index, times);
                        break;
                    }

                } else {
                    // First trigger inside a rule: times must reach the rule start plus its first
                    // rate, minus one.
                    if (times >= (rule.times[0] + rule.rate[0]) - 1) {
                        rtn = true;
                        saveLastForce(rule.times[0], 0, times);
                        break;
                    }
                }
            }
        }
        return rtn;
    }

    private void saveLastForce(int start, int index, int times) {
        DataCenter.putString(LAST_FORCE_INFO, start + "_" + index + "_" + times);
    }

    private String getLastForce() {
        return DataCenter.getString(LAST_FORCE_INFO, null);
    }

    /**
     * Returns false until the red-packet config is loaded, even though the limit itself comes from
     * InitConfigService.
     */
    private boolean isFullVideoMode(int times) {
        if(!isConfigReady()){
            return false;
        }
        return times <= ServiceManager.getService(InitConfigService.class).getFullVideo();
    }
    /**
     * Success count at the last claim attempt, or -1 after a result is sent. It stops a second
     * claim at the same count from starting before the first one answers.
     */
    private int rewardTimes = -1;
    public void getRedPacketReward(final String configId, final boolean retry, RewardCallback rewardCallback) {
        // rewardTimes is set before the checks below. Each failure path below sends through the
        // two-argument sender, which resets it to -1.
        if (rewardTimes == getSUCCCOUNT()) return;
        rewardTimes = getSUCCCOUNT();
        final RedPacketRewardConfig rewardConfig = rewardConfigMap.get(configId);
        if (rewardConfig == null) {
            sendRedPacketRewardCallback(rewardCallback,new RedPacketRewardResult(-1, "未找到红包配置", configId, 1, 0, 0));
            return;
        }
        // The configId is still in rewardDoingMap, so a claim for it is already running.
        if (rewardDoingMap.contains(configId)) {
            sendRedPacketRewardCallback(rewardCallback,new RedPacketRewardResult(-1, "红包正在领取中", configId, 1, 0, rewardConfig.realSource));
            return;
        }
        // A config with huanChongStatus is only claimed on retry. Without retry, an empty-message
        // failure is returned and nothing is posted.
        if( !retry && rewardConfig.huanChongStatus){
            sendRedPacketRewardCallback(rewardCallback,new RedPacketRewardResult(-1, "", configId, 1, 0, rewardConfig.realSource));
            return;
        }
        // Marked in flight before any ad or request starts.
        rewardDoingMap.add(configId);
        // realSource 7 is claimed at once, with the video flag off.
        if (rewardConfig.realSource == 7) {  //新人运营活动奖励不翻倍
            getRedPacketReward(rewardConfig, false, rewardCallback);
        } else {
            // Video path. When forecastAmount is positive the forecast toast shows. Otherwise the
            // reward toast shows only on a first try, with forecast on, realSource 1, an extra
            // reward and a user amount below 300; isFullVideo decides its argument.
            if (retry || rewardConfig.hasExtraRewardv2) {
                if (rewardConfig.hasExtraRewardv2) {
                    if( ServiceManager.getService(InitConfigService.class).forecastAmount() > 0){
                        ForecastToast.showRewardToast();
                    } else {
                        if (!retry && XSBusiSdk.getForecast() && rewardConfig.hasExtraRewardv2 && rewardConfig.realSource == 1 && Double.parseDouble(XSBusiSdk.getUserAmount()) < 300) {
                            if (rewardConfig.isFullVideo) {
                                RewardToast.showRewardToast(true);
                            } else {
                                RewardToast.showRewardToast(false); //激励
                            }
                        }
                    }
                }
                AdData adData = new AdData();
                // Both the placement id and the source are the realSource number as text.
                adData.setId(rewardConfig.realSource + "");//广告位置标识
                adData.setSource(rewardConfig.realSource + "");
                if (rewardConfig.isFullVideo) {
                    // Full-screen video also calls setCdIgnor(true); reward video does not.
                    adData.setType("full_video");
                    adData.setCdIgnor(true);
                } else {
                    adData.setType("reward_video");
                }
                adData.setRedPacket(true);
                SafeToast.show(XSBusi.context, "看完视频，现金奖励即可翻倍", Toast.LENGTH_LONG);
                XSAdSdk.showAd(adData, new XSAdSdk.VideoRewardCallback() {

                    // Per-ad start time, set in onAdPlay. If onAdPlay never fires, it stays 0 and
                    // the elapsed check below treats the ad as watched in full.
                    private long playTime = 0;

                    @Override
                    public void onAdPlay() {
                        playTime = SystemClock.elapsedRealtime();
                    }

                    @Override
                    public void onAdOver() {
                        // A full video closed before config.data.playTime seconds is claimed
                        // without the video bonus. For example, with playTime 15, closing after
                        // 9000 ms is less than 15000, so isV is false. A reward video is always
                        // claimed with isV true.
                        if (rewardConfig.isFullVideo && SystemClock.elapsedRealtime() - playTime < config.data.playTime * 1000) {//未播放完整
                            getRedPacketReward(rewardConfig, false, rewardCallback);
                        } else {//播放完整
                            getRedPacketReward(rewardConfig, true, rewardCallback);
                        }
                    }

                    @Override
                    public void onAdError() {
                        // Releases the configId so the player can retry, reports code -2 and
                        // restarts progress.
                        rewardDoingMap.remove(configId);
                        sendRedPacketRewardCallback(rewardCallback,new RedPacketRewardResult(-2, "视频播放失败，请重试领取", configId, 1, 0, rewardConfig.realSource));
                        initCombineRate();
                    }

                    @Override
                    public void onAdCD() {
                        // Same release and progress reset as the error case, but with code -3 and
                        // an empty message.
                        rewardDoingMap.remove(configId);
                        sendRedPacketRewardCallback(rewardCallback,new RedPacketRewardResult(-3, "", configId, 1, 0, rewardConfig.realSource));
                        initCombineRate();
                    }
                });
            } else {
                // No-video path. An interstitial is shown when insertion is on, the source is
                // 1001, and either the schedule hits this gate or a deferred adMeet flag is set.
                // The flag is cleared first.
                if( XSBusiSdk.getInsertion() && rewardConfig.source == 1001 && (hasInsertionAd(rewardConfig.times) || UnityNative.getAdMeet()) ){
                    UnityNative.setAdMeet(false);
                    showInsertionAd(rewardConfig.times);
                }
                getRedPacketReward(rewardConfig, false, rewardCallback);
            }
        }
    }

    /**
     * Chooses the endpoint by source. Source 1001 with realSource 1 or 7 uses the gate reward with
     * gateNumber and questionId; other realSource values use the draw with redPackType. Source
     * 1006 uses the task reward with taskId. Any other source fails. rewardType is 1 when the
     * video counted.
     */
    private void getRedPacketReward(final RedPacketRewardConfig rewardConfig, final boolean isV, final RewardCallback rewardCallback) {
        final Map params = new HashMap<>();
        String action;
        if (rewardConfig.source == 1001) {
            if (rewardConfig.realSource == 7 || rewardConfig.realSource == 1) {
                action = "xigua/gate/rewardV1";
                params.put("gateNumber", rewardConfig.times);
                params.put("questionId", rewardConfig.index);
            } else {
                action = "xigua/redpack/info/draw";
                params.put("redPackType", rewardConfig.realSource);
            }
        } else if (rewardConfig.source == 1006) {
            params.put("taskId", rewardConfig.index);
            action = "xigua/redpack/task/reward";
        } else {
            sendRedPacketRewardCallback(rewardCallback,new RedPacketRewardResult(-1, "不支持的红包类型", rewardConfig.configId, 1, 0, rewardConfig.realSource));
            return;
        }
        params.put("rewardType", isV ? 1 : 0);
        postRequest(action, params, new RequestHandler<RedPacketGetResult>() {
            @Override
            public void onPostRequestSuccess(String actionName, RedPacketGetResult result, String msg) {
                RedPacketRewardResult msgResult;
                // On every response the configId is released and progress restarts before the
                // result is checked.
                rewardDoingMap.remove(rewardConfig.configId);
                initCombineRate();
                // After a counted video, a scheduled interstitial is deferred by setting adMeet,
                // to be shown on a later claim. Otherwise it is shown now if the schedule hits or
                // an earlier deferral is pending.
                if( XSBusiSdk.getInsertion() && rewardConfig.source == 1001  ) {
                    if (isV && hasInsertionAd(rewardConfig.times)) {
                        UnityNative.setAdMeet(true);
                    } else if (hasInsertionAd(rewardConfig.times) || UnityNative.getAdMeet()) {
                        UnityNative.setAdMeet(false);
                        showInsertionAd(rewardConfig.times);
                    }
                }
                // A missing amount or balance is reported as a failure. The config stays in
                // rewardConfigMap, so it can be claimed again.
                if (TextUtils.isEmpty(result.data.amount) || TextUtils.isEmpty(result.data.balance)) {
                    UnityNative.OnEvent("REDPACKET_SERVER_ERROR_" + rewardConfig.source);
                    msgResult = new RedPacketRewardResult(-1, "网络请求失败，请检查您的网络链接", rewardConfig.configId, 1, 0, rewardConfig.realSource);
                    sendRedPacketRewardCallback(rewardCallback, msgResult);
                } else {
                    rewardConfigMap.remove(rewardConfig.configId);
                    if (rewardConfig.realSource == 1 || rewardConfig.realSource == 7 ) {
                        params.put("amount", result.data.amount);
                        // When the user amount is at least 300 and today's success count equals
                        // the second withdraw limit, the withdraw config is fetched.
                        if( Double.parseDouble(XSBusiSdk.getUserAmount()) >= 300 ) {
                            if (getDailySUCCount() == XSBusiSdk.getWithdrawSecondLimit()) {
                                ServiceManager.getService(WithdrawServiceV5.class).getWithdrawConfig();
                            }
                        }
                    }
                    // Marks the withdraw services stale through their static flags so that they
                    // reload.
                    WithdrawServiceV5.isExpired = true;
                    if( XSBusiSdk.getMoreWd()) {
                        WithdrawServiceV6.isExpired = true;
                    }
                    // Order: credit the game data, refresh the account, notify the caller, then
                    // report the level and check the 300 withdraw.
                    ServiceManager.getService(GameDataService.class).onReward(rewardConfig.source, result.data.amount, result.data.balance);
                    XSBusiSdk.refreshAccount();
                    msgResult = new RedPacketRewardResult(0, "", rewardConfig.configId, 1,  Utils.formatFloatValue(Utils.getFloatValue(result.data.amount)), rewardConfig.realSource);
                    msgResult.huanChongStatus = rewardConfig.huanChongStatus;
                    msgResult.isVideo = isV;
                    sendRedPacketRewardCallback(rewardCallback, msgResult);
                    onRedPacketRewardSuccess();
                    ServiceManager.getService(WithdrawServiceV5.class).check300Withdraw();
                }

            }

            @Override
            public void onPostRequestFail(String actionName, int statusCode, String msg) {
                rewardDoingMap.remove(rewardConfig.configId);
                initCombineRate();
                sendRedPacketRewardCallback(rewardCallback, new RedPacketRewardResult(-1, "网络请求失败，请检查您的网络链接", rewardConfig.configId, 1, 0, rewardConfig.realSource));

            }

            @Override
            public void onPostRequestServerError(String actionName, String errorCode, String errorMessage) {
                rewardDoingMap.remove(rewardConfig.configId);
                initCombineRate();
                sendRedPacketRewardCallback(rewardCallback, new RedPacketRewardResult(-1, errorMessage, rewardConfig.configId, 1, 0, rewardConfig.realSource));

            }
        });
    }

    /**
     * Unlike the two-argument overload, this one leaves rewardTimes unchanged and always sends
     * through the bridge.
     */
    private void sendRedPacketRewardCallback(RedPacketRewardResult info) {
        DOINGRWARD = -1;
        redPacketOpen = false;
        BridgeHelper.getBridge().XSSdkCallback("redpacket_got", JSON.toJSONString(info));
    }

    /**
     * Clears DOINGRWARD, rewardTimes and redPacketOpen, then sends to rewardCallback or, when it
     * is null, to the bridge under "redpacket_got".
     */
    private void sendRedPacketRewardCallback(RewardCallback rewardCallback, RedPacketRewardResult info) {
        DOINGRWARD = -1;
        rewardTimes = -1;
        redPacketOpen = false;
        if (rewardCallback == null) {
            BridgeHelper.getBridge().XSSdkCallback("redpacket_got", JSON.toJSONString(info));
        } else {
            rewardCallback.onRedPacketReward(info);
        }
    }

    // 插屏处理
    private boolean hasInsertionAd(int times) {

        // Config entries are upTo_step pairs separated by commas; without a comma, the result is
        // false. The first entry whose upTo is at least times decides. For the first entry times
        // must divide by the step, and for later entries times minus the previous upTo must. For
        // example, with "5_2,20_3", times 4 and 11 give true, 12 gives false, and 25 matches no
        // entry and gives false.
        String intCfg = ServiceManager.getService(InitConfigService.class).getInsertionConfig();
        boolean flag = false;
        if (intCfg.length() > 0 && intCfg.contains(",")) {
            String[] list = intCfg.split(",");
            for (int i = 0; i < list.length; i++) {
                String[] row = list[i].split("_");
                int upTo = Integer.parseInt(row[0]);
                int numCfg = Integer.parseInt(row[1]);
                if (times <= upTo) {

                    if (i == 0) {

                        flag = times % numCfg == 0;

                    } else {

                        String[] last = list[i - 1].split("_");
                        flag = (times - Integer.parseInt(last[0])) % numCfg == 0;

                    }

                    break;
                }

            }
        }

        return flag;

    }

    private void showInsertionAd(int index) {

            // The placement name is the fixed prefix plus the gate number, and no callback is
            // passed.
            XSAdSdk.showInterVideo("answer_insertion_1001_"+index, null);
    }

    public boolean isConfigReady() {
        // True only after a config with a data body has been loaded.
        return config != null && config.data != null;
    }

    public int getDailySUCCount() {
        // Clears stale daily values before reading, so the count is 0 on a new day.
        checkDailyData();
        return DataCenter.getInt(KEY_DAILY_SUC_COUNT, 0);
    }

    /**
     * The read goes through getDailySUCCount, so a new day resets before the increment. For
     * example, 4 stored for yesterday becomes 1 today.
     */
    public void addDailySUCCount() {
        DataCenter.putInt(KEY_DAILY_SUC_COUNT, getDailySUCCount() + 1);
        DataCenter.putString(KEY_DAILY_DATE, sdf.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime())));
    }

    /**
     * Removes the daily count and task index but keeps the date. KEY_DAILY_DATE is shared with the
     * anti-mode flag, so a date written by either setter keeps both daily values.
     */
    private synchronized void checkDailyData() {
        String today = sdf.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime()));
        String date = DataCenter.getString(KEY_DAILY_DATE, null);
        if (!today.equals(date)) {
            DataCenter.remove(KEY_DAILY_SUC_COUNT);
            DataCenter.remove(KEY_DAILY_TASK);
        }
    }
    /**
     * A flag stored on an earlier day is cleared first, and the result is true only for a stored
     * value of 1.
     */
    public boolean getAntiMode() {
        checkDailyAntiMode();
        return DataCenter.getInt(KEY_ANTI_MODE, 0) == 1;
    }

    public void setAntiMode(int antiMode) {
        DataCenter.putInt(KEY_ANTI_MODE, antiMode);
        DataCenter.putString(KEY_DAILY_DATE, sdf.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime())));
    }

    private synchronized void checkDailyAntiMode() {
        String today = sdf.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime()));
        String date = DataCenter.getString(KEY_DAILY_DATE, null);
        if (!today.equals(date)) {
            DataCenter.remove(KEY_ANTI_MODE);
        }
    }

    private void onRedPacketRewardSuccess() {
        reportLevel(getSUCCCOUNT());
    }

    /**
     * Bounds-checked lookup in the loaded config; any miss returns 0.
     */
    public float getAchiveTaskRewardValue(int taskIndex) {
        if (isConfigReady() &&
                config.data.achiveTaskReward != null &&
                taskIndex >= 0 &&
                taskIndex < config.data.achiveTaskReward.length) {
            return config.data.achiveTaskReward[taskIndex];
        }
        return 0;
    }

    /**
     * Task rewards use source 1006 and taskId as the index. The result goes to the given callback,
     * without the duplicate guards of the gate flow. The value is forced to 0.01 while warning or
     * while the user amount is in [280, 300).
     */
    public void getAchiveTaskRewardConfig(final int taskIndex, final RedPacketConfigCallback callback) {
        if (!isConfigReady()) {
            callback.onRedPacketConfigGet(new RedPacketConfigResult(-1, "红包配置读取失败", null));
            return;
        }
        String action;
        Map<String, Object> params = new HashMap<>();
        action = "xigua/redpack/task/show";
        params.put("taskId", taskIndex);
        postRequest(action, params, new RequestHandler<RedPacketValue>() {
            @Override
            public void onPostRequestSuccess(String actionName, RedPacketValue result, String msg) {
                RedPacketConfigResult msgResult = null;
                if (result.data != null) {
                    RedPacketRewardConfig rewardConfig = new RedPacketRewardConfig();
                    rewardConfig.source = 1006;
                    double userAmount = Double.parseDouble(XSBusiSdk.getUserAmount());

                    if (XSBusiSdk.isWarning() || (userAmount >= 280 && userAmount < 300)) {
                        rewardConfig.value = 0.01F;
                    } else {
                        rewardConfig.value = Utils.getFloatValue(result.data.amount);
                    }

                    rewardConfig.type = 3;
                    rewardConfig.index = taskIndex;
                    rewardConfig.huanChongStatus = result.data.huanChongStatus;
                    rewardConfigMap.put(rewardConfig.configId, rewardConfig);
                    msgResult = new RedPacketConfigResult(0, "", rewardConfig);
                } else {
                    msgResult = new RedPacketConfigResult(-1, "红包配置读取失败，请检查您的网络连接", null);
                }
                callback.onRedPacketConfigGet(msgResult);
            }

            @Override
            public void onPostRequestFail(String actionName, int statusCode, String msg) {
                callback.onRedPacketConfigGet(new RedPacketConfigResult(-1, "红包配置读取失败，请检查您的网络连接", null));
            }

            @Override
            public void onPostRequestServerError(String actionName, String errorCode, String errorMessage) {
                callback.onRedPacketConfigGet(new RedPacketConfigResult(-1, errorMessage, null));
            }
        });
    }

    /**
     * Default 2. The first rule whose range contains the success count decides (-1 leaves a bound
     * open), and rules of other types are skipped. Type 1 gives rate. Type 2 draws at random:
     * 1..rate when rate2 is not above rate, rate..rate2 inclusive when they differ by one, and
     * otherwise rate..rate2-1. For example, rate 3 with rate2 6 yields 3, 4 or 5.
     */
    private int getCombineRateNew() {
        int rate = 2;

        List<CombineRule> rules = ServiceManager.getService(InitConfigService.class).getCombineRules();
        if (rules != null && !rules.isEmpty()) {
            int times = getSUCCCOUNT();
            for (CombineRule rule : rules) {
                if ((rule.times[0] != -1 && rule.times[0] > times) || (rule.times[1] != -1 && rule.times[1] < times))
                    continue;
                if (rule.type == 1) {
                    rate = rule.rate;
                    break;
                } else if (rule.type == 2) {
                    if (rule.rate2 - rule.rate <= 0) {
                        rate = new Random().nextInt(rule.rate) + 1;
                    } else if (rule.rate2 - rule.rate == 1) {
                        rate = new Random().nextInt(rule.rate2-rule.rate+1)+rule.rate;
                    }else {
                        rate = new Random().nextInt(rule.rate2 - rule.rate) + rule.rate;
                    }
                    break;
                }
            }
        }
        return rate;
    }


    /**
     * Instance fields used as DataCenter keys for the level data the server returns with each gate
     * config.
     */
    public String KEY_USER_LEVEL = "USER_LEVEL";//用户当前等级
    public String KEY_NEXT_LEVEL_COUNT = "NEXT_LEVEL_TITLE_COUNT";//用户距下一个等级还差多少次
    public String KEY_EXTRA_REWARD_COUNT = "EXTRA_REWARD_COUNT";//全局用户领取的奖励不分任务分游戏奖励总次数
    /**
     * Read then write: the global extra-reward count goes up by one.
     */
    private void setExtraRewardCount() {
        DataCenter.putInt(KEY_EXTRA_REWARD_COUNT, getExtraRewardCount() + 1);
    }

    private int getExtraRewardCount() {
        return DataCenter.getInt(KEY_EXTRA_REWARD_COUNT, 0);
    }

    /**
     * Needs uwPop on and exactly four uwNum entries. Position maps to 300, 500, 1000 or 2000. For
     * example, uwNum {2,5,9,14} with count 5 returns "500". Otherwise the result is null.
     */
    private String getUWAmount() {
        if (!ServiceManager.getService(InitConfigService.class).uwPop()) return null;
        int[] numList = ServiceManager.getService(InitConfigService.class).uwNum();
        String[] amountList = new String[]{"300", "500", "1000", "2000"};
        if (numList != null && numList.length == 4) {
            for (int i = 0; i < numList.length; i++) {
                if (numList[i] == getExtraRewardCount()) return amountList[i];
            }
        }
        return null;
    }

    /**
     * False at a user amount of 300 or more, or when the interval is zero or less; otherwise true
     * on every num-th extra reward. For example, num 3 gives true at counts 3, 6 and 9.
     */
    private boolean hasWithdrawPop() {
        if (Utils.getFloatValue(XSBusiSdk.getUserAmount()) >= 300) return false;
        int num = ServiceManager.getService(InitConfigService.class).hwPop();
        if (num <= 0) return false;
        return getExtraRewardCount() % num == 0;
    }

    public void add2048Count(){
        // The count is incremented only after the server accepts the report.
        report2048();
    }

    public int get2048Count(){
        return DataCenter.getInt(KEY_2048_COUNT,0);
    }

    public void sub2048Count(int subCount){
        // Subtracts with no floor, then asks the client to refresh the count display.
        DataCenter.putInt(KEY_2048_COUNT,DataCenter.getInt(KEY_2048_COUNT,0) - subCount);
        BridgeHelper.getBridge().XSSdkCallback("synthetic_count", "{}");
    }


    public void addDaily2048Count(){
        // Reads through getDaily2048Count, so a new day resets the count before the increment.
        DataCenter.putInt(KEY_DAILY_2048_COUNT,getDaily2048Count() + 1);
        DataCenter.putString(KEY_DAILY_2048_DATE, sdf.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime())));
    }

    public int getDaily2048Count(){
        // On a new day both the daily count and its date are removed, so 0 is returned.
        String today = sdf.format(new Date(ServiceManager.getService(TimeService.class).getCurrentTime()));
        String date = DataCenter.getString(KEY_DAILY_2048_DATE, null);
        if (!today.equals(date)) {
            DataCenter.remove(KEY_DAILY_2048_COUNT);
            DataCenter.remove(KEY_DAILY_2048_DATE);
        }
        return DataCenter.getInt(KEY_DAILY_2048_COUNT,0);
    }

    /**
     * Sends an empty body. Success increments the total and daily counts, logs an event and marks
     * the withdraw services stale. Failure only sends the refresh signal, so the client redraws
     * with unchanged counts.
     */
    public void report2048() {
        Map<String, Object> params = new HashMap<>();
        postRequest("xigua/reportSpecialGateCount", params, new RequestHandler<BaseRespBean>() {
            @Override
            public void onPostRequestSuccess(String actionName, BaseRespBean result, String msg) {
                DataCenter.putInt(KEY_2048_COUNT,get2048Count() + 1);
                addDaily2048Count();
                BridgeHelper.getBridge().XSSdkCallback("synthetic_count", "{}");
                Map hashMap = new HashMap();
                hashMap.put("amount", XSBusiSdk.getUserAmount());
                hashMap.put("redCount", XSBusiSdk.getSUCCCount());
                XSSdk.onEvent("info_2048", new Gson().toJson(hashMap));
                WithdrawServiceV5.isExpired = true;
                if( XSBusiSdk.getMoreWd()) {
                    WithdrawServiceV6.isExpired = true;
                }
            }

            @Override
            public void onPostRequestFail(String actionName, int statusCode, String msg) {
                BridgeHelper.getBridge().XSSdkCallback("synthetic_count", "{}");
            }

            @Override
            public void onPostRequestServerError(String actionName, String errorCode, String errorMessage) {
                BridgeHelper.getBridge().XSSdkCallback("synthetic_count", "{}");
            }
        });
    }
}
