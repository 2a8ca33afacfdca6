package com.valrera.android.sdk.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;

/**
 * Toasts that can be asked for from any thread.
 */
public class SafeToast {

    /**
     * Shows at once on the main thread; from any other thread the toast is posted to it.
     */
    public static void show(Context context, String msg, int duration) {
        // Matching loopers means the caller is on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, duration).show());
        }
    }

    /**
     * On Android 7.1 a toast whose window token has already gone (its activity paused or closed
     * while it waited) throws BadTokenException from the toast's own handler and kills the app;
     * from 8.0 the system catches it. On 7.1 the handler is wrapped so that exception is dropped.
     */
    public static void hook(Toast toast) {
        // Only API 25 (Android 7.1) is wrapped. Every other level returns at once.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
            return;
        }
        try {
            // mTN and mHandler are private platform fields, reached by reflection. If either is
            // missing, the failure lands in the catch below.
            Field tnField = Toast.class.getDeclaredField("mTN");
            tnField.setAccessible(true);
            Object tn = tnField.get(toast);
            Field handlerField = tn.getClass().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
            handlerField.set(tn, new SafeHandler((Handler) handlerField.get(tn)));
        } catch (Exception ignored) {
            // Not this platform's layout: the toast is shown unguarded
        }
    }

    private static class SafeHandler extends Handler {
        private final Handler impl;

        SafeHandler(Handler impl) {
            // The wrapper uses the wrapped handler's looper, so messages run on the same thread as
            // before.
            super(impl.getLooper());
            this.impl = impl;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // Only BadTokenException is dropped. Any other exception still propagates.
                impl.handleMessage(msg);
            } catch (WindowManager.BadTokenException ignored) {
                // The toast's window is gone; there is nothing left to show it on
            }
        }
    }
}
