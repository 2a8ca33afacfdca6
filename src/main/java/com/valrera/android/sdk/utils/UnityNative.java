package com.valrera.android.sdk.utils;

import android.provider.Settings;
import android.text.TextUtils;

import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.XSSdk;
import com.valrera.android.xsbusi.database.DataCenter;
import com.valrera.android.xsbusi.service.GameDataService;

import java.util.UUID;

/**
 * The device and user facts the game asks for, and its event log.
 */
public class UnityNative {
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_AD_MEET = "ad_meet";

    /**
     * One id for the device: its ANDROID_ID, or a random one kept for the install when it has
     * none.
     */
    public static String getTdid() {
        // The stored id is checked first, so once saved it never changes for the install.
        String id = DataCenter.getString(KEY_DEVICE_ID, null);
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(XSBusi.context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(id)) {
                // A random UUID's 36 characters become 32 hex digits once the dashes are removed.
                id = UUID.randomUUID().toString().replace("-", "");
            }
            DataCenter.putString(KEY_DEVICE_ID, id);
        }
        return id;
    }

    public static String getPhoneID() {
        return getTdid();
    }

    public static void OnEvent(String event) {
        // The event is logged with "" as its data.
        XSSdk.onEvent(event, "");
    }

    public static void OnEvent(String event, String json) {
        XSSdk.onEvent(event, json);
    }

    public static String getUserWxName() {
        return ServiceManager.getService(GameDataService.class).getUserName();
    }

    public static boolean hasRegister() {
        return ServiceManager.getService(GameDataService.class).isWxBound();
    }

    /**
     * Whether an interstitial is owed from an earlier doubled claim.
     */
    public static boolean getAdMeet() {
        // False until setAdMeet has stored a value.
        return DataCenter.getBoolean(KEY_AD_MEET, false);
    }

    public static void setAdMeet(boolean adMeet) {
        DataCenter.putBoolean(KEY_AD_MEET, adMeet);
    }
}
