/*
 * Checks that ReferrerHelper reads the install referrer from the Play Store's referrer service and
 * stores it in AppGlobals.installReferrer. Robolectric's package manager is given a Play Store
 * package, the service component and its bind intent filter, and binding hands back an
 * IGetInstallReferrerService binder whose c method answers with the referrer or throws. Because
 * the read runs on its own thread, each test polls until the stored value matches. Every test
 * starts from a fresh helper, cleared through reflection.
 */
package com.lorsalin.rummy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ReferrerHelperTest {
    private static final String REFERRER = "utm_source=invite&utm_medium=table";
    private static final ComponentName SERVICE = new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshReferrer() throws Exception {
        reset();
    }

    /** Gives the next test a fresh ReferrerHelper and no stored referrer. */
    static void reset() throws Exception {
        // The private singleton field is set to null through reflection, so the next getInstance
        // call returns a new helper.
        Field instance = ReferrerHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Clearing the stored referrer as well keeps awaitReferrer from matching a value left by
        // an earlier test.
        AppGlobals.installReferrer = null;
    }

    /** Stands in for the Play Store's referrer service; a null referrer fails the read. */
    private void installPlayStore(String referrer) {
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = SERVICE.getPackageName();
        playStore.setLongVersionCode(80837300);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.installPackage(playStore);
        packageManager.addServiceIfNotPresent(SERVICE);
        // The filter lets a bind intent with this action resolve to SERVICE.
        packageManager.addIntentFilterForService(SERVICE,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        IBinder service = new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) throws RemoteException {
                // A thrown RemoteException makes the read fail, which the helper stores as "-3".
                if (referrer == null) {
                    throw new RemoteException("read failed");
                }
                Bundle answer = new Bundle();
                // The answer bundle carries the referrer under the "install_referrer" key.
                answer.putString("install_referrer", referrer);
                return answer;
            }
        };
        // Robolectric hands this binder to any bindService call that targets SERVICE.
        shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, service);
    }

    /** The read runs on its own thread; its answer is stored through the main looper. */
    private static void awaitReferrer(String expected) throws InterruptedException {
        // Polls for at most 500 rounds of a 10 ms sleep and a main looper idle, about five
        // seconds, stopping early once the value matches.
        for (int i = 0; i < 500 && !expected.equals(AppGlobals.installReferrer); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last idle runs anything still queued before the stored value is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, AppGlobals.installReferrer);
    }

    @Test
    public void startStoresThePlayStoreReferrerOnce() throws Exception {
        installPlayStore(REFERRER);
        AppActivity activity = Robolectric.setupActivity(AppActivity.class);
        awaitReferrer(REFERRER);

        // After a successful read, starting again leaves no service connection bound, so the
        // referrer is fetched only once.
        ReferrerHelper.getInstance().startReferrerConnection(activity);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void failedReadStoresMinusThreeAndALaterCallTriesAgain() throws Exception {
        installPlayStore(null);
        ReferrerHelper.getInstance().startReferrerConnection(app);
        awaitReferrer("-3");

        // A failed read does not block a later start: with a readable referrer installed, the next
        // call replaces "-3" with the real value.
        installPlayStore(REFERRER);
        ReferrerHelper.getInstance().startReferrerConnection(app);
        awaitReferrer(REFERRER);
    }
}
