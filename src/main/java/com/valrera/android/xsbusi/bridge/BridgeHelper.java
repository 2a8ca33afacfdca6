/*
 * Returns the Cocos JS bridge singleton as the CallbackApi for SDK callbacks.
 */
package com.valrera.android.xsbusi.bridge;

import com.valrera.android.xsbusi.bridge.cocos.CocosJsBridge;

public class BridgeHelper {

    public static CallbackApi getBridge() {
        return CocosJsBridge.getInstance();
    }
}
