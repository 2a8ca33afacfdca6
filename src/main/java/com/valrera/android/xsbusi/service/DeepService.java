package com.valrera.android.xsbusi.service;

import com.valrera.android.xsbusi.XSSdk;

/**
 * Deep-conversion reports: tells the event log each key level the user reaches.
 */
public class DeepService {

    /**
     * The level goes into the payload as a bare JSON number, e.g. level 7 gives {"level":7}.
     */
    public void onKeyLevel(int level) {
        XSSdk.onEvent("key_level", "{\"level\":" + level + "}");
    }
}
