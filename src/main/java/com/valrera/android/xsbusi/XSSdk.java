/*
 * Static helpers for the game: logging events, and reading the current time and the user's profile
 * from their shared services.
 */
package com.valrera.android.xsbusi;

import android.util.Log;

import com.valrera.android.xsbusi.service.GameDataService;
import com.valrera.android.xsbusi.service.TimeService;

public class XSSdk {
    public static final String TAG = "XSSDK";

    /**
     * Events go to the Android log under the SDK's tag.
     */
    public static void onEvent(String event, String json) {
        // Only logged, with json appended as given, e.g. onEvent("x", "{}") logs "event x {}".
        Log.i(TAG, "event " + event + " " + json);
    }

    public static long getCurrentTime() {
        return ServiceManager.getService(TimeService.class).getCurrentTime();
    }

    public static String getUserIcon() {
        return ServiceManager.getService(GameDataService.class).getUserIcon();
    }

    public static String getUserName() {
        return ServiceManager.getService(GameDataService.class).getUserName();
    }
}
