package com.valrera.android.xsbusi.module;

/**
 * Reply holding the cash withdraw config.
 */
public class WithdrawConfigV3 extends BaseRespBean {
    public WithdrawConfigBean data;
}
