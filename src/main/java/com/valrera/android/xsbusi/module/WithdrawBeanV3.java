package com.valrera.android.xsbusi.module;

/**
 * Reply to a withdraw request; data.balance is the account balance after it.
 */
public class WithdrawBeanV3 extends BaseRespBean {

    public Data data;

    public static class Data {
        public String balance;
    }
}
