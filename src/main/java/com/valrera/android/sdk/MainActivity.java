/*
 * Brings up the game activity, then lays a full-screen container over it for a splash ad and
 * starts preloading the other ads. The activity registers itself with the bridge and stores itself
 * in AdVideoHelper.mainActivity, behind a weak reference. The video managers read that field when
 * they preload and when a load arrives for a waiting caller. The splash listener removes the
 * container on a load timeout, on no ad and on dismissal. Resume and pause go to the bridge after
 * the superclass has handled them.
 */
package com.valrera.android.sdk;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.splashad.api.ATSplashAdExtraInfo;
import com.anythink.splashad.api.ATSplashAdListener;
import com.valrera.android.sdk.mediation.AdVideoHelper;
import com.valrera.android.sdk.mediation.MediationManger;
import com.valrera.android.xsbusi.bridge.BridgeHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.lang.ref.WeakReference;

/**
 * The game's main activity: registers with the bridge and the ad helper, shows the splash over
 * the game and preloads the ads.
 */
public class MainActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BridgeHelper.getBridge().setMainGameActivity(this);
        // Held weakly so the static field does not keep a finished activity alive; get() gives
        // null once the activity has been collected.
        AdVideoHelper.mainActivity = new WeakReference<>(this);

        final FrameLayout splashContainer = new FrameLayout(this);
        // addContentView puts the container on top of the layout the superclass already set,
        // matching the parent in both directions so the splash covers the game.
        addContentView(splashContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        MediationManger.showSplashAd(this, splashContainer, new ATSplashAdListener() {
            @Override
            public void onAdLoaded(boolean isTimeout) {
            }

            @Override
            public void onAdLoadTimeout() {
                // Timeout and no-ad remove the container as dismissal does, so a splash that never
                // shows does not leave the game covered.
                closeSplash(splashContainer);
            }

            @Override
            public void onNoAdError(AdError adError) {
                closeSplash(splashContainer);
            }

            @Override
            public void onAdShow(ATAdInfo entity) {
            }

            @Override
            public void onAdClick(ATAdInfo entity) {
            }

            @Override
            public void onAdDismiss(ATAdInfo entity, ATSplashAdExtraInfo extra) {
                closeSplash(splashContainer);
            }
        });
        // Preloading starts right after the splash is requested, not after it closes.
        MediationManger.adPreLoad(this);
    }

    // The game shows again once the splash is gone, whether it was seen or never came.
    private void closeSplash(ViewGroup splashContainer) {
        // The parent check makes a second call do nothing, for instance a dismissal after the
        // container was already removed.
        if (splashContainer.getParent() != null) {
            ((ViewGroup) splashContainer.getParent()).removeView(splashContainer);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BridgeHelper.getBridge().onMainGameActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BridgeHelper.getBridge().onMainGameActivityPause();
    }
}
