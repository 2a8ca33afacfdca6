/*
 * Drives the ad facade XSAdSdk on Robolectric's main looper for both mediation values. It checks
 * the order of callback events and which ad unit ends up on screen. Each test loops over GROMORE
 * and TOPON and restarts the app with an init config whose mediation field picks one. It then
 * moves the virtual clock with idle so that loads, shows and watch time can pass. showAd records
 * every callback word into the shared calls list, which start clears, and the static
 * AdNetwork.noFill switch makes loads fail until tearDown resets it.
 */
package com.valrera.android.sdk.mediation;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.valrera.android.TestSupport;
import com.valrera.android.sdk.MainActivity;
import com.valrera.android.sdk.bean.AdData;
import com.valrera.android.sdk.mediation.msdk.GMAdID;
import com.valrera.android.sdk.mediation.topon.ATAdID;
import com.valrera.android.sdk.utils.ChannelTools;
import com.valrera.android.stubs.AdNetwork;
import com.valrera.android.xsbusi.XSAdSdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ads on both mediations, as the game asks for them after the app has started.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Values written into the init config's mediation field by start, and also used to choose
     * which id class (GMAdID or ATAdID) a test expects on screen.
     */
    private static final int GROMORE = 1;
    private static final int TOPON = 0;
    /**
     * Callback words in arrival order, shared by showAd's anonymous callback and the assertions,
     * so a test compares the whole sequence since the last start.
     */
    private final List<String> calls = new ArrayList<>();

    @After
    public void tearDown() {
        // noFill is a static field, so without this reset a test that sets it would make loads
        // fail in the tests that run after it.
        AdNetwork.noFill = false;
    }

    // The app started afresh with the sample init config on the given mediation.
    private Activity start(int mediation) throws Exception {
        TestSupport.startApp("base/init/config", TestSupport.initConfig("mediation", mediation));
        // Cleared after the restart, so events from the previous loop pass, including any
        // delivered during startApp, are not counted in this pass.
        calls.clear();
        // setup() takes the activity through create, start and resume, so it is on screen before
        // any ad is asked for.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle(int seconds) {
        // Runs every task posted or delayed on the main looper within the given span of virtual
        // time; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Each callback adds one word, so a reward video that starts and finishes leaves [play, over],
     * and an ad held by the cooldown leaves [cd].
     */
    private void showAd(String type, boolean cdIgnor) {
        AdData adData = new AdData();
        adData.setType(type);
        adData.setCdIgnor(cdIgnor);
        XSAdSdk.showAd(adData, new XSAdSdk.VideoRewardCallback() {
            @Override
            public void onAdPlay() {
                calls.add("play");
            }

            @Override
            public void onAdOver() {
                calls.add("over");
            }

            @Override
            public void onAdError() {
                calls.add("error");
            }

            @Override
            public void onAdCD() {
                calls.add("cd");
            }
        });
    }

    @Test
    public void rewardVideoPlaysThroughTheReadyManager() throws Exception {
        for (int mediation : new int[]{GROMORE, TOPON}) {
            Activity activity = start(mediation);
            // Two seconds before the show let the startup load finish, so one second after showAd
            // only 'play' has arrived and the reward unit is on screen. 'over' follows only after
            // watchSeconds more.
            idle(2);
            showAd("reward_video", false);
            idle(1);
            assertEquals(Arrays.asList("play"), calls);
            assertTrue(TestSupport.onScreen(activity, mediation == GROMORE ? GMAdID.getRewardAdId() : ATAdID.getRewardAdId()));
            idle(AdNetwork.watchSeconds);
            assertEquals(Arrays.asList("play", "over"), calls);
        }
    }

    @Test
    public void rewardVideoWithNothingReadyWaitsForTheLoad() throws Exception {
        for (int mediation : new int[]{GROMORE, TOPON}) {
            start(mediation);
            // Shown straight after start with no idle: nothing is loaded yet, so no callback has
            // fired, and 'play' arrives only once two seconds of idle let the load complete.
            showAd("reward_video", false);
            assertEquals(0, calls.size());
            idle(2);
            assertEquals(Arrays.asList("play"), calls);
            idle(AdNetwork.watchSeconds);
            assertEquals(Arrays.asList("play", "over"), calls);
        }
    }

    @Test
    public void rewardVideoLoadFailureIsAnError() throws Exception {
        // Set before the loop so that loads fail on both mediations; tearDown clears it
        // afterwards.
        AdNetwork.noFill = true;
        for (int mediation : new int[]{GROMORE, TOPON}) {
            start(mediation);
            idle(2);
            showAd("reward_video", false);
            idle(2);
            // A failed load gives exactly one 'error' and no 'play'.
            assertEquals(Arrays.asList("error"), calls);
        }
    }

    @Test
    public void fullVideoIgnoresTheCooldownThatHoldsOtherAds() throws Exception {
        for (int mediation : new int[]{GROMORE, TOPON}) {
            Activity activity = start(mediation);
            idle(2);
            // cdIgnor is true for the full video. After it plays and ends, a reward video shown
            // without the flag gets 'cd', while a second full video with the flag still plays, so
            // calls reads play, over, cd, play.
            showAd("full_video", true);
            idle(1);
            assertTrue(TestSupport.onScreen(activity, mediation == GROMORE ? GMAdID.getFullAdId() : ATAdID.getAdID(ATAdID.FULL_VIDEO)));
            idle(AdNetwork.watchSeconds);
            showAd("reward_video", false);
            showAd("full_video", true);
            idle(1);
            assertEquals(Arrays.asList("play", "over", "cd", "play"), calls);
        }
    }

    @Test
    public void interstitialShowsAtTheGamesPosition() throws Exception {
        for (int mediation : new int[]{GROMORE, TOPON}) {
            Activity activity = start(mediation);
            String unitId = mediation == GROMORE ? GMAdID.getInterAdId() : ATAdID.getInterAdId();
            // Shown right after start with no preload idle, passing the game's position string as
            // is and a null callback.
            XSAdSdk.showInterVideo("answer_insertion_1001_3", null);
            idle(2);
            assertTrue(TestSupport.onScreen(activity, unitId));
            idle(AdNetwork.watchSeconds);
            // Once watchSeconds have passed, the interstitial unit is no longer on screen.
            assertFalse(TestSupport.onScreen(activity, unitId));
        }

        // A channel's reward placement does not stand in for its interstitial.
        ATAdID.hashMapReward.put(ChannelTools.getChannel(), ATAdID.getReward2AdId());
        try {
            assertEquals(ATAdID.getInterAdId(), ATAdID.getAdID(ATAdID.INTERSTITIAL));
        } finally {
            // Cleared in finally, so the static map entry does not reach other tests even when the
            // assertion fails.
            ATAdID.hashMapReward.clear();
        }
    }

    @Test
    public void splashShowsThenGivesWayToTheGame() throws Exception {
        for (int mediation : new int[]{GROMORE, TOPON}) {
            Activity activity = start(mediation);
            ViewGroup content = activity.findViewById(android.R.id.content);
            idle(2);
            // The splash unit id from the init config is on screen two seconds after start.
            assertTrue(TestSupport.onScreen(activity, mediation == GROMORE ? "YOUR_GM_SPLASH_AD_UNIT_ID" : "YOUR_TOPON_SPLASH_PLACEMENT_ID"));
            idle(AdNetwork.SPLASH_SECONDS);
            // After SPLASH_SECONDS only one child is left under content, so the splash view has
            // been taken away.
            assertEquals(1, content.getChildCount());

            // Second pass with no fill: a restart whose splash load fails also leaves one child
            // under content. noFill is turned off again before the next mediation's pass.
            AdNetwork.noFill = true;
            content = start(mediation).findViewById(android.R.id.content);
            idle(2);
            assertEquals(1, content.getChildCount());
            AdNetwork.noFill = false;
        }
    }
}
