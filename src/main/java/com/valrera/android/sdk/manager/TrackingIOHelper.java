package com.valrera.android.sdk.manager;

import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.service.InitConfigService;

/**
 * Install attribution, as the init config reports it.
 */
public class TrackingIOHelper {

    public static boolean hasTKIOAttr() {
        // Reads the init config's attr flag on every call. Nothing is cached here.
        return ServiceManager.getService(InitConfigService.class).getData().attr;
    }
}
