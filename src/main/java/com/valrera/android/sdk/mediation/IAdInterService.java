package com.valrera.android.sdk.mediation;

import android.app.Activity;

import com.valrera.android.xsbusi.XSAdSdk;

/**
 * The interstitial placement of either mediation SDK.
 */
public interface IAdInterService {

    /**
     * Shows an interstitial at the game's position, loading it first; listner may be null.
     */
    void showInterAd(Activity act, String position, XSAdSdk.OnAdShowListner listner);
}
