/*
 * Supplies the TopOn full-screen placement to the shared ATADVideoManager flow. It holds one
 * lazily created interstitial object for the full video id, whose listener forwards load, failure,
 * show and close into the base class's on… methods. The base decides when to create, load and
 * show; this class only answers for the one ad object.
 */
package com.valrera.android.sdk.mediation.topon;

import android.app.Activity;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;

/**
 * The TopOn counterpart of GMADFullManager: the full-screen video placement kept loaded, and the
 * caller waiting for its load.
 */
public class ATADFullManager extends ATADVideoManager {

    private static ATADFullManager adManager;
    private ATInterstitial fullAd;

    public static ATADFullManager getInstance() {
        if (adManager == null) {
            adManager = new ATADFullManager();
        }
        return adManager;
    }

    @Override
    protected void createAd(Activity activity) {
        // Created once and reused, so repeated loads keep the same listener; the object is built
        // with the activity of the first call.
        if (fullAd == null) {
            fullAd = new ATInterstitial(activity, ATAdID.getAdID(ATAdID.FULL_VIDEO));
            fullAd.setAdListener(new AdListener());
        }
    }

    @Override
    protected boolean isAdReady() {
        return fullAd != null && fullAd.isAdReady();
    }

    @Override
    protected void loadAd() {
        // The base calls this only after createAd, so fullAd is not null here.
        fullAd.load();
    }

    @Override
    protected void showAd(Activity activity) {
        fullAd.show(activity);
    }

    @Override
    public String getVideoType() {
        // This name prefixes the base class's log events, such as ATFull1_LOAD_START.
        return "ATFull1";
    }

    private class AdListener implements ATInterstitialListener {

        @Override
        public void onInterstitialAdLoaded() {
            onAdLoaded();
        }

        @Override
        public void onInterstitialAdLoadFail(AdError adError) {
            onAdLoadFail(adError);
        }

        @Override
        public void onInterstitialAdShow(ATAdInfo entity) {
            onAdShow();
        }

        @Override
        public void onInterstitialAdClose(ATAdInfo entity) {
            onAdClose();
        }
    }
}
