/*
 * Tests the launcher screen shown after login. It fetches the user's record from the bridge and
 * stores its fields in preferences, opens the counting and part-receipts apps, toggles the
 * camera-as-scanner setting behind the CAMERA permission, logs out, and exits only on a second
 * back press. launch stores ANNA's login and then sets up the activity, while menu re-reads the
 * toolbar menu after idling so checked states reflect the latest toggle. Results are checked
 * through the AppSettings and LoginPrefs singletons and the default shared preferences.
 */
package com.android.audev.caritapp.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.android.audev.caritapp.JobTestBase;
import com.android.audev.caritapp.ui.AppLauncherActivity;
import com.android.audev.caritapp.ui.LoginActivity;
import com.android.audev.caritapp.ui.WarehouseCountLauncherActivity;
import com.android.audev.caritapp.ui.partreceipts.PartReceipts;
import com.audev.carit_android_app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.session.AppSettings;
import app.session.LoginPrefs;

public class AppLauncherJobTest extends JobTestBase {

    private AppLauncherActivity launch() {
        // The login is stored before setup so the activity is created with a logged-in user.
        loggedIn("ANNA", "anna123");
        AppLauncherActivity activity = Robolectric.setupActivity(AppLauncherActivity.class);
        idle();
        return activity;
    }

    private static Menu menu(AppLauncherActivity activity) {
        idle();
        // The menu is fetched anew on each call, after idle, so assertions on checked items see
        // changes the toggle made.
        return ((Toolbar) view(activity, R.id.toolbar)).getMenu();
    }

    @Test
    public void launcherShowsTheVersionSavesTheUserAndOpensBothApps() {
        AppLauncherActivity activity = launch();

        assertEquals("Ver. 1.0 (2018-10-01)", text(activity, R.id.tvVersion));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // U0001, warehouse 01 and E0001 are the values the launcher stored from ANNA's user record
        // on the bridge.
        assertEquals("U0001", prefs.getString("user_id", null));
        assertEquals("01", LoginPrefs.getInstance(app).getWarehouseId());
        assertEquals("E0001", prefs.getString("user_employee_id", null));
        view(activity, R.id.cvCountingApp).performClick();
        assertEquals(WarehouseCountLauncherActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        view(activity, R.id.content_app_launcher_card_view_part_receipts_app).performClick();
        assertEquals(PartReceipts.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void aUserFieldMissingOnTheBridgeIsStoredAsAbsent() {
        // BRANCH_ID is removed from the first Users row, so the user's other fields must still be
        // stored while user_branch_id reads back as null.
        bridge.rows("Users").get(0).getAsJsonObject().remove("BRANCH_ID");
        launch();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("U0001", prefs.getString("user_id", null));
        assertNull(prefs.getString("user_branch_id", null));
    }

    @Test
    public void storedUserIdIsNotReadAgain() {
        // With a user_id already in preferences, launch does not fetch the user again, so the
        // warehouse ID keeps its empty default.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("user_id", "U0009").commit();
        launch();

        assertEquals("", LoginPrefs.getInstance(app).getWarehouseId());
    }

    @Test
    public void cameraToggleNeedsThePermission() {
        AppLauncherActivity activity = launch();
        int toggle = R.id.menu_launcher_activity_scan_using_device_camera;
        AppSettings settings = AppSettings.getInstance(app);

        // Without the permission granted, the toggle only requests CAMERA and leaves the setting
        // off.
        menu(activity).performIdentifierAction(toggle, 0);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(settings.isUseDeviceCameraAsScanner());
        // A denied result shows the explanatory toast and keeps the setting off; the granted
        // result that follows turns the setting on and checks the menu item.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.the_camera_permission_must_be_granted_in_order_to_use_the_device_camera_as_as_scanner),
                ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isUseDeviceCameraAsScanner());
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(settings.isUseDeviceCameraAsScanner());
        assertTrue(menu(activity).findItem(toggle).isChecked());

        // Toggling while the setting is on switches it off and unchecks the item.
        menu(activity).performIdentifierAction(toggle, 0);
        assertFalse(settings.isUseDeviceCameraAsScanner());
        assertFalse(menu(activity).findItem(toggle).isChecked());

        // With CAMERA already granted, the toggle switches the setting on at once and checks the
        // item.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        menu(activity).performIdentifierAction(toggle, 0);
        assertTrue(settings.isUseDeviceCameraAsScanner());
        assertTrue(menu(activity).findItem(toggle).isChecked());
    }

    @Test
    public void logoutForgetsTheUserAndOpensTheLogin() {
        AppLauncherActivity activity = launch();
        // rememberWarehouse is set so the test can show that logout resets it together with the
        // login state and the user.
        AppSettings.getInstance(app).setRememberWarehouse(true);

        menu(activity).performIdentifierAction(R.id.action_logout, 0);

        assertFalse(LoginPrefs.getInstance(app).isLoggedIn());
        assertEquals("", LoginPrefs.getInstance(app).getUser());
        assertFalse(LoginPrefs.getInstance(app).hasUserId());
        assertFalse(AppSettings.getInstance(app).isRememberWarehouse());
        assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backExitsOnlyWhenPressedTwice() {
        AppLauncherActivity activity = launch();

        // The first back press only shows the "back again" toast and keeps the activity; the
        // second finishes it.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.tab_back_again_to_exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
