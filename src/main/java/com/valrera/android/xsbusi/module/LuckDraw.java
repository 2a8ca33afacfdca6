package com.valrera.android.xsbusi.module;

/**
 * Reply to a draw: the reward won.
 */
public class LuckDraw extends BaseRespBean {
    public LuckDrawReward data;
}
