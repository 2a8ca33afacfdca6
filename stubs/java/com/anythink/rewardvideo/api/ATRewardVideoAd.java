// Stand-in for the TopOn ad SDK's rewarded video placement, on the stand-in network (AdNetwork):
// it loads and caches one ad at a time, and shows it once, watched through and closed.
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.valrera.android.stubs.AdNetwork;

public class ATRewardVideoAd {
    private final String placementId;
    private ATRewardVideoListener listener;
    private boolean ready;

    public ATRewardVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(ATRewardVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        AdNetwork.load(() -> {
            ready = true;
            listener.onRewardedVideoAdLoaded();
        }, () -> listener.onRewardedVideoAdFailed(new AdError(String.valueOf(AdNetwork.NO_FILL))));
    }

    public boolean isAdReady() {
        return ready;
    }

    public void show(Activity activity) {
        ready = false;
        ATAdInfo info = new ATAdInfo();
        AdNetwork.show(activity, placementId, () -> listener.onRewardedVideoAdPlayStart(info),
                () -> listener.onRewardedVideoAdClosed(info));
    }
}
