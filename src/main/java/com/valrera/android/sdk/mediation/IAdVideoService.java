package com.valrera.android.sdk.mediation;

import android.app.Activity;

import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.xsbusi.XSAdSdk;

/**
 * A full-screen video placement of either mediation SDK, as MediationManger hands it out.
 */
public interface IAdVideoService {

    void showVideo(Activity act, AdData adData, XSAdSdk.OnAdShowListner listner);

    /**
     * Lets the caller choose among placements by readiness and eCPM.
     */
    AdStatusInfo checkAdStatus();

    /**
     * Drops any caller waiting for a load.
     */
    void clearPlay();

    void preLoad();

    String getVideoType();
}
