/*
 * Stand-in for the Cocos engine's script bridge; the engine is the host and is not rebuilt here.
 * evalString writes the script to the log, so a run shows what reached the game.
 */
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
    public static void evalString(String script) {
        Log.i("CocosJavascriptJavaBridge", script);
    }
}
