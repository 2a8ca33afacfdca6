package com.valrera.android.xsbusi.service;

/**
 * Server time: the local clock plus the offset taken from the last reply's timeStamp.
 */
public class TimeService {
    /**
     * Zero until a server time arrives, so until then the local clock is used as is.
     */
    private volatile long offset;

    public long getCurrentTime() {
        return System.currentTimeMillis() + offset;
    }

    void onServerTime(long serverTime) {
        // A zero or negative time keeps the previous offset.
        if (serverTime > 0) {
            offset = serverTime - System.currentTimeMillis();
        }
    }
}
