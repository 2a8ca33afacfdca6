package com.valrera.android.xsbusi;

import android.os.SystemClock;

import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.mediation.AdStatusInfo;
import com.valrera.android.sdk.mediation.AdVideoHelper;
import com.valrera.android.sdk.mediation.IAdVideoService;
import com.valrera.android.sdk.mediation.MediationManger;
import com.valrera.android.xsbusi.service.InitConfigService;

/**
 * The game's way to ads: picks the manager of the chosen mediation and turns its show events
 * into the game's callback.
 */
public class XSAdSdk {

    /**
     * The managers' code for "no ad ready yet": the manager keeps the caller and plays once its
     * load is cached, so this ends nothing.
     */
    private static final String NO_AD_READY = "2005";

    /**
     * elapsedRealtime when the last ad was on screen: its start, then its end; 0 before the
     * first, so the cooldown counts from when the last ad went away.
     */
    private static long lastAdTime = 0;

    public static void showAd(AdData adData, final VideoRewardCallback callback) {
        // The cooldown is adCD seconds from the last ad. isCdIgnor ads skip it, and the first ad
        // never waits. E.g. adCD 30 and the last ad ended 12 s ago: onAdCD is called and nothing
        // shows.
        if (!adData.isCdIgnor() && lastAdTime != 0
                && SystemClock.elapsedRealtime() - lastAdTime < ServiceManager.getService(InitConfigService.class).getAdCD() * 1000L) {
            callback.onAdCD();
            return;
        }
        // full_video goes to the full-screen manager; any other type goes to a reward manager.
        IAdVideoService service = "full_video".equals(adData.getType()) ? MediationManger.getFullInstance() : getRewardService();
        service.showVideo(AdVideoHelper.mainActivity.get(), adData, new OnAdShowListner() {
            @Override
            public void startPlay(AdData adData) {
                // Set at the start as well, so a second call while this ad plays is held by the
                // cooldown.
                lastAdTime = SystemClock.elapsedRealtime();
                callback.onAdPlay();
            }

            @Override
            public void error(String code, AdData adData) {
                if (!NO_AD_READY.equals(code)) {
                    callback.onAdError();
                }
            }

            @Override
            public void reward(boolean reward, AdData adData) {
                // The reward flag is not read: any end of play counts as over and restarts the
                // cooldown.
                lastAdTime = SystemClock.elapsedRealtime();
                callback.onAdOver();
            }
        });
    }

    /**
     * Of the two reward managers, the one with a ready ad, the higher eCPM first; with none
     * ready, the first, which loads and then plays.
     */
    private static IAdVideoService getRewardService() {
        IAdVideoService reward1 = MediationManger.getReward1Instance();
        IAdVideoService reward2 = MediationManger.getReward2Instance();
        AdStatusInfo status1 = reward1.checkAdStatus();
        AdStatusInfo status2 = reward2.checkAdStatus();
        // On equal preReward, reward1 wins.
        if (status2.hasReward && (!status1.hasReward || status2.preReward > status1.preReward)) {
            return reward2;
        }
        return reward1;
    }

    public static void showInterVideo(String position, OnAdShowListner listner) {
        MediationManger.getInterInstance().showInterAd(AdVideoHelper.mainActivity.get(), position, listner);
    }

    public interface VideoRewardCallback {
        void onAdPlay();

        void onAdOver();

        void onAdError();

        void onAdCD();
    }

    public interface OnAdShowListner {
        void startPlay(AdData adData);

        void error(String code, AdData adData);

        void reward(boolean reward, AdData adData);
    }
}
