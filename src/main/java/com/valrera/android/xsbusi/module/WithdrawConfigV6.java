package com.valrera.android.xsbusi.module;

/**
 * Reply holding the pumpkin withdraw config.
 */
public class WithdrawConfigV6 extends BaseRespBean {
    public WithdrawConfigV6Bean data;
}
