package com.valrera.android.xsbusi.bridge.android;

import com.valrera.android.xsbusi.module.WithdrawConfigBean;

/**
 * Gets the cash withdraw config, or null when it could not be fetched.
 */
public interface WithdrawConfigCallback {
    /**
     * Check for null before reading the config.
     */
    void onWithdrawConfigGet(WithdrawConfigBean withdrawConfigBean);
}
