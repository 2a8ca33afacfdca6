package com.valrera.android.xsbusi.module;

/**
 * The withdraw guide bubble given to the game; phase 0 means no bubble.
 */
public class GuideBean {
    public int phase;
    public String firstValue;
    public String secondValue;
}
