package com.valrera.android.xsbusi.module;

import java.util.List;

/**
 * Reply holding the lucky-draw wheel's rewards.
 */
public class LuckDrawConfig extends BaseRespBean {

    public Data data;

    public static class Data {
        public List<LuckDrawReward> rewards;
    }
}
