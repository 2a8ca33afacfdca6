/*
 * Keeps a pool of full-screen interstitial ads from the mediation SDK, loading a new one when none
 * is ready and showing the first ready one on request. loadRewardAd creates an ad, starts its load
 * with an AdLoadListener and adds it to mInterstitialAds. The load callbacks clear the loading
 * flag and reset loadStart, and when a show request found nothing ready (waitForPlay) they call
 * showFullVideo once the ad is cached. showFullVideo takes the ready ad out of the pool and shows
 * it on the UI thread with an AdPlayListener, which forwards play, error and reward events to the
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
import com.bytedance.msdk.api.v2.ad.interstitialFull.GMInterstitialFullAd;
import com.bytedance.msdk.api.v2.ad.interstitialFull.GMInterstitialFullAdListener;
import com.bytedance.msdk.api.v2.ad.interstitialFull.GMInterstitialFullAdLoadCallback;
import com.bytedance.msdk.api.v2.slot.GMAdOptionUtil;
import com.bytedance.msdk.api.v2.slot.GMAdSlotInterstitialFull;
import com.bytedance.msdk.base.TTBaseAd;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.mediation.AdStatusInfo;
import com.valrera.android.sdk.mediation.AdVideoHelper;
import com.valrera.android.sdk.mediation.IAdVideoService;
import com.valrera.android.sdk.utils.UnityNative;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.patch.PatchHelper;
import com.valrera.android.xsbusi.utils.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class GMADFullManager implements IAdVideoService {

    /**
     * Time in ms when the current load began, or 0 when none is tracked; a new load is allowed
     * only when now - loadStart exceeds 10000, so 0 always allows one.
     */
    private volatile long loadStart = 0;
    /**
     * Posts only the 30-second timeout that clears loading, so each
     * removeCallbacksAndMessages(null) on it cancels that timeout.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private static GMADFullManager adManager;
    /**
     * Set when a show request found no ready ad, so onInterstitialFullCached shows the ad as soon
     * as it is cached.
     */
    private volatile boolean waitForPlay = false;
    /**
     * True from AdLoadListener construction until a load callback or the timeout fires; while
     * true, getReadyReward reports no ad.
     */
    private boolean loading;
    /**
     * The pending caller recorded by updateListener; load errors go to it, and an automatic show
     * uses it with adData.
     */
    private XSAdSdk.OnAdShowListner listener;
    private AdData adData;
    /**
     * Ads that are loading or loaded; an ad is taken out before it is shown.
     */
    private List<GMInterstitialFullAd> mInterstitialAds = new ArrayList<>();
    /**
     * Ads whose load failed; they stay in the pool until a later successful load destroys them
     * through clearFailedAd.
     */
    private List<GMInterstitialFullAd> mFailedAds = new ArrayList<>();

    public static GMADFullManager getInstance() {
        if (adManager == null) {
            adManager = new GMADFullManager();
        }
        return adManager;
    }

    /**
     * Starts a load only when no ad is ready and more than 10000 ms have passed since loadStart:
     * with loadStart 0 the difference is the whole epoch time, so it loads, but a call 3000 ms
     * after a load began does nothing. The caller is recorded only when a load starts.
     */
    public void loadRewardAd(AdData adData, XSAdSdk.OnAdShowListner listner, boolean waitForPlay) {
        GMInterstitialFullAd readyReward = getReadyReward();
        long loadRequest = System.currentTimeMillis() - loadStart;
        if (readyReward != null) {
            //ready ,do nothing
        } else if (loadRequest > 10000) {
            //没有缓存并且真正的去加载
            GMInterstitialFullAd rewardAd = new GMInterstitialFullAd(AdVideoHelper.mainActivity.get(), GMAdID.getFullAdId());
            // The AdLoadListener constructor runs before loadAd, so loading is already true and
            // the timeout posted when the load begins.
            rewardAd.loadAd(getAdSlot(), new AdLoadListener(rewardAd));
            onAdLoadStart();
            mInterstitialAds.add(rewardAd);
            // Recorded after the load starts; a failure callback sees whatever caller is recorded
            // at that moment.
            updateListener(waitForPlay, listner, adData);
        }
    }

    /**
     * Returns the first pool ad whose isReady is true, or null while a load is running, so a
     * cached ad stays hidden during a newer load.
     */
    private GMInterstitialFullAd getReadyReward() {
        if (loading) {
            return null;
        }
        for (GMInterstitialFullAd ad : mInterstitialAds) {
            if (ad.isReady()) {
                return ad;
            }
        }
        return null;
    }

    /**
     * Sets loadStart only when it is 0, so a start time already tracked is kept; the event is sent
     * every time.
     */
    private synchronized void onAdLoadStart() {
        if (loadStart == 0) {
            loadStart = System.currentTimeMillis();
        }
        UnityNative.OnEvent(getVideoType() + "_LOAD_START");
    }

    /**
     * One per loadAd call; it holds its ad so the callbacks can move that ad between the pool and
     * the failed list.
     */
    private class AdLoadListener implements GMInterstitialFullAdLoadCallback {

        private GMInterstitialFullAd rewardAd;

        public AdLoadListener(GMInterstitialFullAd rewardAd) {
            this.rewardAd = rewardAd;
            // Replaces any pending timeout with a new 30-second one, so a load that never calls
            // back stops hiding ready ads.
            loading = true;
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> loading = false, 30 * 1000);
        }

        @Override
        public void onInterstitialFullLoadFail(AdError adError) {
            loading = false;
            handler.removeCallbacksAndMessages(null);
            loadStart = 0;
            if (listener != null) {
                listener.error(adError.code + "", adData);
            }
            mFailedAds.add(rewardAd);
        }

        @Override
        public void onInterstitialFullAdLoad() {
            loading = false;
            handler.removeCallbacksAndMessages(null);
            mFailedAds.remove(rewardAd);
            clearFailedAd();
            UnityNative.OnEvent(getVideoType() + "_LOAD_OVER");
        }

        @Override
        public void onInterstitialFullCached() {
            loading = false;
            handler.removeCallbacksAndMessages(null);
            if (waitForPlay) {
                showFullVideo(adData, listener);
            }
            UnityNative.OnEvent("ADLOAD_FULL_TIME:" + GMAdID.getFullAdId() + ":" + (System.currentTimeMillis() - loadStart));
            loadStart = 0;
        }
    }

    // reads the pre-bid eCPM of the first loaded ad through the SDK's internals
    private double checkECPM(GMInterstitialFullAd rewardAd) {
        // Any reflection failure or empty list is swallowed and returns 0; a found value from
        // getFloatValue is divided by 100, for example 1250 gives 12.5.
        double ecpm = 0;
        try {
            Class<?> aClass = Class.forName("bykvm_19do.bykvm_19do.bykvm_if122.bykvm_19do.bykvm_new1.c");
            Method method = aClass.getDeclaredMethod("u");
            method.setAccessible(true);
            // The field is read from the ad instance and the method is invoked on its value, both
            // by name.
            Field mCurrentAdAdapterField = GMInterstitialFullAd.class.getDeclaredField("b");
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
     * Removes the ad from the pool, then destroys it; a failing destroy is ignored.
     */
    private void cleanRewardAd(GMInterstitialFullAd readyReward) {
        mInterstitialAds.remove(readyReward);
        try {
            readyReward.destroy();
        } catch (Exception ignore) {
        }
    }

    /**
     * Looping over mFailedAds is allowed because cleanRewardAd changes only mInterstitialAds; the
     * list is emptied afterwards.
     */
    private void clearFailedAd() {
        try {
            for (GMInterstitialFullAd ad : mFailedAds) {
                cleanRewardAd(ad);
            }
            mFailedAds.clear();
        } catch (Exception ignore) {

        }
    }

    /**
     * Orientation 1, with sound on for the ad and the GDT option, and the phone ID as user id.
     */
    private GMAdSlotInterstitialFull getAdSlot() {
        return new GMAdSlotInterstitialFull.Builder()
                .setUserID(UnityNative.getPhoneID())
                .setOrientation(1)
                .setMuted(false)
                .setGMAdSlotGDTOption(GMAdOptionUtil.getGMAdSlotGDTOption().setGDTAutoPlayMuted(false).build())
                .setGMAdSlotBaiduOption(GMAdOptionUtil.getGMAdSlotBaiduOption().build())
                .build();
    }

    /**
     * With an ad ready it shows it; with none and more than 10000 ms since loadStart it loads with
     * waitForPlay set so the ad shows when cached; otherwise it reports error 2005 and waits for
     * the load already running.
     */
    public void showFullVideo(AdData adData, XSAdSdk.OnAdShowListner listner) {
        GMInterstitialFullAd readyReward = getReadyReward();
        if (readyReward != null) {
            // Clears the pending caller so a later cached callback does not show another ad.
            updateListener(false, null, null);
            // Taken out of the pool first, so getReadyReward cannot return the same ad to a second
            // show.
            mInterstitialAds.remove(readyReward);
            AdVideoHelper.mainActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The listener is set before showAd so that every show callback reaches this
                    // AdPlayListener.
                    readyReward.setAdInterstitialFullListener(new AdPlayListener(adData, listner, readyReward));
                    readyReward.showAd(AdVideoHelper.mainActivity.get());
                }
            });
            return;
        } else if (System.currentTimeMillis() - loadStart > 10000) {
            //waitForPlay
            loadRewardAd(adData, listner, true);
        } else {
            //show failed,no ad ready
            listner.error("2005", adData);
            // Records waitForPlay so the load already running shows its ad when it is cached.
            updateListener(true, listner, adData);
        }
        // Reached only on the paths without a ready ad, because the ready path returns.
        UnityNative.OnEvent(getVideoType() + "_LOAD_SHOW");
    }

    /**
     * One per shown ad, holding that show's caller and data apart from the manager's pending ones.
     */
    private class AdPlayListener implements GMInterstitialFullAdListener {
        private AdData adData;
        private XSAdSdk.OnAdShowListner listner;
        private GMInterstitialFullAd rewardAd;
        /**
         * Limits the click event to the first click of each show.
         */
        private volatile boolean hasClick;

        public AdPlayListener(AdData adData, XSAdSdk.OnAdShowListner listner, GMInterstitialFullAd rewardAd) {
            this.adData = adData;
            this.listner = listner;
            this.rewardAd = rewardAd;
        }

        @Override
        public void onInterstitialFullShow() {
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
            if (this.listner != null) {
                listner.startPlay(adData);
            }
            loadStart = 0;
            loadRewardAd(null, null, false);
        }

        @Override
        public void onInterstitialFullShowFail(AdError adError) {
            if (listner != null) {
                listner.error(adError.code + "", adData);
            }
            // The ad that failed to show is already out of the pool; it is destroyed here.
            cleanRewardAd(rewardAd);
            loadRewardAd(null, null, false);
        }

        @Override
        public void onInterstitialFullClick() {
            PatchHelper.getInstance().onPatchAction("onFullVideoAdClick");
            if (!hasClick) {
                hasClick = true;
                if (adData != null) {
                    UnityNative.OnEvent(getVideoType() + "_ADS_CLICK:" + adData.getAdSourceId());
                }
            }
        }

        @Override
        public void onInterstitialFullClosed() {
            if (listner != null) {
                listner.reward(true, adData);
            }
            cleanRewardAd(rewardAd);
        }

        @Override
        public void onAdLeftApplication() {

        }

        @Override
        public void onAdOpened() {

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
     * Overwrites all three pending fields together; passing nulls cancels a waiting show.
     */
    public void updateListener(boolean waitForPlay, XSAdSdk.OnAdShowListner listener, AdData adData) {
        this.waitForPlay = waitForPlay;
        this.listener = listener;
        this.adData = adData;
    }

    @Override
    public void showVideo(Activity act, AdData adData, XSAdSdk.OnAdShowListner listner) {
        showFullVideo(adData, listner);
    }

    @Override
    public AdStatusInfo checkAdStatus() {
        double preReward = 0;
        boolean hasReward = false;
        GMInterstitialFullAd reward = getReadyReward();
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
        return "GMFull1";
    }
}
