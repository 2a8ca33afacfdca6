// Stand-in for the TopOn ad SDK's splash ad, on the stand-in network (AdNetwork): it loads, shows
// in the container it is given and dismisses itself when its countdown ends.
package com.anythink.splashad.api;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.valrera.android.stubs.AdNetwork;

public class ATSplashAd {
    private final String placementId;
    private final ATSplashAdListener listener;
    private boolean ready;

    public ATSplashAd(Context context, String placementId, ATSplashAdListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public boolean isAdReady() {
        return ready;
    }

    public void loadAd() {
        AdNetwork.load(() -> {
            ready = true;
            listener.onAdLoaded(false);
        }, () -> listener.onNoAdError(new AdError(String.valueOf(AdNetwork.NO_FILL))));
    }

    public void show(Activity activity, ViewGroup container) {
        ready = false;
        ATAdInfo info = new ATAdInfo();
        AdNetwork.show(container, placementId, AdNetwork.SPLASH_SECONDS, () -> listener.onAdShow(info),
                () -> listener.onAdDismiss(info, new ATSplashAdExtraInfo()));
    }
}
