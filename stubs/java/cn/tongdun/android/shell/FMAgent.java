/*
 * Stand-in for the Tongdun device-risk SDK (cn.tongdun.android.shell.FMAgent), which is not
 * served here. Like the SDK as the code uses it, onEvent gives no black box ("") until init has
 * run; after that it gives a token made from the device: a SHA-256 of the environment, the
 * ANDROID_ID and the Build fields.
 */
package cn.tongdun.android.shell;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FMAgent {
    public static final String ENV_PRODUCTION = "production";

    private static volatile String blackBox = "";

    private FMAgent() {
    }

    public static void init(Context context, String env) {
        String device = env + "|" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + "|" + Build.MANUFACTURER + "|" + Build.BRAND + "|" + Build.MODEL + "|" + Build.FINGERPRINT;
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(device.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            blackBox = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String onEvent(Context context) {
        return blackBox;
    }
}
