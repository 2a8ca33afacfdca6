/*
 * Holds one held-back callback's action and JSON payload until it is replayed.
 */
package com.valrera.android.xsbusi.bridge.cocos;

public class BridgeCallback {
    public String action;
    public String jsonData;
}
