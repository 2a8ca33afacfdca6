package com.valrera.android.xsbusi.module;

/**
 * One withdraw record; date is "yyyy-MM-dd HH:mm:ss".
 */
public class WithdrawRecord {
    public int status;
    public String info;
    /**
     * A string; parse it with that pattern before comparing dates.
     */
    public String date;
    public String amount;
    public String msg;
}
