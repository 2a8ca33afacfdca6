// Stand-in for the TopOn ad SDK's entry point; the stand-in network (AdNetwork) needs no set-up.
package com.anythink.core.api;

import android.content.Context;

public class ATSDK {

    public static void init(Context context, String appId, String appKey) {
    }
}
