package com.valrera.android.xsbusi.module;

/**
 * For the draw chances numbered times[0] to times[1] (-1: no end), each needs startScore more.
 */
public class LuckyDrawRules {
    public int[] times;
    /**
     * E.g. times {1, 5} and startScore 100: chances 1 to 5 each need 100 more.
     */
    public int startScore;
}
