// Stand-in for WeChat sign-in, which needs the WeChat app: it grants an auth code, or refuses when
// told to, answering on the main thread as the real sign-in does.
package com.valrera.android.stubs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class WxSignIn {

    public interface AuthCallback {
        void onAuthCode(String code);

        void onRefused(String reason);
    }

    /**
     * Set to make the user refuse the sign-in.
     */
    public static volatile boolean refuse;

    public static void authorize(Context context, final AuthCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (refuse) {
                callback.onRefused("微信授权失败");
            } else {
                callback.onAuthCode(UUID.randomUUID().toString().replace("-", ""));
            }
        });
    }
}
