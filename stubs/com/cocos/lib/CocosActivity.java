/*
 * Stand-in for the Cocos engine's activity; the engine is the host and is not rebuilt here.
 * onCreate sets a plain FrameLayout as the content view, standing for the game's surface.
 */
package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class CocosActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
