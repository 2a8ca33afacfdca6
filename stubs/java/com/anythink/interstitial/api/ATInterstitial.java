// Stand-in for the TopOn ad SDK's interstitial placement (full videos and interstitials), on the
// stand-in network (AdNetwork): it loads and caches one ad at a time, and shows it once.
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.valrera.android.stubs.AdNetwork;

public class ATInterstitial {
    private final String placementId;
    private ATInterstitialListener listener;
    private boolean ready;

    public ATInterstitial(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATInterstitialListener listener) {
        this.listener = listener;
    }

    public void load() {
        AdNetwork.load(() -> {
            ready = true;
            listener.onInterstitialAdLoaded();
        }, () -> listener.onInterstitialAdLoadFail(new AdError(String.valueOf(AdNetwork.NO_FILL))));
    }

    public boolean isAdReady() {
        return ready;
    }

    public void show(Activity activity) {
        ready = false;
        ATAdInfo info = new ATAdInfo();
        AdNetwork.show(activity, placementId, () -> listener.onInterstitialAdShow(info),
                () -> listener.onInterstitialAdClose(info));
    }
}
