/*
 * Chooses between two ad mediation SDKs at runtime and puts both behind one set of static entry
 * points. A mediation flag read once from InitConfigService selects either the GMMediationAdSdk
 * managers or the ATSDK ones, and the splash, preload and getter methods branch on that cached
 * flag. showSplashAd loads and shows a splash in a given container, reporting progress to a single
 * ATSplashAdListener and sending UnityNative events. The getters hand back the matching manager
 * singletons.
 */
package com.valrera.android.sdk.mediation;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.splashad.api.ATSplashAd;
import com.anythink.splashad.api.ATSplashAdExtraInfo;
import com.anythink.splashad.api.ATSplashAdListener;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.v2.GMAdConfig;
import com.bytedance.msdk.api.v2.GMMediationAdSdk;
import com.bytedance.msdk.api.v2.ad.splash.GMSplashAd;
import com.bytedance.msdk.api.v2.ad.splash.GMSplashAdListener;
import com.bytedance.msdk.api.v2.ad.splash.GMSplashAdLoadCallback;
import com.bytedance.msdk.api.v2.slot.GMAdOptionUtil;
import com.bytedance.msdk.api.v2.slot.GMAdSlotSplash;
import com.valrera.android.sdk.mediation.msdk.GMADFullManager;
import com.valrera.android.sdk.mediation.msdk.GMADInterstitialManager;
import com.valrera.android.sdk.mediation.msdk.GMADRewardManager;
import com.valrera.android.sdk.mediation.msdk.GMADRewardManager2;
import com.valrera.android.sdk.mediation.msdk.GMAdID;
import com.valrera.android.sdk.mediation.topon.ATADFullManager;
import com.valrera.android.sdk.mediation.topon.ATADInterstitialManager;
import com.valrera.android.sdk.mediation.topon.ATADRewardManager;
import com.valrera.android.sdk.mediation.topon.ATADRewardManager2;
import com.valrera.android.sdk.mediation.topon.ATAdID;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.sdk.utils.UtilsHelper;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.service.InitConfigService;

import org.json.JSONObject;

public class MediationManger {

    private static final int MEDIATION_SUPPORT_TOPON = 0;
    private static final int MEDIATION_SUPPORT_MSDK = 1;

    /**
     * -1 means not yet read; the first getMediationSupport call fills it and later calls reuse it,
     * so a config change after that is not picked up.
     */
    private static int MEDIA_SUPPORT = -1;

    public static int getMediationSupport() {
        if (MEDIA_SUPPORT == -1) {
            MEDIA_SUPPORT = ServiceManager.getService(InitConfigService.class).getMediation();
        }
        return MEDIA_SUPPORT;
    }

    public static void initMediation(Context context) {
        // Both SDKs are initialised whichever one the flag selects.
        GMMediationAdSdk.initialize(context.getApplicationContext(), new GMAdConfig
                .Builder()
                .setAppId(GMAdID.ADKEY)
                .setAppName(UtilsHelper.getAppName(context))
                .build());
        ATSDK.init(context, ATAdID.APPID, "YOUR_TOPON_APP_KEY");
    }

    public static void showSplashAd(Activity activity, ViewGroup viewContainer, ATSplashAdListener listener) {
        // Only a flag of 1 takes this branch; any other value, including 0, falls through to the
        // ATSDK branch.
        if (getMediationSupport() == MEDIATION_SUPPORT_MSDK) {
            // Posting to the container defers the work until it has been laid out, so getWidth and
            // getHeight below give its real size for the image size rather than 0.
            viewContainer.post(() -> {
                final GMSplashAd gmSplashAd = new GMSplashAd(activity, "YOUR_GM_SPLASH_AD_UNIT_ID");
                GMAdSlotSplash adSlot = new GMAdSlotSplash.Builder()
                        .setImageAdSize(viewContainer.getWidth(), viewContainer.getHeight())
                        .setSplashPreLoad(true) //开启开屏加载当前最优价格的缓存广告，有则显示，没有不加载没有渲染成功的广告
                        .setMuted(false)
                        .setTimeOut(5000)
                        .setGMAdSlotBaiduOption(GMAdOptionUtil.getGMAdSlotBaiduOption().build())
                        .setSplashButtonType(1) //可设置点击区域;0:全屏可点击，1，点击图片可点击，2，点击按钮可点击
                        .setDownloadType(1) // 可设置下载弹窗类型  1:可以使用流量下载 0:弹窗提示用户
                        .build();
                // GM callbacks are translated into the caller's ATSplashAdListener with null ad
                // info; both skip and dismiss end up as onAdDismiss, so the caller handles them
                // the same way.
                gmSplashAd.setAdSplashListener(new GMSplashAdListener() {
                    @Override
                    public void onAdClicked() {
                        listener.onAdClick(null);
                    }

                    @Override
                    public void onAdShow() {
                        listener.onAdShow(null);
                        UnityNative.OnEvent("GMSPLASH_SHOW");
                    }

                    @Override
                    public void onAdShowFail(AdError adError) {
                        listener.onNoAdError(null);
                    }

                    @Override
                    public void onAdSkip() {
                        listener.onAdDismiss(null, null);
                    }

                    @Override
                    public void onAdDismiss() {
                        listener.onAdDismiss(null, null);
                    }
                });

                UnityNative.OnEvent("GMSPLASH_LOAD_START");
                gmSplashAd.loadAd(adSlot, new GMSplashAdLoadCallback() {
                    @Override
                    public void onSplashAdLoadFail(AdError adError) {
                        listener.onNoAdError(null);
                    }

                    @Override
                    public void onSplashAdLoadSuccess() {
                        // The caller is told the load did not time out before the ad is shown in
                        // the container.
                        listener.onAdLoaded(false);
                        gmSplashAd.showAd(viewContainer);
                        UnityNative.OnEvent("GMSPLASH_LOAD_OVER");
                    }

                    @Override
                    public void onAdLoadTimeout() {
                        listener.onAdLoadTimeout();
                    }
                });
            });
        } else {
            // The listener is built inside the ATSplashAd constructor call, so it cannot refer to
            // the splashAd local directly; it reaches the ad through this holder instead.
            ATSplashWrapper splashWrapper = new ATSplashWrapper();

            ATSplashAd splashAd = new ATSplashAd(activity, "YOUR_TOPON_SPLASH_PLACEMENT_ID", new ATSplashAdListener() {
                @Override
                public void onAdLoaded(boolean isTimeout) {
                    // A load that arrives after the timeout is neither forwarded nor shown, but
                    // the load-over event is still sent.
                    if (!isTimeout) {
                        listener.onAdLoaded(isTimeout);
                        splashWrapper.splashAd.show(activity, viewContainer);
                    }
                    UnityNative.OnEvent("ATSPLASH_LOAD_OVER");
                }

                @Override
                public void onAdLoadTimeout() {
                    listener.onAdLoadTimeout();
                }

                @Override
                public void onNoAdError(com.anythink.core.api.AdError adError) {
                    listener.onNoAdError(adError);
                }

                @Override
                public void onAdShow(ATAdInfo entity) {
                    listener.onAdShow(entity);
                    UnityNative.OnEvent("ATSPLASH_SHOW");
                }

                @Override
                public void onAdClick(ATAdInfo entity) {
                    listener.onAdClick(entity);
                }

                @Override
                public void onAdDismiss(ATAdInfo entity, ATSplashAdExtraInfo extra) {
                    // The extra info is dropped and null is passed on, matching the GM branch.
                    listener.onAdDismiss(entity, null);
                }
            });

            // Set before show or loadAd is called, so the holder is filled before the listener can
            // need it.
            splashWrapper.splashAd = splashAd;

            // A ready cached ad is shown at once without a new load; the start event is sent in
            // both cases.
            if (splashAd.isAdReady()) {
                splashAd.show(activity, viewContainer);
            } else {
                splashAd.loadAd();
            }
            UnityNative.OnEvent("ATSPLASH_LOAD_START");
        }
    }

    /**
     * Only the two reward managers and the full-screen manager are preloaded; the interstitial
     * manager is not.
     */
    public static void adPreLoad(Activity activity) {
        if (getMediationSupport() == MEDIATION_SUPPORT_MSDK) {
            GMADRewardManager.getInstance().loadRewardAd(null, null, false);
            GMADFullManager.getInstance().loadRewardAd(null, null, false);
            GMADRewardManager2.getInstance().loadRewardAd(null, null, false);
        } else {
            ATADRewardManager.getInstance().loadRewardAd(activity, null);
            ATADFullManager.getInstance().loadRewardAd(activity, null);
            ATADRewardManager2.getInstance().loadRewardAd(activity, null);
        }
    }

    /**
     * Each getter returns the singleton for the selected SDK, so callers work through
     * IAdVideoService or IAdInterService without knowing which SDK is active.
     */
    public static IAdVideoService getReward1Instance() {
        if (getMediationSupport() == MEDIATION_SUPPORT_MSDK) {
            return GMADRewardManager.getInstance();
        } else {
            return ATADRewardManager.getInstance();
        }
    }

    public static IAdVideoService getReward2Instance() {
        if (getMediationSupport() == MEDIATION_SUPPORT_MSDK) {
            return GMADRewardManager2.getInstance();
        } else {
            return ATADRewardManager2.getInstance();
        }
    }

    public static IAdInterService getInterInstance() {
        if (getMediationSupport() == MEDIATION_SUPPORT_MSDK) {
            return GMADInterstitialManager.getInstance();
        } else {
            return ATADInterstitialManager.getInstance();
        }
    }

    public static IAdVideoService getFullInstance() {
        if (getMediationSupport() == MEDIATION_SUPPORT_MSDK) {
            return GMADFullManager.getInstance();
        } else {
            return ATADFullManager.getInstance();
        }
    }

    /**
     * Reads the gm_usb entry of the GM extra info as a JSON string and returns the label_name of
     * its rewardVideo object. Returns null when the info, the entry or rewardVideo is absent or
     * empty, and when any exception occurs, such as a non-string entry or bad JSON; a rewardVideo
     * without label_name gives an empty string.
     */
    public static String getUserFlag() {
        try {
            if (GMMediationAdSdk.getGMSDKExtraInfo() != null) {
                if (GMMediationAdSdk.getGMSDKExtraInfo().get("gm_usb") != null) {
                    String gm_usb = (String) GMMediationAdSdk.getGMSDKExtraInfo().get("gm_usb");
                    if (!TextUtils.isEmpty(gm_usb)) {
                        JSONObject usbJson = new JSONObject(gm_usb);
                        JSONObject reward = usbJson.optJSONObject("rewardVideo");
                        if (reward != null) {
                            return reward.optString("label_name");
                        }
                    }
                }
            }
        } catch (Exception e) {
            //ignore exception
        }
        return null;
    }

    // Holds the splash ad so its own load listener can show it
    private static class ATSplashWrapper {
        public ATSplashAd splashAd;
    }

}
