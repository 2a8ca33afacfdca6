package com.valrera.android.sdk.mediation.topon;

import android.app.Activity;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.mediation.AdStatusInfo;
import com.valrera.android.sdk.mediation.AdVideoHelper;
import com.valrera.android.sdk.mediation.IAdVideoService;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.XSAdSdk;

/**
 * The TopOn counterpart of GMADFullManager: the full-screen video placement kept loaded, and the
 * caller waiting for its load.
 */
public class ATADFullManager implements IAdVideoService {

    private static ATADFullManager adManager;
    private ATInterstitial fullAd;
    private boolean loading;
    private boolean waitForPlay;
    private XSAdSdk.OnAdShowListner listener;
    private AdData adData;
    // The caller of the ad on screen, kept apart from a caller waiting for the next load.
    private XSAdSdk.OnAdShowListner playListener;
    private AdData playData;

    public static ATADFullManager getInstance() {
        if (adManager == null) {
            adManager = new ATADFullManager();
        }
        return adManager;
    }

    /**
     * Starts a load unless an ad is ready or one is on its way; listner, if given, hears of a
     * failed load.
     */
    public void loadRewardAd(Activity activity, XSAdSdk.OnAdShowListner listner) {
        if (fullAd == null) {
            fullAd = new ATInterstitial(activity, ATAdID.getAdID(ATAdID.FULL_VIDEO));
            fullAd.setAdListener(new AdListener());
        }
        if (!loading && !fullAd.isAdReady()) {
            loading = true;
            listener = listner;
            fullAd.load();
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
        if (fullAd != null && fullAd.isAdReady()) {
            clearPlay();
            playListener = listner;
            playData = adData;
            fullAd.show(act);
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

    @Override
    public AdStatusInfo checkAdStatus() {
        return new AdStatusInfo(fullAd != null && fullAd.isAdReady(), loading, 0);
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
        return "ATFull1";
    }

    private class AdListener implements ATInterstitialListener {

        @Override
        public void onInterstitialAdLoaded() {
            loading = false;
            UnityNative.OnEvent(getVideoType() + "_LOAD_OVER");
            if (waitForPlay) {
                showVideo(AdVideoHelper.mainActivity.get(), adData, listener);
            }
        }

        @Override
        public void onInterstitialAdLoadFail(AdError adError) {
            loading = false;
            if (listener != null) {
                listener.error(adError.getCode(), adData);
            }
            clearPlay();
        }

        @Override
        public void onInterstitialAdShow(ATAdInfo entity) {
            if (playListener != null) {
                playListener.startPlay(playData);
            }
            // The placement loads the next ad while this one plays.
            loadRewardAd(null, null);
        }

        @Override
        public void onInterstitialAdClose(ATAdInfo entity) {
            // As on GroMore, every close reports the reward.
            if (playListener != null) {
                playListener.reward(true, playData);
            }
            playListener = null;
            playData = null;
        }
    }
}
