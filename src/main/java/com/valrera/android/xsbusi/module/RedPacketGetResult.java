package com.valrera.android.xsbusi.module;

/**
 * Reply to a red packet claim: the amount paid and the balance after it.
 */
public class RedPacketGetResult extends BaseRespBean {

    public Data data;

    public static class Data {
        public String amount;
        public String balance;
    }
}
