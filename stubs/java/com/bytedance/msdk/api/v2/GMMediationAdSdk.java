// Stand-in for the GroMore ad SDK's entry point. The stand-in network needs no set-up, and no
// GroMore backend sends it user segments, so its extra info is empty.
package com.bytedance.msdk.api.v2;

import android.content.Context;

import java.util.Collections;
import java.util.Map;

public class GMMediationAdSdk {

    public static void initialize(Context context, GMAdConfig config) {
    }

    public static Map<String, Object> getGMSDKExtraInfo() {
        return Collections.emptyMap();
    }
}
