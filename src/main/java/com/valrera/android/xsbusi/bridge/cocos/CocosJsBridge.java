/*
 * Delivers SDK callbacks into the Cocos JavaScript runtime through reflection. XSSdkCallback posts
 * to the main thread, checks the pause flag, then uses runOnGLThread to run evalString with
 * window.XSSdkCallback(action, jsonData). While the game activity is paused, callbacks are queued
 * and replayed in arrival order on resume. An optional callback(String, String) method on the
 * activity, if present, is also invoked directly. The game activity is held weakly and must be set
 * before anything can be delivered.
 */
package com.valrera.android.xsbusi.bridge.cocos;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.bridge.CallbackApi;
import com.valrera.android.xsbusi.utils.XSSDKDebug;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.LinkedList;

public class CocosJsBridge implements CallbackApi {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static CocosJsBridge callbackApi;
    /**
     * Weak, so the bridge does not keep the activity alive; once it is collected, callbacks are
     * reported as errors and dropped.
     */
    private static WeakReference<Activity> mainGameActivity;
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * While true, main-thread posts queue callbacks instead of delivering them.
     */
    private volatile boolean GAME_ACTIVITY_PAUSED = false;
    /**
     * FIFO of callbacks held back during a pause.
     */
    private LinkedList<BridgeCallback> callbackList = new LinkedList<>();
    Method evalString;
    private Method runOnGLThread;
    private Method testCallback;

    /**
     * A failed lookup is logged and reported, leaving the Method fields null; later invocations
     * then throw inside their own try blocks and are reported per call.
     */
    private CocosJsBridge() {
        try {
            Class<?> clazz = Class.forName("org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge", false, XSBusi.context.getClassLoader());
            evalString = clazz.getDeclaredMethod("evalString", String.class);
            evalString.setAccessible(true);
            
            Class<?> clazz2 = Class.forName("org.cocos2dx.lib.Cocos2dxActivity", false, XSBusi.context.getClassLoader());
            runOnGLThread = clazz2.getDeclaredMethod("runOnGLThread", Runnable.class);
            runOnGLThread.setAccessible(true);
        } catch (Exception e) {
            XSSDKDebug.onError("ERROR_CocosJsBridge_Init");
            Log.w("foox", "CocosJsBridge init error", e);
        }

        // Looked up separately so that a missing optional method leaves the two required lookups
        // intact.
        try {
            Class<?> clazz2 = Class.forName("org.cocos2dx.lib.Cocos2dxActivity", false, XSBusi.context.getClassLoader());
            testCallback = clazz2.getDeclaredMethod("callback", String.class, String.class);
            testCallback.setAccessible(true);
        } catch (Exception e) {

        }
    }

    public static CocosJsBridge getInstance() {
        if (callbackApi == null) {
            callbackApi = new CocosJsBridge();
        }
        return callbackApi;
    }

    @Override
    public void setMainGameActivity(Activity activity) {
        mainGameActivity = new WeakReference<>(activity);
        // Setting a new activity discards callbacks queued for the previous one.
        callbackList.clear();
    }

    @Override
    public void onMainGameActivityResume() {
        GAME_ACTIVITY_PAUSED = false;
        if (callbackList != null && !callbackList.isEmpty()) {
            while (callbackList.size() > 0) {
                BridgeCallback bridgeCallback = callbackList.removeFirst();
                // Each replayed entry goes back through XSSdkCallback, so it is posted again and
                // is queued again if a pause happens before it runs.
                XSSdkCallback(bridgeCallback.action, bridgeCallback.jsonData);
            }
        }
    }

    @Override
    public void onMainGameActivityPause() {
        GAME_ACTIVITY_PAUSED = true;
    }

    // Escapes a value for use inside a single-quoted JS string literal
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so those added for quotes and newlines are not doubled
        // again, e.g. it's becomes it\'s; a null value stays null and is formatted as "null".
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public void XSSdkCallback(final String action, final String jsonData) {
        if (mainGameActivity != null && mainGameActivity.get() != null) {
            //wrap with runonui
            handler.post(() -> {
                // The pause check happens when the post runs on the main thread, not when
                // XSSdkCallback is called.
                if (GAME_ACTIVITY_PAUSED) {
                    BridgeCallback bridgeCallback = new BridgeCallback();
                    bridgeCallback.action = action;
                    bridgeCallback.jsonData = jsonData;
                    callbackList.add(bridgeCallback);
                    return;
                }

                try {
                    // Each hop reports its own error tag: the GL-thread hand-off here and the
                    // evaluation inside it.
                    runOnGLThread.invoke(mainGameActivity.get(), new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Both arguments sit inside single quotes, so the JS side receives
                                // them as strings.
                                evalString.invoke(null, String.format("window.XSSdkCallback('%s','%s')", escapeJs(action), escapeJs(jsonData)));
                            } catch (Exception e) {
                                XSSDKDebug.onError("ERROR_CocosJsBridge_XSSdkCallback_2");
                            }
                        }
                    });
                } catch (Exception e) {
                    XSSDKDebug.onError("ERROR_CocosJsBridge_XSSdkCallback_3");
                }
            });

            try {
                // Runs right away on the calling thread, regardless of pause state or of the
                // posted delivery; any failure, including a missing method, is ignored.
                testCallback.invoke(mainGameActivity.get(), action, jsonData);
            } catch (Exception e) {

            }

        } else {
            // With no live game activity, the callback is dropped rather than queued.
            XSSDKDebug.onError("ERROR_CocosJsBridge_XSSdkCallback_1");
        }
    }
}
