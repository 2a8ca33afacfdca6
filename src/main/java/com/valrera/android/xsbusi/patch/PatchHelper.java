package com.valrera.android.xsbusi.patch;

import com.valrera.android.xsbusi.XSSdk;

/**
 * Receives the ad actions a patch may follow up on; each is logged as an event.
 */
public class PatchHelper {
    /**
     * Created with the class, so getInstance never returns null.
     */
    private static final PatchHelper instance = new PatchHelper();

    public static PatchHelper getInstance() {
        return instance;
    }

    public void onPatchAction(String action) {
        // The action is joined into the JSON text as it is, without escaping.
        XSSdk.onEvent("patch_action", "{\"action\":\"" + action + "\"}");
    }
}
