package com.valrera.android.xsbusi.service;

/**
 * Answer to one request to the game's server; R is the type the reply is parsed into. All three
 * methods run on the main thread.
 */
public abstract class RequestHandler<R> {

    /**
     * Called for a reply whose code is "0"; data is that reply parsed into R.
     */
    public abstract void onPostRequestSuccess(String action, R data, String msg);

    /**
     * The server could not be reached or its reply could not be read; code is the HTTP status, or
     * -1 when there was none.
     */
    public abstract void onPostRequestFail(String action, int code, String msg);

    /**
     * The server answered with a code other than "0".
     */
    public abstract void onPostRequestServerError(String action, String code, String msg);
}
