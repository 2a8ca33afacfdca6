// Stand-in for the Cocos2d-x JavaScript bridge: instead of running the JS in the game's engine,
// it prints it, as the game would receive it.
package org.cocos2dx.lib;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String js) {
        System.out.println(js);
    }
}
