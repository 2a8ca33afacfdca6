package com.valrera.android.xsbusi.module;

/**
 * A forced extra-reward rule for the packets numbered times[0] to times[1] (-1: open); rate
 * holds the gaps between forced packets, used in turn.
 */
public class AdRule {
    public int[] times;
    /**
     * E.g. rate {3, 5}: a gap of 3 packets, then a gap of 5.
     */
    public int[] rate;
}
