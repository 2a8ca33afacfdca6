package com.valrera.android.xsbusi.module;

/**
 * The red packet config: seconds a full video must play, and the achievement task rewards.
 */
public class RedPacketConfigV2 extends BaseRespBean {

    public Data data;

    public static class Data {
        public int playTime;
        public float[] achiveTaskReward;
    }
}
