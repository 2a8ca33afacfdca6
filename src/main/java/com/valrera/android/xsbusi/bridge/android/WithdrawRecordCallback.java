package com.valrera.android.xsbusi.bridge.android;

import com.valrera.android.xsbusi.module.WithdrawRecordList;

/**
 * Gets the withdraw records, or a list whose code and msg tell why there are none.
 */
public interface WithdrawRecordCallback {
    /**
     * Read code and msg before the records.
     */
    void onWithdrawRecordResult(WithdrawRecordList withdrawRecordList);
}
