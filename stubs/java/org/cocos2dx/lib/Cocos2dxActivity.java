// Stand-in for the Cocos2d-x engine's activity. The engine renders the game on a GL surface;
// here the game is a plain coloured view, and runOnGLThread runs the task at once.
package org.cocos2dx.lib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView gameView = new TextView(this);
        gameView.setBackgroundColor(Color.rgb(27, 94, 32));
        gameView.setTextColor(Color.WHITE);
        gameView.setGravity(Gravity.CENTER);
        gameView.setText("Cocos 游戏画面");
        setContentView(gameView);
    }

    /**
     * Cocos2d-x queues this onto its GL thread instead.
     */
    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
