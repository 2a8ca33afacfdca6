package com.valrera.android.xsbusi.module;

/**
 * How much progress the next packet needs, for the packets numbered times[0] to times[1]:
 * type 1 a fixed rate, type 2 a random one from rate to rate2.
 */
public class CombineRule {
    public int[] times;
    public int type;
    public int rate;
    /**
     * rate2 is read only for type 2.
     */
    public int rate2;
}
