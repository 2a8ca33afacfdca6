package com.valrera.android.xsbusi.module;

/**
 * Reply announcing a red packet: its amount and the user's state.
 */
public class RedPacketValue extends BaseRespBean {

    public Data data;

    public static class Data {
        public String amount;
        public int antiTag;
        public boolean huanChongStatus;
        public int nextLevelTitleCount;
        public int level;
    }
}
