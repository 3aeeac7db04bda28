/*
 * The app's start. onCreate records the activity in AppGlobals, keeps the game view sized to the
 * visible window through ContentResizeHelper and starts the install referrer fetch. Answers to
 * permission requests and to started activities are handed on to LocationUtil.
 */
package com.lorsalin.rummy;

import android.content.Intent;
import android.os.Bundle;

import com.cocos.lib.CocosActivity;

public class AppActivity extends CocosActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.activity = this;
        ContentResizeHelper.attach(this).attachLayoutListener();
        ReferrerHelper.getInstance().startReferrerConnection(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LocationUtil.handleLocationSettingsResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LocationUtil.handlePermissionResult(requestCode, permissions, grantResults);
    }
}
