package com.valrera.android.xsbusi.bridge;

import android.app.Activity;

/**
 * The way back to the game: the SDK hands its callbacks to the game's main activity through it.
 */
public interface CallbackApi {

    void setMainGameActivity(Activity activity);

    void onMainGameActivityResume();

    void onMainGameActivityPause();

    /**
     * action names the event, as "refresh_account"; jsonData carries its payload as JSON text.
     */
    void XSSdkCallback(String action, String jsonData);
}
