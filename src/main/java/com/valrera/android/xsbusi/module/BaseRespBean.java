package com.valrera.android.xsbusi.module;

/**
 * The envelope of every reply from the game's server; replies that carry data extend it with a
 * "data" field.
 */
public class BaseRespBean {
    /**
     * "0" is success; BaseService treats any other code as a server error.
     */
    public String code;
    public String msg;
    /**
     * Every reply's timeStamp is passed to TimeService.
     */
    public long timeStamp;
}
