package com.valrera.android.sdk.mediation.topon;

import android.app.Activity;

import com.anythink.core.api.AdError;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.mediation.AdStatusInfo;
import com.valrera.android.sdk.mediation.AdVideoHelper;
import com.valrera.android.sdk.mediation.IAdVideoService;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.XSAdSdk;

/**
 * What the TopOn video placements share: one ad kept loaded, and the caller waiting for its load.
 * A subclass holds the placement's own ad object and hands its listener's calls to the on… methods.
 */
public abstract class ATADVideoManager implements IAdVideoService {

    /**
     * Blocks a second load while one is on its way. It is cleared on load and on failure.
     */
    private boolean loading;
    /**
     * waitForPlay, listener and adData describe a caller waiting for a load. playListener and
     * playData describe the caller whose ad is on screen.
     */
    private boolean waitForPlay;
    private XSAdSdk.OnAdShowListner listener;
    private AdData adData;
    // The caller of the ad on screen, kept apart from a caller waiting for the next load.
    private XSAdSdk.OnAdShowListner playListener;
    private AdData playData;

    /**
     * Creates the ad object, with its listener, unless it is there already.
     */
    protected abstract void createAd(Activity activity);

    /**
     * False while the ad object has not been created.
     */
    protected abstract boolean isAdReady();

    protected abstract void loadAd();

    protected abstract void showAd(Activity activity);

    /**
     * Starts a load unless an ad is ready or one is on its way; listner, if given, hears of a
     * failed load.
     */
    public void loadRewardAd(Activity activity, XSAdSdk.OnAdShowListner listner) {
        createAd(activity);
        // No second load starts while one is on its way or an ad is ready. A listner passed in
        // that case is not stored.
        if (!loading && !isAdReady()) {
            loading = true;
            listener = listner;
            loadAd();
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
        if (isAdReady()) {
            // Any earlier waiting caller is dropped before the show, so it is not also played on
            // the next load.
            clearPlay();
            playListener = listner;
            playData = adData;
            showAd(act);
        } else {
            if (loading) {
                // No ad ready yet: the caller stays and plays when the load on its way arrives.
                listner.error("2005", adData);
            }
            loadRewardAd(act, listner);
            // This runs after loadRewardAd, so the waiting caller replaces any listner the load
            // stored.
            updateListener(true, listner, adData);
        }
        UnityNative.OnEvent(getVideoType() + "_LOAD_SHOW");
    }

    /**
     * TopOn's price of a loaded ad is not read, so of two ready placements the first plays.
     */
    @Override
    public AdStatusInfo checkAdStatus() {
        return new AdStatusInfo(isAdReady(), loading, 0);
    }

    @Override
    public void clearPlay() {
        updateListener(false, null, null);
    }

    @Override
    public void preLoad() {
        clearPlay();
        // AdVideoHelper.mainActivity must be set before this runs. A cleared reference passes null
        // on to createAd.
        loadRewardAd(AdVideoHelper.mainActivity.get(), null);
    }

    protected void onAdLoaded() {
        loading = false;
        UnityNative.OnEvent(getVideoType() + "_LOAD_OVER");
        // A waiting caller plays at once on the game's activity, through showVideo, which now
        // finds the ad ready.
        if (waitForPlay) {
            showVideo(AdVideoHelper.mainActivity.get(), adData, listener);
        }
    }

    protected void onAdLoadFail(AdError adError) {
        loading = false;
        // A waiting caller hears of the failure with its data. Waiting is then cleared, so the
        // next load does not show for it.
        if (listener != null) {
            listener.error(adError.getCode(), adData);
        }
        clearPlay();
    }

    protected void onAdShow() {
        if (playListener != null) {
            playListener.startPlay(playData);
        }
        // The placement loads the next ad while this one plays.
        loadRewardAd(null, null);
    }

    protected void onAdClose() {
        // As on GroMore, every close reports the reward.
        if (playListener != null) {
            playListener.reward(true, playData);
        }
        // Cleared after the reward, so a later second close reports nothing.
        playListener = null;
        playData = null;
    }
}
