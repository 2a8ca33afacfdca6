/*
 * Keeps a pool of rewarded video ads from the mediation SDK, loading a new one when none is ready
 * and showing the first ready one on request. loadRewardAd creates an ad, starts its load with an
 * AdLoadListener and adds it to mRewardVideoAds. The load callbacks clear the loading flag and
 * reset loadStart, and when a show request found nothing ready (waitForPlay) they call
 * showRewardedVideo once the ad is cached. showRewardedVideo takes the ready ad out of the pool
 * and shows it on the UI thread with an AdPlayListener, which fills adData, forwards events to the
 * caller and starts the next load. The fields loading, loadStart, waitForPlay, listener and adData
 * are shared by the manager and both listener classes.
 */
package com.valrera.android.sdk.mediation.msdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import bykvm_19do.bykvm_19do.bykvm_if122.bykvm_try19.p;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.api.GMAdEcpmInfo;
import com.bytedance.msdk.api.reward.RewardItem;
import com.bytedance.msdk.api.v2.ad.reward.GMRewardAd;
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdListener;
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdLoadCallback;
import com.bytedance.msdk.api.v2.slot.GMAdOptionUtil;
import com.bytedance.msdk.api.v2.slot.GMAdSlotRewardVideo;
import com.bytedance.msdk.base.TTBaseAd;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.mediation.AdStatusInfo;
import com.valrera.android.sdk.mediation.AdVideoHelper;
import com.valrera.android.sdk.mediation.IAdVideoService;
import com.valrera.android.sdk.mediation.MediationManger;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.patch.PatchHelper;
import com.valrera.android.xsbusi.utils.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class GMADRewardManager implements IAdVideoService {

    /**
     * Time in ms when the current load began, or 0 when none is tracked; loads are allowed only
     * when now - loadStart exceeds 10000.
     */
    private volatile long loadStart = 0;
    /**
     * Posts only the 30-second timeout that clears loading; each removeCallbacksAndMessages(null)
     * cancels it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private static GMADRewardManager adManager;
    /**
     * Set by a show request that found no ready ad, so onRewardVideoCached shows the ad once it is
     * cached.
     */
    private volatile boolean waitForPlay = false;
    /**
     * True from AdLoadListener construction until a load callback or the timeout; while true, no
     * ad counts as ready.
     */
    private boolean loading;
    /**
     * The pending caller and its data, set by updateListener and used by the load callbacks.
     */
    private XSAdSdk.OnAdShowListner listener;
    private AdData adData;
    private List<GMRewardAd> mRewardVideoAds = new ArrayList<>();
    /**
     * Failed ads remain in mRewardVideoAds until a later successful load destroys them.
     */
    private List<GMRewardAd> mFailedAds = new ArrayList<>();

    public static GMADRewardManager getInstance() {
        if (adManager == null) {
            adManager = new GMADRewardManager();
        }
        return adManager;
    }

    /**
     * Loads only when no ad is ready and more than 10000 ms have passed since loadStart: with
     * loadStart 0 it always loads, while 4000 ms after a load began it does nothing. The caller is
     * recorded only when a load starts.
     */
    public void loadRewardAd(AdData adData, XSAdSdk.OnAdShowListner listner, boolean waitForPlay) {
        GMRewardAd readyReward = getReadyReward();
        long loadRequest = System.currentTimeMillis() - loadStart;
        if (readyReward != null) {
            //ready ,do nothing
        } else if (loadRequest > 10000) {
            //没有缓存并且真正的去加载
            GMRewardAd rewardAd = new GMRewardAd(AdVideoHelper.mainActivity.get(), GMAdID.getRewardAdId());
            // Building AdLoadListener sets loading and posts the timeout before loadAd runs.
            rewardAd.loadAd(getAdSlot(), new AdLoadListener(rewardAd));
            onAdLoadStart();
            mRewardVideoAds.add(rewardAd);
            updateListener(waitForPlay, listner, adData);
        }
    }

    /**
     * Returns the first ready pool ad, or null whenever a load is running.
     */
    private GMRewardAd getReadyReward() {
        if (loading) {
            return null;
        }
        for (GMRewardAd ad : mRewardVideoAds) {
            if (ad.isReady()) {
                return ad;
            }
        }
        return null;
    }

    /**
     * Keeps an already tracked start time and sends the start event on every call.
     */
    private synchronized void onAdLoadStart() {
        if (loadStart == 0) {
            loadStart = System.currentTimeMillis();
        }
        UnityNative.OnEvent(getVideoType() + "_LOAD_START");
    }

    /**
     * One per loadAd call; it holds its ad so the callbacks can move it between the pool and the
     * failed list.
     */
    private class AdLoadListener implements GMRewardedAdLoadCallback {

        private GMRewardAd rewardAd;

        public AdLoadListener(GMRewardAd rewardAd) {
            this.rewardAd = rewardAd;
            // Each new load replaces the previous timeout with a fresh 30-second one.
            loading = true;
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> loading = false, 30 * 1000);
        }

        @Override
        public void onRewardVideoLoadFail(AdError adError) {
            loading = false;
            handler.removeCallbacksAndMessages(null);
            loadStart = 0;
            if (listener != null) {
                listener.error(adError.code + "", adData);
            }
            mFailedAds.add(rewardAd);
        }

        @Override
        public void onRewardVideoAdLoad() {
            loading = false;
            handler.removeCallbacksAndMessages(null);
            mFailedAds.remove(rewardAd);
            clearFailedAd();
            UnityNative.OnEvent(getVideoType() + "_LOAD_OVER");
        }

        @Override
        public void onRewardVideoCached() {
            loading = false;
            handler.removeCallbacksAndMessages(null);
            if (waitForPlay) {
                showRewardedVideo(adData, listener);
            }
            UnityNative.OnEvent("ADLOAD_REWARD_TIME:" + GMAdID.getRewardAdId() + ":" + (System.currentTimeMillis() - loadStart));
            loadStart = 0;
        }
    }

    // reads the pre-bid eCPM of the first loaded ad through the SDK's internals
    private double checkECPM(GMRewardAd rewardAd) {
        // Returns 0 on any reflection failure or empty list; otherwise getFloatValue of the
        // pre-eCPM divided by 100, for example 600 gives 6.0.
        double ecpm = 0;
        try {
            Class<?> aClass = Class.forName("bykvm_19do.bykvm_19do.bykvm_if122.bykvm_19do.bykvm_new1.c");
            Method method = aClass.getDeclaredMethod("u");
            method.setAccessible(true);
            // The field is read from the ad and the method invoked on its value, both by name.
            Field mCurrentAdAdapterField = GMRewardAd.class.getDeclaredField("b");
            mCurrentAdAdapterField.setAccessible(true);
            Object currentAdAdapter = mCurrentAdAdapterField.get(rewardAd);
            List<TTBaseAd> mShowAds = (List<TTBaseAd>) method.invoke(currentAdAdapter);
            if (mShowAds != null && !mShowAds.isEmpty()) {
                TTBaseAd ttBaseAd = mShowAds.get(0);
                AdSlot adSlot = new AdSlot.Builder().build();
                ecpm = Utils.getFloatValue(p.a(adSlot, ttBaseAd, true).getPreEcpm()) / 100;
            }
        } catch (Exception ignore) {

        }
        return ecpm;
    }

    /**
     * Removal from the pool comes first, so the ad is gone even if destroy throws.
     */
    private void cleanRewardAd(GMRewardAd readyReward) {
        mRewardVideoAds.remove(readyReward);
        try {
            readyReward.destroy();
        } catch (Exception ignore) {
        }
    }

    /**
     * Safe to loop because cleanRewardAd modifies only mRewardVideoAds, not mFailedAds.
     */
    private void clearFailedAd() {
        try {
            for (GMRewardAd ad : mFailedAds) {
                cleanRewardAd(ad);
            }
            mFailedAds.clear();
        } catch (Exception ignore) {

        }
    }

    /**
     * Orientation 1, unmuted, with the phone ID as user id.
     */
    private GMAdSlotRewardVideo getAdSlot() {
        return new GMAdSlotRewardVideo.Builder()
                .setUserID(UnityNative.getPhoneID())
                .setOrientation(1)
                .setMuted(false)
                .setGMAdSlotGDTOption(GMAdOptionUtil.getGMAdSlotGDTOption().setGDTAutoPlayMuted(false).build())
                .setGMAdSlotBaiduOption(GMAdOptionUtil.getGMAdSlotBaiduOption().build())
                .build();
    }

    /**
     * With an ad ready it shows it; with none and more than 10000 ms since loadStart it loads with
     * waitForPlay set; otherwise it reports error 2005 and waits for the running load.
     */
    public void showRewardedVideo(AdData adData, XSAdSdk.OnAdShowListner listner) {
        GMRewardAd readyReward = getReadyReward();
        if (readyReward != null) {
            // Clearing the pending caller stops a later cached callback from showing a second ad.
            updateListener(false, null, null);
            // Removed before showing so the same ad cannot be shown twice.
            mRewardVideoAds.remove(readyReward);
            AdVideoHelper.mainActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The listener must be attached before showRewardAd to receive the show
                    // callbacks.
                    readyReward.setRewardAdListener(new AdPlayListener(adData, listner, readyReward));
                    readyReward.showRewardAd(AdVideoHelper.mainActivity.get());
                }
            });
            return;
        } else if (System.currentTimeMillis() - loadStart > 10000) {
            //waitForPlay
            loadRewardAd(adData, listner, true);
        } else {
            //show failed,no ad ready
            listner.error("2005", adData);
            // Marks the running load to show its ad when it is cached.
            updateListener(true, listner, adData);
        }
        // Reached only when no ad was ready, because the ready path returns.
        UnityNative.OnEvent(getVideoType() + "_LOAD_SHOW");
    }

    /**
     * One per shown ad, with that show's caller and data kept apart from the pending ones.
     */
    private class AdPlayListener implements GMRewardedAdListener {
        private AdData adData;
        private XSAdSdk.OnAdShowListner listner;
        private GMRewardAd rewardAd;
        /**
         * Lets only the first click of a show send the click event.
         */
        private volatile boolean hasClick;

        public AdPlayListener(AdData adData, XSAdSdk.OnAdShowListner listner, GMRewardAd rewardAd) {
            this.adData = adData;
            this.listner = listner;
            this.rewardAd = rewardAd;
        }

        @Override
        public void onRewardedAdShow() {
            hasClick = false;
            if (rewardAd != null) {
                GMAdEcpmInfo showEcpm = rewardAd.getShowEcpm();
                if (showEcpm != null) {
                    AdVideoHelper.getInstance().onVideoPlay(showEcpm.getPreEcpm());
                    if (adData != null) {
                        float floatValue = Utils.getFloatValue(showEcpm.getPreEcpm()) / 100;
                        if (showEcpm.getReqBiddingType() == 1 || showEcpm.getReqBiddingType() == 2) {
                            adData.setBidding(floatValue + "");
                        }
                        adData.setAdSourceId(showEcpm.getAdNetworkRitId() + "");
                    }
                }
            }
            if (adData != null) {
                adData.setFlag(MediationManger.getUserFlag());
            }
            if (this.listner != null) {
                listner.startPlay(adData);
            }
            loadStart = 0;
            loadRewardAd(null, null, false);
        }

        @Override
        public void onRewardedAdShowFail(AdError adError) {
            if (listner != null) {
                listner.error(adError.code + "", adData);
            }
            // The failed ad is already out of the pool; it is destroyed and a replacement is
            // loaded.
            cleanRewardAd(rewardAd);
            loadRewardAd(null, null, false);
        }

        @Override
        public void onRewardClick() {
            PatchHelper.getInstance().onPatchAction("onRewardClick");
            if (!hasClick) {
                hasClick = true;
                if (adData != null) {
                    UnityNative.OnEvent(getVideoType() + "_ADS_CLICK:" + adData.getAdSourceId());
                }
            }
        }

        @Override
        public void onRewardedAdClosed() {
            if (listner != null) {
                listner.reward(true, adData);
            }
            cleanRewardAd(rewardAd);
        }

        @Override
        public void onVideoComplete() {

        }

        @Override
        public void onSkippedVideo() {

        }

        @Override
        public void onVideoError() {
            if (listner != null) {
                listner.error("-1", adData);
            }
        }

        @Override
        public void onRewardVerify(RewardItem rewardItem) {
        }
    }

    /**
     * Replaces all three pending fields at once; nulls cancel a waiting show.
     */
    public void updateListener(boolean waitForPlay, XSAdSdk.OnAdShowListner listener, AdData adData) {
        this.waitForPlay = waitForPlay;
        this.listener = listener;
        this.adData = adData;
    }

    @Override
    public void showVideo(Activity act, AdData adData, XSAdSdk.OnAdShowListner listner) {
        showRewardedVideo(adData, listner);
    }

    @Override
    public AdStatusInfo checkAdStatus() {
        double preReward = 0;
        boolean hasReward = false;
        GMRewardAd reward = getReadyReward();
        if (reward != null) {
            hasReward = true;
            preReward = checkECPM(reward);
        }
        return new AdStatusInfo(hasReward, loading, preReward);
    }

    @Override
    public void clearPlay() {
        updateListener(false, null, null);
    }

    @Override
    public void preLoad() {
        clearPlay();
        loadRewardAd(null, null, false);
    }

    @Override
    public String getVideoType() {
        return "GMReward1";
    }
}
