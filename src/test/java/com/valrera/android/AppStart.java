package com.valrera.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.valrera.android.sdk.MainActivity;
import com.valrera.android.xsbusi.XSBusiSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: the app in Robolectric, its host, against the game server stand-in. It
 * opens the withdraw page as the game's withdraw button does and writes the front screen to
 * target/front-screen.png. The bridge callbacks the game receives are printed as they arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Resets the test server and app state, then runs the application's start.
        TestSupport.startApp();
        // The host activity runs first, as in the game before its withdraw button is tapped.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.settle();

        XSBusiSdk.openWithdraw();
        // openWithdraw only starts an intent; Robolectric records it, and the page is built from
        // it here.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        TestSupport.settle();

        for (String[] request : TestSupport.server().getRequests()) {
            // Each request is its action and its body.
            System.out.println("server got " + request[0] + " " + request[1]);
        }
        View screen = page.getWindow().getDecorView();
        // A fixed 720x1280 layout keeps the image independent of Robolectric's default screen.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // target may not exist yet; mkdirs does nothing if it does.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/front-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("front screen: " + page.getClass().getSimpleName() + ", written to target/front-screen.png");
    }
}
