package com.valrera.android.xsbusi.bridge.android;

import com.valrera.android.xsbusi.module.WithdrawConfigV6Bean;

/**
 * Gets the pumpkin withdraw config, or null when it could not be fetched.
 */
public interface WithdrawNewConfigCallback {
    /**
     * Check for null before reading the config.
     */
    void onWithdrawConfigGet(WithdrawConfigV6Bean withdrawConfigBean);
}
