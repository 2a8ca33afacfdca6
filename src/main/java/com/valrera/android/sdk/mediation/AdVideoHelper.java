package com.valrera.android.sdk.mediation;

import android.app.Activity;

import com.valrera.android.sdk.utils.UnityNative;

import java.lang.ref.WeakReference;

/**
 * Holds the game's activity, which the ads show on, and reports the videos played.
 */
public class AdVideoHelper {
    /**
     * The reference is weak, so a finished activity can be collected. Readers then get null from
     * it.
     */
    public static WeakReference<Activity> mainActivity;
    private static AdVideoHelper helper;

    public static AdVideoHelper getInstance() {
        if (helper == null) {
            helper = new AdVideoHelper();
        }
        return helper;
    }

    public void onVideoPlay(String ecpm) {
        // For example, ecpm "12.5" logs "AD_VIDEO_PLAY:12.5".
        UnityNative.OnEvent("AD_VIDEO_PLAY:" + ecpm);
    }
}
