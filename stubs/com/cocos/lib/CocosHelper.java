/*
 * Stand-in for the Cocos engine's helper; the engine is the host and is not rebuilt here.
 * There is no game thread, so runOnGameThread runs the runnable at once.
 */
package com.cocos.lib;

public class CocosHelper {
    public static void runOnGameThread(Runnable runnable) {
        runnable.run();
    }
}
