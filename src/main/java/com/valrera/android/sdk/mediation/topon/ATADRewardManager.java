package com.valrera.android.sdk.mediation.topon;

import android.app.Activity;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.mediation.AdStatusInfo;
import com.valrera.android.sdk.mediation.AdVideoHelper;
import com.valrera.android.sdk.mediation.IAdVideoService;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.XSAdSdk;

/**
 * The TopOn counterpart of GMADRewardManager: one rewarded placement kept loaded, and the caller
 * waiting for its load.
 */
public class ATADRewardManager implements IAdVideoService {

    private static ATADRewardManager adManager;
    private final String placementId;
    private ATRewardVideoAd rewardVideoAd;
    private boolean loading;
    private boolean waitForPlay;
    private XSAdSdk.OnAdShowListner listener;
    private AdData adData;
    // The caller of the ad on screen, kept apart from a caller waiting for the next load.
    private XSAdSdk.OnAdShowListner playListener;
    private AdData playData;

    public static ATADRewardManager getInstance() {
        if (adManager == null) {
            adManager = new ATADRewardManager(ATAdID.getRewardAdId());
        }
        return adManager;
    }

    ATADRewardManager(String placementId) {
        this.placementId = placementId;
    }

    /**
     * Starts a load unless an ad is ready or one is on its way; listner, if given, hears of a
     * failed load.
     */
    public void loadRewardAd(Activity activity, XSAdSdk.OnAdShowListner listner) {
        if (rewardVideoAd == null) {
            rewardVideoAd = new ATRewardVideoAd(activity, placementId);
            rewardVideoAd.setAdListener(new AdListener());
        }
        if (!loading && !rewardVideoAd.isAdReady()) {
            loading = true;
            listener = listner;
            rewardVideoAd.load();
            UnityNative.OnEvent(getVideoType() + "_LOAD_START");
        }
    }

    private void updateListener(boolean waitForPlay, XSAdSdk.OnAdShowListner listener, AdData adData) {
        this.waitForPlay = waitForPlay;
        this.listener = listener;
        this.adData = adData;
    }

    @Override
    public void showVideo(Activity act, AdData adData, XSAdSdk.OnAdShowListner listner) {
        if (rewardVideoAd != null && rewardVideoAd.isAdReady()) {
            clearPlay();
            playListener = listner;
            playData = adData;
            rewardVideoAd.show(act);
        } else {
            if (loading) {
                // No ad ready yet: the caller stays and plays when the load on its way arrives.
                listner.error("2005", adData);
            }
            loadRewardAd(act, listner);
            updateListener(true, listner, adData);
        }
        UnityNative.OnEvent(getVideoType() + "_LOAD_SHOW");
    }

    /**
     * TopOn's price of a loaded ad is not read, so of two ready placements the first plays.
     */
    @Override
    public AdStatusInfo checkAdStatus() {
        return new AdStatusInfo(rewardVideoAd != null && rewardVideoAd.isAdReady(), loading, 0);
    }

    @Override
    public void clearPlay() {
        updateListener(false, null, null);
    }

    @Override
    public void preLoad() {
        clearPlay();
        loadRewardAd(AdVideoHelper.mainActivity.get(), null);
    }

    @Override
    public String getVideoType() {
        return "ATReward1";
    }

    private class AdListener implements ATRewardVideoListener {

        @Override
        public void onRewardedVideoAdLoaded() {
            loading = false;
            UnityNative.OnEvent(getVideoType() + "_LOAD_OVER");
            if (waitForPlay) {
                showVideo(AdVideoHelper.mainActivity.get(), adData, listener);
            }
        }

        @Override
        public void onRewardedVideoAdFailed(AdError adError) {
            loading = false;
            if (listener != null) {
                listener.error(adError.getCode(), adData);
            }
            clearPlay();
        }

        @Override
        public void onRewardedVideoAdPlayStart(ATAdInfo entity) {
            if (playListener != null) {
                playListener.startPlay(playData);
            }
            // The placement loads the next ad while this one plays.
            loadRewardAd(null, null);
        }

        @Override
        public void onRewardedVideoAdClosed(ATAdInfo entity) {
            // As on GroMore, every close reports the reward.
            if (playListener != null) {
                playListener.reward(true, playData);
            }
            playListener = null;
            playData = null;
        }
    }
}
