package com.valrera.android.sdk.utils;

import com.valrera.android.stubs.WxSignIn;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.service.GameDataService;

/**
 * WeChat binding: the user signs in with WeChat, and the auth code it grants is bound to the
 * account on the game's server.
 */
public class WxHandler {

    public interface WXLoginResultCallback {
        void onWxBindSuccess();

        void onWxBindError(String msg);
    }

    public static void bind(final WXLoginResultCallback callback) {
        // Uses the application context that ValreRaApplication sets.
        WxSignIn.authorize(XSBusi.context, new WxSignIn.AuthCallback() {
            @Override
            public void onAuthCode(String code) {
                // GameDataService binds the code and reports back through the same callback.
                ServiceManager.getService(GameDataService.class).wxBind(code, callback);
            }

            @Override
            public void onRefused(String reason) {
                // A refusal ends the bind with the given reason. The callback is called without a
                // null check, so it must not be null.
                callback.onWxBindError(reason);
            }
        });
    }
}
