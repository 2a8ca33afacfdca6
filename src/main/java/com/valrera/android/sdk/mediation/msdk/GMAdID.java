/*
 * Holds the app key and the placement IDs for each ad type, exposed through static getters;
 * GMADRewardManager2 loads every rewarded ad from the second rewarded placement.
 */
package com.valrera.android.sdk.mediation.msdk;

import java.util.HashMap;

public class GMAdID {
    public final static String ADKEY = "YOUR_GM_APP_ID";


    public static String getRewardAdId() {
        //原始激励视频
        return REWARD_PLACEMENTID;
    }


    public static String getInterAdId() {
        return INTERSTITIAL_PLACEMENTID;
    }

    public static String getFullAdId() {
        return FULL_PLACEMENTID;
    }

    public static final String SPLASH = "102321725";

    //用户激励视频广告
    public static final String REWARD_VIDEO = "reward_video";
    //全屏视频广告
    public static final String FULL_VIDEO = "full_video";
    public static final String BANNER_AD = "banner";
    public static final String INTERSTITIAL = "interstitial";//插屏广告
    public static final String NATIVE_AD = "native";

    private static final String REWARD_PLACEMENTID = "102321353";
    private static final String REWARD_PLACEMENTID2 = "102321545";
    /**
     * Used by GMADRewardManager2 for each load and in its load-time event.
     */
    public static String getReward2AdId() {
        return REWARD_PLACEMENTID2;
    }
    private static final String FULL_PLACEMENTID = "102321354";
    private static final String BANNER_PLACEMENTID = "";
    private static final String INTERSTITIAL_PLACEMENTID = "102321975";
    private static final String NATIVE_PLACEMENTID = "";

    /**
     * Public static maps that the shown code never fills or reads; init has an empty body.
     */
    public static HashMap<String, String> hashMapFull = new HashMap<>();
    public static HashMap<String, String> hashMapReward = new HashMap<>();


    public static void init() {

    }
}
