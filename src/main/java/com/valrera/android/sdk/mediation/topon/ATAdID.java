/*
 * Resolves TopOn placement ids by ad type, letting full-screen and reward ids be overridden per
 * distribution channel. getAdID reads the current channel and checks the matching override map,
 * falling back to the built-in id when the channel has no entry. The getter methods at the end
 * return fixed ids without any channel lookup.
 */
package com.valrera.android.sdk.mediation.topon;

import com.valrera.android.sdk.utils.ChannelTools;

import java.util.HashMap;

public class ATAdID {
    /**
     * 广告id在各渠道不一样时可以在这里维护
     */
    public final static String APPID = "YOUR_TOPON_APP_ID";
    public final static String APP_SECRET = "YOUR_TOPON_APP_SECRET";

    private static final String BANNER_PLACEMENTID = "b6221b271eda6d";
    private static final String INTERSTITIAL_PLACEMENTID = "b6448e6dba65ff";
    private static final String FULL_PLACEMENTID = "b6448e6db3c845";
    private static final String REWARD_PLACEMENTID = "b6448e6da5a25f";
    private static final String REWARD_PLACEMENTID2 = "b6448e6dac56a0";
    private static final String NATIVE_PLACEMENTID = "b6221b270ef682";

    public final static String FULL_VIDEO = "full_video";
    public final static String REWARD_VIDEO = "reward_video";
    public final static String INTERSTITIAL = "interstitial";
    public final static String NATIVE_AD = "native";
    public final static String BANNER_AD = "banner";
    public final static String SPLASH_PLACEMENTID = "b6448e6dc1e960";

    /**
     * Override maps keyed by channel string and read by getAdID. They are public and mutable, so
     * an entry put here takes effect on the next lookup.
     */
    public static HashMap<String, String> hashMapFull = new HashMap<>();
    public static HashMap<String, String> hashMapReward = new HashMap<>();

    public static void init() {

    }

    /**
     * Unknown types return null, and a null type throws NullPointerException from equals. A
     * channel mapped to a null value is treated like an absent one and gets the default id.
     */
    public static String getAdID(String type) {
        String channel = ChannelTools.getChannel();
        if (type.equals(FULL_VIDEO)) {
            if (hashMapFull.get(channel) == null){
                return FULL_PLACEMENTID;
            }else {
                return hashMapFull.get(channel);
            }
        } else if (type.equals(REWARD_VIDEO)) {
            if (hashMapReward.get(channel) == null){
                return REWARD_PLACEMENTID;
            }else {
                return hashMapReward.get(channel);
            }
        } else if (type.equals(INTERSTITIAL)) {
            // Interstitial, native and banner have no per-channel map; they keep their own ids.
            return INTERSTITIAL_PLACEMENTID;
        } else if (type.equals(NATIVE_AD)) {
            return NATIVE_PLACEMENTID;
        } else if (type.equals(BANNER_AD)) {
            return BANNER_PLACEMENTID;
        }
        return null;
    }

    public static String getRewardAdId(){
        return REWARD_PLACEMENTID;
    }

    public static String getInterAdId(){
        return INTERSTITIAL_PLACEMENTID;
    }

    /**
     * The second reward id is reachable only through this getter; getAdID never returns it.
     */
    public static String getReward2AdId(){
        return REWARD_PLACEMENTID2;
    }
}
