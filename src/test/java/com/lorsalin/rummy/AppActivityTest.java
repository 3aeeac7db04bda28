/*
 * Runs AppActivity under Robolectric and checks what its start sets up: the activity and referrer
 * kept in AppGlobals, the route from permission answers into LocationUtil, and the game view's
 * height following the visible window. Scripts sent to the game are read back from the log tag the
 * bridge writes under, so each check on the game compares exact script text. The referrer helper
 * is reset before each test, so a stored referrer or helper from one test can't carry into the
 * next.
 */
package com.lorsalin.rummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /** The scripts that reached the game through the engine's bridge. */
    static List<String> scripts() {
        // Collects every script logged under the bridge's tag so far in this test, in the order it
        // was sent.
        return ShadowLog.getLogsForTag("CocosJavascriptJavaBridge").stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    @Before
    public void resetReferrer() throws Exception {
        ReferrerHelperTest.reset();
    }

    @Test
    public void startSetsTheAppGoing() {
        AppActivity activity = Robolectric.setupActivity(AppActivity.class);
        // Idling the main looper lets work posted during start, such as storing the referrer
        // answer, run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(activity, AppGlobals.activity);
        // No Play Store package is installed in this test, and the start then stores "-1" as the
        // referrer.
        assertEquals("-1", AppGlobals.installReferrer);
        int denied = PackageManager.PERMISSION_DENIED;
        // Both permissions denied under code 500 still send the game a location script, with empty
        // lat and lon.
        activity.onRequestPermissionsResult(500, LocationUtil.LOCATION_PERMISSIONS, new int[] {denied, denied});
        assertEquals(List.of("AppInfo.getLocationFromNative('{\"lat\":\"\",\"lon\":\"\"}');"), scripts());
    }

    @Test
    public void gameViewFollowsTheVisibleWindow() {
        AppActivity activity = Robolectric.setupActivity(AppActivity.class);
        View game = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int rootHeight = game.getRootView().getHeight();

        // Halving the display height makes the game view's height follow it to half the root on
        // the next layout.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(rootHeight / 2);
        layout(game);
        assertEquals(rootHeight / 2, game.getLayoutParams().height);

        // A shrink to nine tenths does not set the view to nine tenths; it puts the view back to
        // the full root height, and the root itself keeps its height.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(rootHeight * 9 / 10);
        layout(game);
        assertEquals(rootHeight, game.getLayoutParams().height);
        assertEquals(rootHeight, game.getRootView().getHeight());
    }

    private static void layout(View view) {
        // The resize listener runs only on a global layout pass, so one is dispatched by hand, and
        // the looper is then idled for any work the listener posts.
        view.getViewTreeObserver().dispatchOnGlobalLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
