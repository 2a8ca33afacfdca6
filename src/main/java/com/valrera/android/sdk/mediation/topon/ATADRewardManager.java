/*
 * Supplies a TopOn rewarded placement to the shared ATADVideoManager flow. The placement id is
 * fixed at construction, and a single rewarded ad object is created on first use. Its listener
 * forwards load, failure, play start and close to the base class. The package-private constructor
 * lets ATADRewardManager2 reuse all of this with its own id and type name.
 */
package com.valrera.android.sdk.mediation.topon;

import android.app.Activity;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;

/**
 * The TopOn counterpart of GMADRewardManager: one rewarded placement kept loaded, and the caller
 * waiting for its load.
 */
public class ATADRewardManager extends ATADVideoManager {

    private static ATADRewardManager adManager;
    private final String placementId;
    private ATRewardVideoAd rewardVideoAd;

    public static ATADRewardManager getInstance() {
        if (adManager == null) {
            // The id is read once, when the first instance is made.
            adManager = new ATADRewardManager(ATAdID.getRewardAdId());
        }
        return adManager;
    }

    ATADRewardManager(String placementId) {
        this.placementId = placementId;
    }

    @Override
    protected void createAd(Activity activity) {
        // Made only once; later calls with another activity keep the object built with the first
        // one.
        if (rewardVideoAd == null) {
            rewardVideoAd = new ATRewardVideoAd(activity, placementId);
            rewardVideoAd.setAdListener(new AdListener());
        }
    }

    @Override
    protected boolean isAdReady() {
        return rewardVideoAd != null && rewardVideoAd.isAdReady();
    }

    @Override
    protected void loadAd() {
        // Only reached after createAd, so the object exists.
        rewardVideoAd.load();
    }

    @Override
    protected void showAd(Activity activity) {
        rewardVideoAd.show(activity);
    }

    @Override
    public String getVideoType() {
        return "ATReward1";
    }

    private class AdListener implements ATRewardVideoListener {

        @Override
        public void onRewardedVideoAdLoaded() {
            onAdLoaded();
        }

        @Override
        public void onRewardedVideoAdFailed(AdError adError) {
            onAdLoadFail(adError);
        }

        @Override
        public void onRewardedVideoAdPlayStart(ATAdInfo entity) {
            // Play start is reported as the show, so startPlay and the next load in the base class
            // happen when the video begins.
            onAdShow();
        }

        @Override
        public void onRewardedVideoAdClosed(ATAdInfo entity) {
            onAdClose();
        }
    }
}
