package com.valrera.android.xsbusi.module;

/**
 * One withdraw amount and its conditions. Type 1 items have a use count (residue); daysUp 1
 * means that count is daily.
 */
public class WithdrawItemV3 {
    public int id;
    public String balance;
    public String tipBar1;
    /**
     * Read as a use count only for type 1 items.
     */
    public int residue;
    public int daysUp;
    public int type;
    public int daysLogin;
    public int totalDdays;
    public int totalLevel;
}
