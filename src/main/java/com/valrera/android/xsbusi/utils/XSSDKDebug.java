package com.valrera.android.xsbusi.utils;

import android.util.Log;

import com.valrera.android.xsbusi.XSSdk;

/**
 * Error reports, written to the Android log under the SDK's tag.
 */
public class XSSDKDebug {

    public static void onError(String error) {
        // Only logs; nothing is rethrown and the caller gets nothing back.
        Log.e(XSSdk.TAG, "error: " + error);
    }
}
