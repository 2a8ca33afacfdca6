/*
 * Shows a GroMore interstitial on demand. Each call builds a fresh ad object for the interstitial
 * id, loads it in portrait with the device id as user id, and shows it from the cached callback.
 * Load and show failures reach the caller's error with the numeric code as text. The show reaches
 * startPlay, and the close reaches reward with true before the ad is destroyed. Nothing but the
 * singleton is kept between calls, so two calls in a row load two ads.
 */
package com.valrera.android.sdk.mediation.msdk;

import android.app.Activity;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.reward.RewardItem;
import com.bytedance.msdk.api.v2.ad.interstitialFull.GMInterstitialFullAd;
import com.bytedance.msdk.api.v2.ad.interstitialFull.GMInterstitialFullAdListener;
import com.bytedance.msdk.api.v2.ad.interstitialFull.GMInterstitialFullAdLoadCallback;
import com.bytedance.msdk.api.v2.slot.GMAdSlotInterstitialFull;
import com.valrera.android.sdk.mediation.IAdInterService;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.XSAdSdk;

/**
 * Interstitials at the game's positions: each show loads one GroMore interstitial and shows it
 * as soon as it is cached.
 */
public class GMADInterstitialManager implements IAdInterService {

    private static GMADInterstitialManager adManager;

    public static GMADInterstitialManager getInstance() {
        if (adManager == null) {
            adManager = new GMADInterstitialManager();
        }
        return adManager;
    }

    @Override
    public void showInterAd(Activity act, String position, XSAdSdk.OnAdShowListner listner) {
        // A new ad object for each call, held only by the callbacks below.
        GMInterstitialFullAd interAd = new GMInterstitialFullAd(act, GMAdID.getInterAdId());
        // The orientation is passed as the constant 1; the user id is the device id from
        // UnityNative.
        GMAdSlotInterstitialFull adSlot = new GMAdSlotInterstitialFull.Builder()
                .setUserID(UnityNative.getPhoneID())
                .setOrientation(1)
                .build();
        interAd.loadAd(adSlot, new GMInterstitialFullAdLoadCallback() {
            @Override
            public void onInterstitialFullLoadFail(AdError adError) {
                if (listner != null) {
                    // The code becomes text by appending an empty string; the AdData argument is
                    // null because interstitials carry none.
                    listner.error(adError.code + "", null);
                }
            }

            // Nothing happens on load; showing waits for onInterstitialFullCached.
            @Override
            public void onInterstitialFullAdLoad() {

            }

            @Override
            public void onInterstitialFullCached() {
                // The play listener is set just before showing, so it is tied to this ad object,
                // which it destroys on close.
                interAd.setAdInterstitialFullListener(new AdPlayListener(listner, interAd));
                interAd.showAd(act);
            }
        });
        // Logged right after the load starts, not when the ad appears, so the event counts
        // requests per position.
        UnityNative.OnEvent("GMInter_LOAD_SHOW:" + position);
    }

    private static class AdPlayListener implements GMInterstitialFullAdListener {
        private XSAdSdk.OnAdShowListner listner;
        private GMInterstitialFullAd interAd;

        AdPlayListener(XSAdSdk.OnAdShowListner listner, GMInterstitialFullAd interAd) {
            this.listner = listner;
            this.interAd = interAd;
        }

        @Override
        public void onInterstitialFullShow() {
            if (listner != null) {
                listner.startPlay(null);
            }
        }

        @Override
        public void onInterstitialFullShowFail(AdError adError) {
            if (listner != null) {
                listner.error(adError.code + "", null);
            }
        }

        @Override
        public void onInterstitialFullClick() {

        }

        @Override
        public void onInterstitialFullClosed() {
            // Every close counts as a reward, whether or not the video finished; the ad is
            // destroyed after the listener has run.
            if (listner != null) {
                listner.reward(true, null);
            }
            interAd.destroy();
        }

        @Override
        public void onAdLeftApplication() {

        }

        @Override
        public void onAdOpened() {

        }

        @Override
        public void onVideoComplete() {

        }

        @Override
        public void onSkippedVideo() {

        }

        @Override
        public void onVideoError() {

        }

        @Override
        public void onRewardVerify(RewardItem rewardItem) {

        }
    }
}
