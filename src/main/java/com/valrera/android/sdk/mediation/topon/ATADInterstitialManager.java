/*
 * Shows a TopOn interstitial on demand. Each call creates a new ad object for the interstitial id,
 * sets a listener that shows it as soon as it loads, then starts the load. The caller, when given,
 * hears of a load failure, of the show through startPlay, and of the close through reward with
 * true. No AdData is passed to any of these.
 */
package com.valrera.android.sdk.mediation.topon;

import android.app.Activity;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.valrera.android.sdk.mediation.IAdInterService;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.XSAdSdk;

/**
 * Interstitials at the game's positions: each show loads one TopOn interstitial and shows it as
 * soon as it is loaded.
 */
public class ATADInterstitialManager implements IAdInterService {

    private static ATADInterstitialManager adManager;

    public static ATADInterstitialManager getInstance() {
        if (adManager == null) {
            adManager = new ATADInterstitialManager();
        }
        return adManager;
    }

    @Override
    public void showInterAd(Activity act, String position, XSAdSdk.OnAdShowListner listner) {
        ATInterstitial interAd = new ATInterstitial(act, ATAdID.getInterAdId());
        interAd.setAdListener(new ATInterstitialListener() {
            @Override
            public void onInterstitialAdLoaded() {
                // Shows on the activity passed to showInterAd, which the listener captures.
                interAd.show(act);
            }

            @Override
            public void onInterstitialAdLoadFail(AdError adError) {
                if (listner != null) {
                    listner.error(adError.getCode(), null);
                }
            }

            @Override
            public void onInterstitialAdShow(ATAdInfo entity) {
                if (listner != null) {
                    listner.startPlay(null);
                }
            }

            @Override
            public void onInterstitialAdClose(ATAdInfo entity) {
                if (listner != null) {
                    listner.reward(true, null);
                }
            }
        });
        // The listener is set before the load starts. The event is logged at request time, once
        // per position asked for.
        interAd.load();
        UnityNative.OnEvent("ATInter_LOAD_SHOW:" + position);
    }
}
