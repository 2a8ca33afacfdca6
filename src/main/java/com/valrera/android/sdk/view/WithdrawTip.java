package com.valrera.android.sdk.view;

/**
 * One tip row of the withdraw screen; type is one of the WithdrawTipView.TYPE_ constants.
 */
public class WithdrawTip {
    public int type;
    // Expiry in server milliseconds, for the countdown types
    public long expiredTime;
    public int pbMax;
    // Amount of a withdraw voucher, or the progress of TYPE_LUCKDRAW
    public String value;
}
