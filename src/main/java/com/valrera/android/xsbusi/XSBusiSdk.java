/*
 * Static facade the game calls: each method gets the service that owns a feature from
 * ServiceManager and forwards to it, or reads one field of the init config directly. Services are
 * created lazily, so a call here may be the one that builds a service and loads its saved config.
 * Plain getters answer at once with a return value, while the withdraw, record, bind and draw
 * calls answer through the callback passed in.
 */
package com.valrera.android.xsbusi;

import android.app.Activity;
import android.content.Intent;

import com.valrera.android.sdk.WithdrawActivity;
import com.valrera.android.sdk.WithdrawActivity2;
import com.valrera.android.sdk.manager.TrackingIOHelper;
import com.valrera.android.sdk.utils.ChannelTools;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.sdk.utils.WxHandler;
import com.valrera.android.xsbusi.bridge.BridgeHelper;
import com.valrera.android.xsbusi.bridge.android.LuckDrawCallback;
import com.valrera.android.xsbusi.bridge.android.WithdrawCallback;
import com.valrera.android.xsbusi.bridge.android.WithdrawConfigCallback;
import com.valrera.android.xsbusi.bridge.android.WithdrawNewConfigCallback;
import com.valrera.android.xsbusi.bridge.android.WithdrawRecordCallback;
import com.valrera.android.xsbusi.module.InitConfigBean;
import com.valrera.android.xsbusi.module.LuckDrawReward;
import com.valrera.android.xsbusi.service.GameDataService;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.LuckDrawServiceV3;
import com.valrera.android.xsbusi.service.RedPacketServiceV3;
import com.valrera.android.xsbusi.service.WithdrawServiceV5;
import com.valrera.android.xsbusi.service.WithdrawServiceV6;

import java.util.Arrays;
import java.util.List;

/**
 * The SDK's facade: each call hands on to the service that owns it.
 */
public class XSBusiSdk {

    /**
     * The flag getters below read fields off this result with no null check, so they need
     * InitConfigService to hold data.
     */
    private static InitConfigBean.Data initConfig() {
        return ServiceManager.getService(InitConfigService.class).getData();
    }

    private static RedPacketServiceV3 redPacket() {
        return ServiceManager.getService(RedPacketServiceV3.class);
    }

    private static LuckDrawServiceV3 luckDraw() {
        return ServiceManager.getService(LuckDrawServiceV3.class);
    }

    public static String getUserAmount() {
        return ServiceManager.getService(GameDataService.class).getAmountString();
    }

    /**
     * Same value as getUserAmount: the cash and user amounts are one balance here.
     */
    public static String getCashAmount() {
        return getUserAmount();
    }

    public static int get2048Count() {
        return redPacket().get2048Count();
    }

    public static int getDaily2048Count() {
        return redPacket().getDaily2048Count();
    }

    public static int getSUCCCount() {
        return redPacket().getSUCCCOUNT();
    }

    public static int getDailySUCCount() {
        return redPacket().getDailySUCCount();
    }

    public static int getWithdrawSecondLimit() {
        return ServiceManager.getService(InitConfigService.class).getWithdrawSecondLimit();
    }

    /**
     * Backed by getWithdrawLimit; there is no separate third limit value.
     */
    public static int getWithdraw3Limit() {
        return ServiceManager.getService(InitConfigService.class).getWithdrawLimit();
    }

    public static int getWithdrawMode() {
        return ServiceManager.getService(InitConfigService.class).getWithdrawMode();
    }

    public static int getQuestionMarkNum() {
        // These getters return what the init config last loaded held, with no defaults of their
        // own.
        return initConfig().questionMarkNum;
    }

    public static boolean isCoopChannel() {
        // False when coopChannels is null; otherwise true only if the current channel is in it,
        // e.g. channels {"a","b"} with channel "b" gives true.
        return initConfig().coopChannels != null && Arrays.asList(initConfig().coopChannels).contains(ChannelTools.getChannel());
    }

    public static boolean hasAttr() {
        return TrackingIOHelper.hasTKIOAttr();
    }

    public static boolean getMoreWd() {
        return initConfig().moreWd;
    }

    public static boolean qtUI() {
        return initConfig().qtUI;
    }

    public static double qtUIAmount() {
        return initConfig().qtUIAmount;
    }

    public static boolean getForecast() {
        return initConfig().forecast;
    }

    public static boolean getInsertion() {
        return initConfig().insertion;
    }

    public static boolean wInfoPop() {
        return initConfig().wInfoPop;
    }

    public static boolean isLuckyDrawEnable() {
        return initConfig().luckyDrawEnable;
    }

    public static boolean hasDelete() {
        return initConfig().hasDelete;
    }

    public static boolean isWarning() {
        return luckDraw().isWarning();
    }

    public static boolean isWXBind() {
        return UnityNative.hasRegister();
    }

    /**
     * Tells the game the balance changed, so it shows the new one.
     */
    public static void refreshAccount() {
        // The JSON is built by concatenation, so an amount of 1.50 goes out as {"amount":"1.50"}
        // under the action refresh_account.
        BridgeHelper.getBridge().XSSdkCallback("refresh_account", "{\"amount\":\"" + getUserAmount() + "\"}");
    }

    public static void openWithdraw() {
        // moreWd picks the activity; NEW_TASK is needed because XSBusi.context is not an activity,
        // and starting an activity from such a context requires the flag.
        Intent intent = new Intent(XSBusi.context, getMoreWd() ? WithdrawActivity2.class : WithdrawActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        XSBusi.context.startActivity(intent);
    }

    public static String getFirstWithdrawPrice() {
        return ServiceManager.getService(WithdrawServiceV5.class).getFirstWithdrawPrice();
    }

    public static void getNewWithdrawConfig(WithdrawConfigCallback callback) {
        // Cash withdraws go through WithdrawServiceV5 (config, withdraw, records), the ball ones
        // through WithdrawServiceV6.
        ServiceManager.getService(WithdrawServiceV5.class).getGameConfig(callback);
    }

    public static void getBallWithdrawConfig(WithdrawNewConfigCallback callback) {
        ServiceManager.getService(WithdrawServiceV6.class).getGameConfig(callback);
    }

    public static void withdraw(Activity activity, int withdrawItemId, WithdrawCallback callback) {
        // The V5 withdraw takes the calling activity; the V6 one below does not.
        ServiceManager.getService(WithdrawServiceV5.class).withdraw(activity, withdrawItemId, callback);
    }

    public static void withdrawBall(int withdrawItemId, WithdrawCallback callback) {
        ServiceManager.getService(WithdrawServiceV6.class).withdraw(withdrawItemId, callback);
    }

    public static void getWithdrawRecord(int maxId, WithdrawRecordCallback callback) {
        ServiceManager.getService(WithdrawServiceV5.class).getWithdrawRecord(maxId, callback);
    }

    public static void wxBind(WxHandler.WXLoginResultCallback callback) {
        // Binding is left to WxHandler; its outcome reaches the caller only through the callback.
        WxHandler.bind(callback);
    }

    public static String[] getLuckyDrawChance() {
        return luckDraw().getLocalChanceArray();
    }

    public static List<LuckDrawReward> getLuckyDrawRewards() {
        return luckDraw().getLuckDrawRewardList();
    }

    public static List<LuckDrawReward> getLuckDrawConfig() {
        return luckDraw().getLuckDrawConfig();
    }

    public static void luckDraw(long id, LuckDrawCallback callback) {
        // This static luckDraw(long, ...) overloads the private luckDraw() accessor, and the
        // no-argument call here resolves to the accessor, not to this method.
        luckDraw().luckDraw(id, callback);
    }

    public static int getNextDrawScore() {
        return luckDraw().getNextDrawScore();
    }

    public static int getScore() {
        return luckDraw().getScore();
    }
}
