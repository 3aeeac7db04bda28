/*
 * Drives LocationUtil through AppActivity and Robolectric's location manager, checking the
 * permission request, the delivery of only one fix to the game, and the settings and failure
 * paths. Each fix reaches the game as a script logged under the bridge's tag and read through
 * AppActivityTest.scripts, and FIX is the script expected for latitude 12.5 and longitude 77.25. A
 * fresh activity is set up before each test, which also sets AppGlobals.activity for LocationUtil
 * to use.
 */
package com.lorsalin.rummy;

import static com.lorsalin.rummy.AppActivityTest.scripts;
import static com.lorsalin.rummy.LocationUtil.LOCATION_PERMISSIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilTest {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final String FIX = "AppInfo.getLocationFromNative('{\"lat\":\"12.5\",\"lon\":\"77.25\"}');";

    private AppActivity activity;
    private ShadowLocationManager locationManager;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(AppActivity.class);
        // The shadow lets tests switch providers on and off, set cached fixes and push new fixes
        // to the registered listeners.
        locationManager = shadowOf(activity.getSystemService(LocationManager.class));
    }

    private static Location fix(double lat, double lon) {
        // Fixes come from the GPS provider unless a test changes the provider afterwards.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    private PermissionsRequest askedPermissions() {
        // Gives null when the activity has not asked for any permission.
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void grantedPermissionSendsTheFirstGpsFixToTheGame() {
        LocationUtil.checkGpsPermissionAndLocate();
        // With no permission granted, LocationUtil asks for both location permissions under code
        // 500.
        assertEquals(500, askedPermissions().requestCode);
        assertArrayEquals(LOCATION_PERMISSIONS, askedPermissions().requestedPermissions);

        // The grant goes into the shadow application so later permission checks pass; the result
        // call then starts the request for fixes.
        shadowOf(activity.getApplication()).grantPermissions(LOCATION_PERMISSIONS);
        activity.onRequestPermissionsResult(500, LOCATION_PERMISSIONS, new int[] {GRANTED, GRANTED});
        locationManager.simulateLocation(fix(12.5, 77.25));
        // The second fix, pushed ten seconds later, must not reach the game: only the first fix is
        // sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        locationManager.simulateLocation(fix(1, 2));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(FIX), scripts());
    }

    @Test
    public void fixAskedFromTheGameThreadReachesTheGameAndStopsTheOtherProviders() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(LOCATION_PERMISSIONS);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // fetchLocationForGame is called from a thread other than the main one, and join waits
        // until it has returned before fixes are pushed.
        Thread game = new Thread(LocationUtil::fetchLocationForGame);
        game.start();
        game.join();
        Location network = fix(12.5, 77.25);
        network.setProvider(LocationManager.NETWORK_PROVIDER);
        locationManager.simulateLocation(network);
        // The network fix alone produces the script, and afterwards no update listener is left, so
        // the GPS request is removed as well.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(FIX), scripts());
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void cachedFixIsSentAtOnce() {
        shadowOf(activity.getApplication()).grantPermissions(LOCATION_PERMISSIONS);
        // With permission granted and a cached GPS fix, the script is sent during the call itself,
        // with no looper idle needed.
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(12.5, 77.25));
        LocationUtil.checkGpsPermissionAndLocate();
        assertEquals(List.of(FIX), scripts());
    }

    @Test
    public void gpsOffDoesNothingAndNoContextFails() {
        // With GPS switched off, checkGpsPermissionAndLocate returns without asking for any
        // permission.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LocationUtil.checkGpsPermissionAndLocate();
        assertNull(askedPermissions());

        String[] failure = new String[1];
        // A null context makes getCurrentLocation report through onFail with the text "context not
        // null" instead of throwing.
        LocationUtil.getCurrentLocation(null, new LocationUtil.LocationResultListener() {
            @Override
            public void onLocation(Location location) {
            }

            @Override
            public void onFail(String reason) {
                failure[0] = reason;
            }
        });
        assertEquals("context not null", failure[0]);
    }

    @Test
    public void settingsCheckEndsQuietlyWithoutPlayServices() throws Exception {
        LocationUtil.checkLocationSettings2();
        // A second check through the same client fails after the first one; once it has, the
        // first one's answer has been handed to the main looper.
        Task<LocationSettingsResponse> later = LocationServices.getSettingsClient(activity)
                .checkLocationSettings(new LocationSettingsRequest.Builder().build());
        // Each round advances the main looper by 10 ms and sleeps 10 ms of real time, for at most
        // 1000 rounds, about ten seconds.
        for (int i = 0; i < 1000 && !later.isComplete(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(later.isComplete());
        // The extra second lets the first check's answer run; it must neither start a settings
        // activity nor send a script.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(scripts().isEmpty());
    }

    @Test
    public void settingsAnswerOkLeadsToThePermissionRequest() {
        // Under code 200011, RESULT_CANCELED asks for nothing; only RESULT_OK leads on to the
        // permission request with code 500.
        activity.onActivityResult(200011, Activity.RESULT_CANCELED, null);
        assertNull(askedPermissions());
        activity.onActivityResult(200011, Activity.RESULT_OK, null);
        assertEquals(500, askedPermissions().requestCode);
    }
}
