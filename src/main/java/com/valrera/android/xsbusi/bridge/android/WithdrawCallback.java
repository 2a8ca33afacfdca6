package com.valrera.android.xsbusi.bridge.android;

import com.valrera.android.xsbusi.gamemodule.WithdrawResult;

/**
 * Hears how a withdraw ended.
 */
public interface WithdrawCallback {
    /**
     * Compare code as a string: success is "0", not 0.
     */
    void onWithdrawResult(WithdrawResult result);
}
