/*
 * Runs the lucky-draw flow: accumulated game score earns draw chances, each chance is stored as an
 * expiry timestamp, and a draw posts a request whose reward either credits cash or adds a withdraw
 * coupon. Score, the chance string, the draw counts and the coupon list live in DataCenter
 * key-value storage, and coupons are also cached in memory. Config comes through BaseService's
 * update cycle, and the expired flag clears on the first success. Results reach the caller through
 * a LuckDrawCallback or, when none is given, through named bridge callbacks. onScore grants
 * chances only once config has loaded.
 */
package com.valrera.android.xsbusi.service;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.bridge.BridgeHelper;
import com.valrera.android.xsbusi.bridge.android.LuckDrawCallback;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.gamemodule.LuckDrawResult;
import com.valrera.android.xsbusi.module.LuckDraw;
import com.valrera.android.xsbusi.module.LuckDrawConfig;
import com.valrera.android.xsbusi.module.LuckDrawReward;
import com.valrera.android.xsbusi.module.LuckyDrawRules;
import com.valrera.android.xsbusi.utils.BigDecimalUtil;
import com.valrera.android.xsbusi.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LuckDrawServiceV3 extends BaseService<LuckDrawConfig> {

    /**
     * Starts true and is set false only after a successful config update; nothing in this class
     * sets it back, so once loaded the config is not treated as expired again.
     */
    private boolean expired = true;

    /**
     * Set when getLuckDrawConfigs starts a refresh, so that onUpdateConfigSuccess pushes the
     * rewards to the bridge once and then clears the flag.
     */
    private boolean isGetConfig;
    public static final String KEY_GAME_SCORE = "key_game_score";
    private static final String KEY_LUCKYDRAW_CHANCE = "lucky_draw_chance";
    private static final String KEY_EXPIRED_CHANCE_COUNT = "EXPIRED_CHANCE_COUNT";
    /**
     * Joins the chance string, a comma-separated list of expiry timestamps in milliseconds.
     */
    private static final String KEY_LUCKYDRAW_CHANCE_SPLIT = ",";
    private static final String KEY_LUCKYDRAW_REWARD = "lucky_draw_rewards";
    private static final String KEY_LUCKYDRAW_GOTCOUNT = "lucky_draw_get_count";
    private static final String KEY_LUCKY_COUNT = "luck_draw_count";

    /**
     * In-memory copy of the stored coupon list, newest first; null until getLuckDrawRewardList
     * first loads it from storage.
     */
    private LinkedList<LuckDrawReward> luckDrawRewards;

    @Override
    protected String getRequestAction() {
        return "dtbsf/configs/v2";
    }

    @Override
    protected boolean isExpired() {
        return expired;
    }

    @Override
    protected void onUpdateConfigSuccess() {
        super.onUpdateConfigSuccess();
        expired = false;
        if (isGetConfig) {
            isGetConfig = false;
            BridgeHelper.getBridge().XSSdkCallback("luckydraw_config", JSON.toJSONString(config.data.rewards));
        }
    }

    /**
     * When expired, starts a refresh and still pushes any cached config at once, so the bridge may
     * get luckydraw_config twice: now from cache and again after the update succeeds.
     */
    public void getLuckDrawConfigs() {
        if (isExpired()) {
            isGetConfig = true;
            checkConfigUpdate();
            reportConfigError();
        }
        // 如果有缓存信息，继续用缓存
        if (config != null) {
            BridgeHelper.getBridge().XSSdkCallback("luckydraw_config", JSON.toJSONString(config.data.rewards));
        }
    }

    /**
     * Returns null while the config is expired, after starting a refresh; callers must handle null
     * and ask again later.
     */
    public List<LuckDrawReward> getLuckDrawConfig() {
        if (isExpired()) {
            checkConfigUpdate();
            reportConfigError();
            return null;
        }
        return config.data.rewards;
    }

    /**
     * Id of the draw in flight, or -1 when none; every request callback resets it.
     */
    private long DOINGDRAW_ID = -1;

    /**
     * A repeat call with the pending id is ignored, which blocks double taps; a different id
     * starts a second request even while one is pending.
     */
    public void luckDraw(final long id, final LuckDrawCallback callback) {
        if (DOINGDRAW_ID == id) {
            return;
        }
        DOINGDRAW_ID = id;

        innerLuckDraw(id, callback);
    }


    /**
     * 抽奖申请
     */
    private void innerLuckDraw(final long id, final LuckDrawCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("rewardCount", getLuckyDrawCount() + 1);//当前抽的是第几个红包
        params.put("types", 3);

        postRequest("xigua/receive/v1", params, new RequestHandler<LuckDraw>() {
            @Override
            public void onPostRequestSuccess(String msgTag, LuckDraw data, String msg) {
                DOINGDRAW_ID = -1;
                // A success response without data is reported as a failure, with code -1 and
                // reward id -1.
                if (data.data == null) {
                    if (callback == null) {
                        BridgeHelper.getBridge().XSSdkCallback("lucky_result", JSON.toJSONString(new LuckDrawResult(-1, "抽奖失败，请重试", -1)));
                    } else {
                        callback.onLuckDrawComplete(new LuckDrawResult(-1, "抽奖失败，请重试", -1));
                    }
                } else {
                    // 设置扣除抽奖次数
                    onLuckyDrawConsume(id);
                    //次数++
                    addLuckyDrawCount();

                    int rewardId = data.data.rewardId;
                    //抽奖获得红包后续处理
                    onLuckyReward(data);

                    // Code 0 marks a win. The chance was consumed and the draw count raised before
                    // this, so the next draw's rewardCount already counts this one.
                    LuckDrawResult result = new LuckDrawResult(0, "恭喜中奖", rewardId);
                    result.rewardUpId = data.data.rewardUpId;
                    result.rewardType = data.data.rewardType;
                    result.rewardValue = data.data.rewardValue;
                    if (callback == null) {
                        BridgeHelper.getBridge().XSSdkCallback("lucky_result", JSON.toJSONString(result));
                    } else {
                        callback.onLuckDrawComplete(result);
                    }
                    // Asks the bridge to re-query tips now that chances and counts have changed;
                    // the payload is an empty object.
                    refreshLuckyDrawTips();
                }
            }

            @Override
            public void onPostRequestFail(String msgTag, int code, String msg) {
                // Failure paths also clear the in-flight id, so the same id can be tried again.
                DOINGDRAW_ID = -1;
                if (callback == null) {
                    BridgeHelper.getBridge().XSSdkCallback("lucky_result", JSON.toJSONString(new LuckDrawResult(-1, msg, -1)));
                } else {
                    callback.onLuckDrawComplete(new LuckDrawResult(-1, msg, -1));
                }
            }

            @Override
            public void onPostRequestServerError(String msgTag, String code, String msg) {
                DOINGDRAW_ID = -1;
                if (callback == null) {
                    BridgeHelper.getBridge().XSSdkCallback("lucky_result", JSON.toJSONString(new LuckDrawResult(-1, msg, -1)));
                } else {
                    callback.onLuckDrawComplete(new LuckDrawResult(-1, msg, -1));
                }
            }
        });
    }

    //次数++
    private void addLuckyDrawCount() {
        // Total of successful draws, starting at 0; innerLuckDraw sends this plus one as the
        // number of the draw being made.
        DataCenter.putInt(KEY_LUCKY_COUNT, getLuckyDrawCount() + 1);
    }

    private int getLuckyDrawCount() {
        return DataCenter.getInt(KEY_LUCKY_COUNT, 0);
    }

    private void onLuckyReward(LuckDraw draw) {
        // rewardType 1 credits cash through GameDataService and refreshes the account, and type 2
        // is stored as a withdraw coupon; any other type changes no local state.
        if (draw.data.rewardType == 1) {
            // 是人民币，刷新资产
            ServiceManager.getService(GameDataService.class).onReward(1003, draw.data.rewardValue, draw.data.balance);
            XSBusiSdk.refreshAccount();
        } else if (draw.data.rewardType == 2) {
            // 是提现券
            // 有效时间 10分钟 600000
            draw.data.expireTimeStamp = ServiceManager.getService(TimeService.class).getCurrentTime() + 10 * 60 * 1000;
            addLuckDrawReward(draw.data);
            Map<String, Object> data = new HashMap<>();
            // hasWithdraw is queried after the coupon has been stored and saved.
            data.put("isShow", ServiceManager.getService(WithdrawServiceV5.class).hasWithdraw());
            BridgeHelper.getBridge().XSSdkCallback("withdraw_redot", JSON.toJSONString(data));
        }
    }

    /**
     * 提现券列表
     */
    public String getLuckyWithdrawList() {
        return JSON.toJSONString(getLuckDrawRewardList());
    }

    /**
     * 获取奖励列表，过期的会被移除
     */
    public List<LuckDrawReward> getLuckDrawRewardList() {

        // The first call loads the list from storage and keeps only unexpired coupons; later calls
        // prune the cached list in place. In both cases storage is rewritten only when something
        // was dropped.
        if (luckDrawRewards == null) {
            luckDrawRewards = new LinkedList<>();
            //从共享参数中初始化
            try {
                // A missing value or a parse error leaves the in-memory list empty, since the
                // catch below swallows exceptions.
                String json = DataCenter.getString(KEY_LUCKYDRAW_REWARD, "");
                List<LuckDrawReward> rewardList = JSON.parseArray(json, LuckDrawReward.class);
                boolean removeSth = false;
                if (rewardList != null && !rewardList.isEmpty()) {
                    for (LuckDrawReward reward : rewardList) {
                        // A coupon is kept only while now is strictly before its expiry; at the
                        // exact expiry millisecond it is dropped, matching the >= test in the
                        // pruning branch.
                        if (ServiceManager.getService(TimeService.class).getCurrentTime() < reward.expireTimeStamp) {
                            luckDrawRewards.add(reward);
                        } else {
                            removeSth = true;
                        }
                    }
                }

                if (removeSth) {
                    //如果有移除的,更新本地保存
                    DataCenter.putString(KEY_LUCKYDRAW_REWARD, JSON.toJSONString(luckDrawRewards));
                }
            } catch (Exception e) {
            }

        } else {
            boolean removeSth = false;
            Iterator<LuckDrawReward> it = luckDrawRewards.iterator();
            while (it.hasNext()) {
                LuckDrawReward reward = it.next();
                if (ServiceManager.getService(TimeService.class).getCurrentTime() >= reward.expireTimeStamp) {
                    it.remove();
                    removeSth = true;
                }
            }

            if (removeSth) {
                //如果有移除的,更新本地保存
                DataCenter.putString(KEY_LUCKYDRAW_REWARD, JSON.toJSONString(luckDrawRewards));
            }
        }
        // Returns the live internal list, not a copy.
        return luckDrawRewards;
    }

    private void addLuckDrawReward(LuckDrawReward data) {
        // Called for its side effect: the list is loaded and pruned before the new coupon goes to
        // the front and the whole list is saved.
        getLuckDrawRewardList();
        luckDrawRewards.addFirst(data);
        DataCenter.putString(KEY_LUCKYDRAW_REWARD, JSON.toJSONString(luckDrawRewards));
    }

    /**
     * Grants at most one chance per call. Example with one rule, times [1,-1] and startScore 100:
     * a got-count of 0 means chance 1 with threshold 100, so a score of 250 grants it; a later
     * onScore, still at 250, grants chance 2, whose threshold is 200.
     */
    private void checkLuckyDrawChance(final int score) {
        final int hasCount = getNextLuckyDrawGotCount();
        if (score >= getLuckyDrawMaxScoreValue(hasCount)) {
            addLuckyDrawChance();
            DataCenter.putInt(KEY_LUCKYDRAW_GOTCOUNT, hasCount);
        }
    }

    /**
     * Stored count of chances ever granted, plus one: the number of the next chance to earn.
     */
    private int getNextLuckyDrawGotCount() {
        int hasCount = DataCenter.getInt(KEY_LUCKYDRAW_GOTCOUNT, 0);
        return ++hasCount;
    }

    public int getNextDrawScore() {
        final int hasCount = getNextLuckyDrawGotCount();
        return getLuckyDrawMaxScoreValue(hasCount);
    }

    private void addLuckyDrawChance() {
        // Each chance is an expiry time ten minutes ahead; new ones are put in front, so the
        // string runs from newest to oldest.
        String saveStr = "" + (ServiceManager.getService(TimeService.class).getCurrentTime() + 10 * 60 * 1000);
        // Reading through getLocalChance first drops expired entries, before the new one is added.
        String localChanceStr = getLocalChance();
        if (TextUtils.isEmpty(localChanceStr)) {
            DataCenter.putString(KEY_LUCKYDRAW_CHANCE, saveStr);
        } else {
            DataCenter.putString(KEY_LUCKYDRAW_CHANCE, saveStr + KEY_LUCKYDRAW_CHANCE_SPLIT + localChanceStr);
        }
    }

    public String getLuckyData() {

        return getLocalChance();
    }

    /**
     * 获取抽奖的id
     */
    public String getLuckDrawId() {

        // Chances are stored newest first, so the last element is the oldest unexpired one, the
        // one that expires soonest.
        String[] arrays = getLocalChanceArray();
        if (arrays != null && arrays.length > 0) {
            //  并获取最后的一位
            return arrays[arrays.length - 1];
        }

        return null;
    }

    /**
     * Synchronized because it both reads and rewrites the stored chance string. Each entry at or
     * before now is dropped and added to KEY_EXPIRED_CHANCE_COUNT; if none remain, the key is
     * removed and null is returned. Example: "900,500" at time 600 keeps "900" and raises the
     * expired count by one.
     */
    private synchronized String getLocalChance() {
        String localStr = DataCenter.getString(KEY_LUCKYDRAW_CHANCE, "");
        if (!TextUtils.isEmpty(localStr)) {
            StringBuilder s = new StringBuilder();

            String[] strArray = localStr.split(KEY_LUCKYDRAW_CHANCE_SPLIT);
            long currentTime = ServiceManager.getService(TimeService.class).getCurrentTime();
            for (String curStr : strArray) {
                //时间依然有效
                if (currentTime < Utils.getLongValue(curStr)) {
                    s.append(curStr).append(KEY_LUCKYDRAW_CHANCE_SPLIT);
                } else {
                    DataCenter.putInt(KEY_EXPIRED_CHANCE_COUNT, getExpiredChanceCount() + 1);
                }
            }

            if (s.length() > 0) {
                s.deleteCharAt(s.length() - 1);
                //更新
                DataCenter.putString(KEY_LUCKYDRAW_CHANCE, s.toString());
                return s.toString();
            }

            DataCenter.remove(KEY_LUCKYDRAW_CHANCE);
            return null;
        }

        return null;
    }

    private int getExpiredChanceCount() {
        return DataCenter.getInt(KEY_EXPIRED_CHANCE_COUNT, 0);
    }

    /**
     * Returns null, not an empty array, when no valid chance remains.
     */
    public String[] getLocalChanceArray() {
        String s = getLocalChance();
        if (!TextUtils.isEmpty(s)) {
            //获取到自己的
            return s.split(KEY_LUCKYDRAW_CHANCE_SPLIT);
        }
        return null;
    }

    /**
     * Removes each entry whose text equals the id, so the id must be one of the stored timestamps,
     * such as the one getLuckDrawId returns. Removing the last chance stores an empty string,
     * which later reads treat as no chances.
     */
    public void onLuckyDrawConsume(long id) {
        String[] arrays = getLocalChanceArray();
        if (arrays != null && arrays.length > 0) {
            StringBuilder s = new StringBuilder();
            for (String value : arrays) {
                if (!value.equals("" + id)) {
                    s.append(value).append(KEY_LUCKYDRAW_CHANCE_SPLIT);
                }
            }

            if (s.length() > 0) {
                s.deleteCharAt(s.length() - 1);
            }
            DataCenter.putString(KEY_LUCKYDRAW_CHANCE, s.toString());
        }
    }

    /**
     * The score always builds up in storage, but chances are checked only once config has loaded;
     * since the running total is compared, score earned before that still counts at the next call.
     */
    public void onScore(int score) {
        int totalScore = getScore() + score;
        DataCenter.putInt(KEY_GAME_SCORE, totalScore);
        if (config == null || config.data == null) {
            return;
        }
        checkLuckyDrawChance(totalScore);
        refreshLuckyDrawTips();
    }

    public int getScore() {
        return DataCenter.getInt(KEY_GAME_SCORE, 0);
    }

    /**
     * With unused chances, returns the threshold of the oldest unused chance number, which is the
     * next number minus the unused count. Example: got-count 3 and two unused give the threshold
     * of chance 2. With no chances, it returns the raw score.
     */
    public int getCurrentScore() {
        if (getLocalChanceArray() != null) {
            int unusedChances = getLocalChanceArray().length;
            return getLuckyDrawMaxScoreValue(getNextLuckyDrawGotCount() - unusedChances);
        } else {
            return getScore();
        }
    }

    private void refreshLuckyDrawTips() {
        BridgeHelper.getBridge().XSSdkCallback("luckydraw_tips", "{}");
    }

    /**
     * Same as getCurrentScore while chances remain; otherwise it returns the threshold of the next
     * chance instead of the raw score.
     */
    public int getLuckDrawScore() {
        if (getLocalChanceArray() != null) {
            int unusedChances = getLocalChanceArray().length;
            return getLuckyDrawMaxScoreValue(getNextLuckyDrawGotCount() - unusedChances);
        } else {
            return getLuckyDrawMaxScoreValue(getNextLuckyDrawGotCount());
        }
    }

    /**
     * 通过当前次数获取当前的分值
     */
    private int getLuckyDrawMaxScoreValue(int hasCount) {
        // Thresholds add up: walking the rule ranges in order, each chance number adds its rule's
        // startScore, and the running sum at hasCount is returned. Example with rules [1,2]/100
        // and [3,-1]/50: count 1 gives 100, 2 gives 200, 3 gives 250 and 4 gives 300.
        List<LuckyDrawRules> rules = ServiceManager.getService(InitConfigService.class).getLuckyDrawRules();
        if (rules == null || rules.isEmpty()) {
            // With no rules the threshold can never be reached, so no chances are granted.
            return Integer.MAX_VALUE;
        }
        int score = 0;
        // times[1] 为 -1 表示不设上限
        for (LuckyDrawRules rule : rules) {
            int startCount = rule.times[0];
            int end = rule.times[1] != -1 ? rule.times[1] : Integer.MAX_VALUE;
            for (int i = startCount; i <= end; i++) {
                score += rule.startScore;
                if (hasCount == i) {
                    return score;
                }
            }
        }
        // Reached when hasCount falls in no range.
        return Integer.MAX_VALUE;
    }

    public int getNextDrawPoint(int score) {
        return 0;
    }

    /**
     * True when any non-cash reward's value minus the user's balance is at or below the configured
     * warning difference; for example, reward 5.0 and balance 4.5 give 0.5, which is within a
     * limit of 1. Both values go through Double.parseDouble, so text that is not a number throws.
     */
    public boolean isWarning() {
        List<LuckDrawReward> result = ServiceManager.getService(LuckDrawServiceV3.class).getLuckDrawRewardList();
        if (result != null && result.size() > 0) {
            for (int i = 0; i < result.size(); i++) {
                Double diff_amount = BigDecimalUtil.sub(Double.parseDouble(result.get(i).rewardValue), Double.parseDouble(XSBusiSdk.getUserAmount()));
                if (diff_amount <= ServiceManager.getService(InitConfigService.class).getWarningDiffAmount() && result.get(i).rewardType != 1) {
                    return true;
                }
            }
        }
        return false;
    }
}
