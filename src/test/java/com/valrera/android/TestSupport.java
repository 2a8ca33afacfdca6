/*
 * Test scaffolding that runs the app under Robolectric against a local GameServer built from
 * stubs/responses.json. startApp drains what an earlier start left running, clears prefs for a new
 * Application, resets the server and its per-test replies, and wipes SDK static state by
 * reflection before calling onCreate. settle polls the request executor and the main looper until
 * both are quiet, and waitFor polls any condition; both fail the test after 15 seconds.
 */
package com.valrera.android;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.valrera.android.sdk.R;
import com.valrera.android.sdk.mediation.MediationManger;
import com.valrera.android.sdk.mediation.msdk.GMADFullManager;
import com.valrera.android.sdk.mediation.msdk.GMADRewardManager;
import com.valrera.android.sdk.mediation.msdk.GMADRewardManager2;
import com.valrera.android.sdk.mediation.topon.ATADFullManager;
import com.valrera.android.sdk.mediation.topon.ATADRewardManager;
import com.valrera.android.sdk.mediation.topon.ATADRewardManager2;
import com.valrera.android.stubs.GameServer;
import com.valrera.android.stubs.WxSignIn;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSAdSdk;
import com.valrera.android.xsbusi.bridge.cocos.CocosJsBridge;
import com.valrera.android.xsbusi.service.BaseService;
import com.valrera.android.xsbusi.service.WithdrawServiceV5;
import com.valrera.android.xsbusi.service.WithdrawServiceV6;
import com.valrera.android.xsbusi.utils.Utils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app against the game server stand-in and waits for its work to settle.
 */
public class TestSupport {
    /**
     * One server for the whole JVM, made on first use; each startApp resets it rather than
     * starting a new one.
     */
    private static GameServer server;
    private static Application lastApp;

    public static synchronized GameServer server() {
        if (server == null) {
            // The port is taken from the app's own server URL resource, so the app's requests
            // reach this server unchanged.
            int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.xs_server_url)).getPort();
            server = new GameServer(port, new File("stubs/responses.json"));
            try {
                server.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /**
     * Starts the app afresh: replies as the responses file gives them, except the given
     * action/reply pairs, then the application's start, until its requests are answered.
     */
    public static Application startApp(String... replies) {
        // What the last start left going (Robolectric's own start, which may have found no server
        // yet, retrying; an ad on screen) runs out first.
        server();
        // Three rounds of 20 seconds of looper time let retry timers and delayed posts from the
        // earlier start fire, and settle lets their requests finish, all before any state is
        // cleared.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            settle();
        }
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric makes a new Application per test, so a new instance means a new test; a
        // second startApp within one test keeps the prefs the first one saved.
        if (app != lastApp) {
            // A new test: what the last test's services saved while Robolectric started this app goes.
            app.getSharedPreferences("xsbusi_data", 0).edit().clear().commit();
            lastApp = app;
        }
        server.reset();
        // replies are action and reply pairs; an odd count throws on the last action.
        for (int i = 0; i < replies.length; i += 2) {
            server.respond(replies[i], replies[i + 1]);
        }
        try {
            ((Map<?, ?>) field(ServiceManager.class, "services").get(null)).clear();
            field(MediationManger.class, "MEDIA_SUPPORT").set(null, -1);
            field(CocosJsBridge.class, "callbackApi").set(null, null);
            field(Utils.class, "lastClickTime").set(null, -500L);
            field(XSAdSdk.class, "lastAdTime").set(null, 0L);
            for (Class<?> manager : Arrays.asList(GMADRewardManager.class, GMADRewardManager2.class, GMADFullManager.class,
                    ATADRewardManager.class, ATADRewardManager2.class, ATADFullManager.class)) {
                field(manager, "adManager").set(null, null);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        WithdrawServiceV5.isExpired = true;
        WithdrawServiceV6.isExpired = true;
        WxSignIn.refuse = false;
        // The Application already exists, so onCreate is called by hand to run the SDK's start
        // again.
        app.onCreate();
        settle();
        return app;
    }

    /**
     * Runs the main looper until no request is in flight and nothing is due on it.
     */
    public static void settle() {
        ThreadPoolExecutor executor;
        try {
            executor = (ThreadPoolExecutor) field(BaseService.class, "requestExecutor").get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        int quiet = 0;
        long end = System.currentTimeMillis() + 15000;
        // Three quiet checks in a row, 10 ms apart, are required because a request that has just
        // left the executor may not have posted its main-thread callback yet.
        while (quiet < 3) {
            if (System.currentTimeMillis() > end) {
                fail("the app did not settle");
            }
            if (executor.getActiveCount() == 0 && looper.isIdle()) {
                quiet++;
            } else {
                quiet = 0;
                looper.idle();
            }
            sleep();
        }
    }

    /**
     * The sample init config with the given fields changed, as a reply.
     */
    public static String initConfig(Object... fields) {
        JSONObject reply;
        try {
            reply = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/responses.json")), StandardCharsets.UTF_8))
                    .getJSONObject("base/init/config");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (int i = 0; i < fields.length; i += 2) {
            // fields are name and value pairs put into data, replacing the file's values; the
            // whole reply, code and msg included, is returned.
            reply.getJSONObject("data").put((String) fields[i], fields[i + 1]);
        }
        return reply.toJSONString();
    }

    /**
     * Whether an ad of the stand-in networks, which is labelled with its unit id, is on screen.
     */
    public static boolean onScreen(Activity activity, String unitId) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose content description contains the unit id.
        activity.getWindow().getDecorView().findViewsWithText(found, unitId, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return !found.isEmpty();
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            // Due main-looper work runs each round, so callbacks posted by background requests can
            // make the condition true.
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Field field(Class<?> clazz, String name) throws NoSuchFieldException {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
