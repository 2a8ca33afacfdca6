/*
 * Reads the manifest's CHANNEL meta-data once and caches it. A missing bundle, key or package
 * gives an empty string, which is cached too.
 */
package com.valrera.android.sdk.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.valrera.android.xsbusi.XSBusi;

/**
 * The channel the app was built for, from the CHANNEL meta-data of its manifest.
 */
public class ChannelTools {
    private static String channel;

    public static String getChannel() {
        if (channel == null) {
            try {
                // Needs XSBusi.context, which the application sets in its onCreate.
                ApplicationInfo info = XSBusi.context.getPackageManager().getApplicationInfo(XSBusi.context.getPackageName(), PackageManager.GET_META_DATA);
                channel = info.metaData == null ? "" : info.metaData.getString("CHANNEL", "");
            } catch (PackageManager.NameNotFoundException e) {
                channel = "";
            }
        }
        return channel;
    }
}
