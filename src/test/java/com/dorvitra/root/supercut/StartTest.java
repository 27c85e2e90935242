/*
 * Follows the app from its launcher entry: MainActivity sends the user to PrivacyActivity's terms
 * dialog until the terms are accepted, then asks for WRITE_EXTERNAL_STORAGE and starts
 * HomeActivity with its two tabs. The tests read the app's own shared preferences and the SuperCut
 * folder on external storage to see what each step stored or made. launch builds MainActivity from
 * the manifest's launch intent, nextStarted names the next activity started, and termsDialog
 * follows a launch to PrivacyActivity and returns its dialog.
 */
package com.dorvitra.root.supercut;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1-3: the terms gate, the first run and the home screen, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened with the app's own name and mode 0, so the test sees the choices the app stores.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.shrd_pref_name), 0);
    /**
     * Created only on acceptance or a granted permission; tests check that it exists or that it
     * does not.
     */
    private final File home = new File(Environment.getExternalStorageDirectory(), "SuperCut");

    private Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest's launcher entry points to MainActivity before that activity is
        // built.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private String nextStarted() {
        Intent next;
        // Started intents come back oldest first; those without a component are skipped, so a
        // permission request does not hide the activity started after it. Returns null when none
        // is left.
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (next != null && next.getComponent() == null); // permission requests
        return next == null ? null : next.getComponent().getClassName();
    }

    private Activity privacy;

    private AlertDialog termsDialog() {
        Activity main = launch();
        // Without an accepted choice MainActivity finishes at once and starts PrivacyActivity,
        // which the test then builds itself.
        assertTrue(main.isFinishing());
        assertEquals(PrivacyActivity.class.getName(), nextStarted());
        privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Terms and conditions",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void termsOkStoresTheChoiceMakesTheFoldersAndReturnsToMain() {
        // OK stores privacy_accepted, makes SuperCutMedia and extras, and goes back to
        // MainActivity.
        click(termsDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean(app.getString(R.string.privacy_accepted), false));
        assertTrue(new File(home, "SuperCutMedia").isDirectory());
        assertTrue(new File(home, "extras").isDirectory());
        assertEquals(MainActivity.class.getName(), nextStarted());
    }

    @Test
    public void termsCancelClosesAndStoresNothing() {
        // Cancel stores no choice, makes no folder, starts nothing and closes PrivacyActivity.
        click(termsDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.contains(app.getString(R.string.privacy_accepted)));
        assertTrue(privacy.isFinishing());
        assertNull(nextStarted());
        assertFalse(home.exists());
    }

    @Test
    public void firstRunAsksPermissionMakesFoldersOnceGrantedThenLaterStartsGoStraightHome() {
        // With the terms already accepted, MainActivity asks for the permission instead of showing
        // the terms.
        prefs.edit().putBoolean(app.getString(R.string.privacy_accepted), true).commit();
        // First a denial, then a grant: both lead to HomeActivity, but only the grant stores
        // prefs_main_executed and makes the folders.
        for (int answer : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            Activity main = launch();
            assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
            assertNull(nextStarted()); // nothing made or stored before the answer
            assertFalse(home.exists());
            if (answer == PackageManager.PERMISSION_GRANTED) {
                // Granted in the shadow too, so permission checks inside the callback succeed.
                shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
            }
            // The callback is called directly, since the shadow does not answer the request on its
            // own.
            main.onRequestPermissionsResult(138, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{answer});
            assertEquals(answer == PackageManager.PERMISSION_GRANTED, prefs.getBoolean(app.getString(R.string.prefs_main_executed), false));
            assertEquals(HomeActivity.class.getName(), nextStarted());
        }
        assertTrue(new File(home, "SuperCutMedia").isDirectory());

        // With prefs_main_executed stored, a launch asks for nothing and goes straight to
        // HomeActivity.
        Activity main = launch();
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertTrue(main.isFinishing());
        assertEquals(HomeActivity.class.getName(), nextStarted());
    }

    @Test
    public void homeTabsSwitchByTapNotBySwipeAndBackTwiceCloses() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Activity home_act = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TabLayout tabs = home_act.findViewById(R.id.tabs);
        ViewPager pager = home_act.findViewById(R.id.mycontainer);
        assertEquals(2, tabs.getTabCount());
        assertEquals("New", tabs.getTabAt(0).getText());
        assertEquals("History", tabs.getTabAt(1).getText());

        long t = SystemClock.uptimeMillis();
        // A leftward swipe of 280 px over 100 ms leaves the pager on the first page, so pages
        // change only through the tabs.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 20, 200, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, 200, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());

        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());

        // The first back keeps the activity open; only the second finishes it.
        home_act.onBackPressed();
        assertFalse(home_act.isFinishing());
        home_act.onBackPressed();
        assertTrue(home_act.isFinishing());
    }
}
