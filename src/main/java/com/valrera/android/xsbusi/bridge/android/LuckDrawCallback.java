package com.valrera.android.xsbusi.bridge.android;

import com.valrera.android.xsbusi.gamemodule.LuckDrawResult;

/**
 * Hears how a draw ended.
 */
public interface LuckDrawCallback {
    /**
     * The result's code says whether a reward was won.
     */
    void onLuckDrawComplete(LuckDrawResult result);
}
