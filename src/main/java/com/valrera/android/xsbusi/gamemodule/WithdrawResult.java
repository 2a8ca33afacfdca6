package com.valrera.android.xsbusi.gamemodule;

/**
 * The outcome of a withdraw: code "0" is success; refresh asks for the withdraw config again.
 */
public class WithdrawResult {
    public String code;
    public String msg;
    public boolean refresh;

    public WithdrawResult(int code, String msg, boolean refresh) {
        // Stored as a string, e.g. 0 gives "0".
        this.code = "" + code;
        this.msg = msg;
        this.refresh = refresh;
    }
}
