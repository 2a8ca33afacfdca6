// Stand-in for the GroMore ad SDK's splash ad, on the stand-in network (AdNetwork): it loads,
// shows in the container it is given and dismisses itself when its countdown ends.
package com.bytedance.msdk.api.v2.ad.splash;

import android.app.Activity;
import android.view.ViewGroup;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.v2.slot.GMAdSlotSplash;
import com.valrera.android.stubs.AdNetwork;

public class GMSplashAd {
    private final String adUnitId;
    private GMSplashAdListener listener;

    public GMSplashAd(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSplashListener(GMSplashAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(GMAdSlotSplash adSlot, GMSplashAdLoadCallback callback) {
        AdNetwork.load(callback::onSplashAdLoadSuccess, () -> callback.onSplashAdLoadFail(new AdError(AdNetwork.NO_FILL)));
    }

    public void showAd(ViewGroup container) {
        AdNetwork.show(container, adUnitId, AdNetwork.SPLASH_SECONDS, listener::onAdShow, listener::onAdDismiss);
    }
}
