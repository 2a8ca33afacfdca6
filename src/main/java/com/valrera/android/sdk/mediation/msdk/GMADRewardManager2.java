/*
 * Keeps a pool of rewarded video ads for one placement. It loads a new ad when none is ready and
 * more than ten seconds have passed since the recorded load start, and shows a ready ad on the
 * main activity's UI thread. Shared fields tie the steps together: loading marks a load in flight
 * and hides ready ads, loadStart throttles and times loads, and waitForPlay with listener and
 * adData lets a refused show request be played once caching finishes. Each load gets its own
 * AdLoadListener and each show its own AdPlayListener, and exposure starts a replacement load.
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

public class GMADRewardManager2  implements IAdVideoService {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static GMADRewardManager2 adManager;
    /**
     * Start time in ms of the load being timed, or 0 when none is; it is reset on load failure, on
     * caching and on exposure, so the next load is not held by the 10-second throttle.
     */
    private volatile long loadStart = 0;
    /**
     * True from AdLoadListener construction until a load callback or the 30-second timeout clears
     * it; while true, getReadyReward reports nothing ready.
     */
    private boolean loading;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * When true, onRewardVideoCached replays showRewardedVideo with the stored adData and
     * listener.
     */
    private volatile boolean waitForPlay = false;
    private AdData adData;
    private XSAdSdk.OnAdShowListner listener;

    /**
     * Ads loading or loaded and not yet shown; mFailedAds holds ads whose load failed until a
     * later successful load destroys them.
     */
    private List<GMRewardAd> mRewardVideoAds = new ArrayList<>();
    private List<GMRewardAd> mFailedAds = new ArrayList<>();

    public static GMADRewardManager2 getInstance() {
        if (adManager == null) {
            adManager = new GMADRewardManager2();
        }
        return adManager;
    }

    //用户激励视频广告
    public void loadRewardAd(final AdData adData, final XSAdSdk.OnAdShowListner listner, boolean waitForPlay) {
        if (getReadyReward() == null) {
            // Example: with loadStart 0 the difference is the full current time, so the load
            // proceeds; a load stamped 4 s ago gives 4000, which is not over 10000, so nothing
            // happens.
            if (System.currentTimeMillis() - loadStart > 10 * 1000) {
                GMRewardAd rewardAd = new GMRewardAd(AdVideoHelper.mainActivity.get(), GMAdID.getReward2AdId());
                // The AdLoadListener is built before loadAd runs, so loading is already true and
                // its 30-second timeout is posted when the request starts.
                rewardAd.loadAd(getAdSlot(), new AdLoadListener(rewardAd));
                onAdLoadStart();
                mRewardVideoAds.add(rewardAd);
                // preLoad and the reloads after a show pass false and nulls, so their load
                // failures are reported to no one.
                updateListener(waitForPlay, listner, adData);
            }
        }
    }

    /**
     * Returns the first ready ad in pool order, or null whenever a load is in flight, even if an
     * older ad is ready.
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

    //记录加载开始时间并上报
    private synchronized void onAdLoadStart() {
        if (loadStart == 0) {
            loadStart = System.currentTimeMillis();
        }
        UnityNative.OnEvent(getVideoType() + "_LOAD_START");
    }


    private GMAdSlotRewardVideo getAdSlot() {
        return new GMAdSlotRewardVideo.Builder()
                .setUserID(UnityNative.getPhoneID())//用户id
                .setOrientation(1)//视频方向，1-垂直，2-水平
                .setMuted(false)  ///是否静音
                .setGMAdSlotGDTOption(GMAdOptionUtil.getGMAdSlotGDTOption()
                        .setGDTAutoPlayMuted(false).build())//广点通激励视频参数，可选、透传参数
                .setGMAdSlotBaiduOption(GMAdOptionUtil.getGMAdSlotBaiduOption().build())//百度参数,可选、透传参数
                .build();
    }

    /**
     * 通过反射读取已加载广告的预估eCPM，失败时返回0
     */
    private double checkECPM(GMRewardAd rewardAd) {
        // Reads a private field of the ad, invokes u on it to get a list of ads, and takes the
        // first one's pre-eCPM divided by 100: "1250" gives 12.5. A null or empty list falls
        // through to 0.
        try {
            Class<?> tClass = Class.forName("bykvm_19do.bykvm_19do.bykvm_if122.bykvm_19do.bykvm_new1.c");
            Method method = tClass.getDeclaredMethod("u");
            method.setAccessible(true);

            Field mCurrentAdAdapterField = GMRewardAd.class.getDeclaredField("b");
            mCurrentAdAdapterField.setAccessible(true);
            Object currentAdAdapter = mCurrentAdAdapterField.get(rewardAd);

            List<TTBaseAd> mShowAds = (List<TTBaseAd>) method.invoke(currentAdAdapter);
            if (mShowAds != null && !mShowAds.isEmpty()) {
                TTBaseAd ttBaseAd = mShowAds.get(0);
                GMAdEcpmInfo info = p.a(new AdSlot.Builder().build(), ttBaseAd, true);
                return Utils.getFloatValue(info.getPreEcpm()) / 100f;
            }

        } catch (Exception e) {

        }
        return 0;
    }

    private void cleanRewardAd(GMRewardAd rewardAd) {
        // Removed from the pool before destroy, so the ad is gone from the pool even if destroy
        // throws.
        mRewardVideoAds.remove(rewardAd);
        try {
            rewardAd.destroy();
        } catch (Exception e) {

        }
    }

    private void clearFailedAd() {
        try {
            // An exception partway through stops the loop and skips clear, leaving the remaining
            // ads listed for a later pass.
            for (GMRewardAd rewardAd : mFailedAds) {
                cleanRewardAd(rewardAd);
            }
            mFailedAds.clear();
        } catch (Exception e) {

        }
    }

    //用户激励视频广告
    public void showRewardedVideo(final AdData adData, final XSAdSdk.OnAdShowListner listner) {
        final GMRewardAd readyReward = getReadyReward();
        if (readyReward != null) {
            // Clears the pending show so a later onRewardVideoCached will not replay it, and the
            // ad leaves the pool so it cannot be shown twice.
            updateListener(false, null, null);
            mRewardVideoAds.remove(readyReward);
            AdVideoHelper.mainActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The play listener captures this call's adData and listener, independent of
                    // the manager's stored ones.
                    readyReward.setRewardAdListener(new AdPlayListener(adData, listner, readyReward));
                    readyReward.showRewardAd(AdVideoHelper.mainActivity.get());
                }
            });
        } else {
            // Outside the 10-second window a new load is queued to play once cached; inside it,
            // error 2005 is sent at once, yet waitForPlay is still set, so a load already in
            // flight will also play the ad when it caches.
            if (System.currentTimeMillis() - loadStart > 10 * 1000) {
                loadRewardAd(adData, listner, true);
            } else {
                listner.error("2005", adData);
                updateListener(true, listner, adData);
            }
        }
        // Sent on every call, whether the ad was shown, queued or refused.
        UnityNative.OnEvent(getVideoType() + "_LOAD_SHOW");
    }

    public void updateListener(boolean waitForPlay, XSAdSdk.OnAdShowListner listener, AdData adData) {
        this.waitForPlay = waitForPlay;
        this.listener = listener;
        this.adData = adData;
    }


    @Override
    public void showVideo(Activity activity, AdData adData, XSAdSdk.OnAdShowListner listner) {
        showRewardedVideo(adData, listner);
    }

    @Override
    public AdStatusInfo checkAdStatus() {
        // eCPM is read only when an ad is ready; otherwise 0 is reported alongside the loading
        // flag.
        GMRewardAd rewardAd = getReadyReward();
        boolean hasReward = false;
        double ecpm = 0;
        if (rewardAd != null) {
            hasReward = true;
            ecpm = checkECPM(rewardAd);
        }
        return new AdStatusInfo(hasReward, loading, ecpm);
    }

    @Override
    public void clearPlay() {
        updateListener(false, null, null);
    }

    @Override
    public void preLoad() {
        // Drops any pending show first, so this load neither plays for nor reports to an earlier
        // caller.
        clearPlay();
        loadRewardAd(null, null, false);
    }

    @Override
    public String getVideoType() {
        return "GMReward2";
    }

    /**
     * One per load request; all share the manager's loading flag, handler, stored listener and
     * pool.
     */
    private class AdLoadListener implements GMRewardedAdLoadCallback {

        private GMRewardAd rewardAd;

        public AdLoadListener(GMRewardAd rewardAd) {
            this.rewardAd = rewardAd;
            loading = true;
            // Removing every pending message cancels the previous load's timeout, so only the
            // latest 30-second timer can clear loading.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> {
                loading = false;
            }, 30000);
        }

        /**
         * 广告数据加载成功回调
         */
        @Override
        public void onRewardVideoAdLoad() {
            loading = false;
            handler.removeCallbacksAndMessages(null);
            // The successful ad is taken out of the failed list first so clearFailedAd does not
            // destroy it along with the failed ones.
            mFailedAds.remove(rewardAd);
            clearFailedAd();
            UnityNative.OnEvent(getVideoType() + "_LOAD_OVER");
        }

        /**
         * 广告加载失败回调
         *
         * @param adError 错误对象
         */
        @Override
        public void onRewardVideoLoadFail(AdError adError) {
            loading = false;
            handler.removeCallbacksAndMessages(null);
            // Resetting the start lets the next load or show request retry at once instead of
            // waiting out the 10 seconds.
            loadStart = 0;
            if (listener != null) {
                // Goes to whichever listener is stored now, which is null after preLoad, clearPlay
                // or a started show.
                listener.error("" + adError.code, adData);
            }
            mFailedAds.add(rewardAd);
        }

        /**
         * 广告缓存完成时触发，若有等待播放的请求则直接播放
         */
        @Override
        public void onRewardVideoCached() {
            loading = false;
            handler.removeCallbacksAndMessages(null);
            // loading is already false here, so the replayed show can pick this ad if it reports
            // ready.
            if (waitForPlay) {
                showRewardedVideo(adData, listener);
            }
            // Elapsed time is taken before loadStart is reset: a start at 1000 and caching at 4500
            // reports 3500.
            UnityNative.OnEvent("ADLOAD_REWARD_TIME:" + GMAdID.getReward2AdId() + ":" + (System.currentTimeMillis() - loadStart));
            loadStart = 0;
        }
    }

    //使用完了每一个广告不能重复使用，需要重置下一次信息
    private class AdPlayListener implements GMRewardedAdListener {
        private GMRewardAd rewardAd;
        private AdData adData;
        private XSAdSdk.OnAdShowListner listner;
        private volatile boolean hasClick;

        public AdPlayListener(AdData adData, XSAdSdk.OnAdShowListner listner, GMRewardAd rewardAd) {
            this.adData = adData;
            this.listner = listner;
            this.rewardAd = rewardAd;
        }

        /**
         * 激励视频广告曝光
         */
        @Override
        public void onRewardedAdShow() {
            // Reset at each exposure so the click event below is sent once per show.
            hasClick = false;
            if (rewardAd != null) {
                GMAdEcpmInfo gmAdEcpmInfo = rewardAd.getShowEcpm();
                if (gmAdEcpmInfo != null) {
                    AdVideoHelper.getInstance().onVideoPlay(gmAdEcpmInfo.getPreEcpm());
                    if (adData != null) {
                        // Example: pre-eCPM "850" gives 8.5, stored as the bidding value only when
                        // the bidding type is 1 or 2.
                        float value = Utils.getFloatValue(gmAdEcpmInfo.getPreEcpm()) / 100f;
                        if (gmAdEcpmInfo.getReqBiddingType() == 1 || gmAdEcpmInfo.getReqBiddingType() == 2 ) {
                            adData.setBidding("" + value);
                        }
                        adData.setAdSourceId("" + gmAdEcpmInfo.getAdNetworkRitId());
                    }

                }
            }
            if (adData != null) {
                adData.setFlag(MediationManger.getUserFlag());
            }
            if (listner != null) {
                listner.startPlay(adData);
            }
            // Clearing the start first keeps the throttle from blocking this replacement load,
            // which has no listener.
            loadStart = 0;
            loadRewardAd(null, null, false);
        }

        /**
         * 激励视频广告关闭
         */
        @Override
        public void onRewardedAdClosed() {
            // reward(true) is sent on every close; onRewardVerify and onVideoComplete do nothing.
            if (listner != null) {
                listner.reward(true, adData);
            }
            cleanRewardAd(rewardAd);
        }

        /**
         * 广告点击，只上报一次
         */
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

        /**
         * 激励视频广告播放完毕
         */
        @Override
        public void onVideoComplete() {

        }

        /**
         * 激励视频广告播放出错
         */
        @Override
        public void onVideoError() {
            if (listner != null) {
                listner.error("-1", adData);
            }
        }

        /**
         * 激励视频广告跳过
         */
        @Override
        public void onSkippedVideo() {

        }

        /**
         * 激励视频广告展示失败
         */
        @Override
        public void onRewardedAdShowFail(AdError error) {
            if (listner != null) {
                listner.error("" + error.code, adData);
            }
            // The failed ad is destroyed and a replacement load is attempted, still subject to the
            // 10-second throttle.
            cleanRewardAd(rewardAd);
            loadRewardAd(null, null, false);
        }

        /**
         * 广告获取视频奖励验证
         */
        @Override
        public void onRewardVerify(RewardItem rewardItem) {

        }
    }
}
