package com.valrera.android.xsbusi;

import android.content.Context;

/**
 * Holds the application context for the xsbusi side; set once by the application at start.
 */
public class XSBusi {
    /**
     * DataCenter and BaseService read this without a check, so it must be set before any service
     * is used.
     */
    public static Context context;
}
