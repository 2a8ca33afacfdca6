// Stand-in for the ad networks behind the GroMore and TopOn stand-ins, and for the person who
// watches their ads. A load is answered a moment later on the main looper: with a fill, or with
// no fill while noFill is set. A shown ad covers its container until the viewer closes it.
package com.valrera.android.stubs;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

public final class AdNetwork {
    /**
     * The switch for the error paths: while set, every load answers with no fill.
     */
    public static boolean noFill = false;
    /**
     * How long the viewer keeps a video or an interstitial on screen before closing it.
     */
    public static int watchSeconds = 30;
    public static final int SPLASH_SECONDS = 5;
    public static final int NO_FILL = 204;
    private static final long LOAD_MILLIS = 1000;

    private AdNetwork() {
    }

    public static void load(Runnable filled, Runnable empty) {
        new Handler(Looper.getMainLooper()).postDelayed(noFill ? empty : filled, LOAD_MILLIS);
    }

    public static void show(Activity activity, String unitId, Runnable shown, Runnable closed) {
        show((ViewGroup) activity.findViewById(android.R.id.content), unitId, watchSeconds, shown, closed);
    }

    /**
     * Puts the ad, named by its unit id, over the container; after the given seconds takes it off.
     */
    public static void show(ViewGroup container, String unitId, int seconds, Runnable shown, Runnable closed) {
        View ad = new View(container.getContext());
        ad.setBackgroundColor(Color.BLACK);
        ad.setContentDescription(unitId);
        container.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(shown);
        handler.postDelayed(() -> {
            container.removeView(ad);
            closed.run();
        }, seconds * 1000L);
    }
}
