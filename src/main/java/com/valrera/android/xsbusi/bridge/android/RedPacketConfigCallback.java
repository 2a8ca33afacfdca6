package com.valrera.android.xsbusi.bridge.android;

import com.valrera.android.xsbusi.module.RedPacketConfigResult;

/**
 * Gets a red packet offered by the server, or why there is none.
 */
public interface RedPacketConfigCallback {
    /**
     * Check result.code before reading result.config.
     */
    void onRedPacketConfigGet(RedPacketConfigResult result);
}
