/*
 * Tests the counting launcher screen. It checks which of the load, count and send buttons are
 * clickable for the batch state and Wi-Fi, exercises the reset dialog that can clear the login,
 * the bridges and the loaded batch, and covers logout. buttons renders the three clickable flags
 * as one string in load, count, send order, so "truefalsefalse" means only load is clickable.
 * bridgeBatch1006 reads the bridge's own batch row, so a test can check what the app sent to the
 * bridge, such as the in-use flag being released.
 */
package com.android.audev.caritapp.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;

import com.android.audev.caritapp.JobTestBase;
import com.android.audev.caritapp.ui.LoginActivity;
import com.android.audev.caritapp.ui.WarehouseCountLauncherActivity;
import com.audev.carit_android_app.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import app.database.BatchPartDao;
import app.session.BridgeSettings;
import app.session.LoginPrefs;
import data.remote.client.StringPair;

public class WarehouseCountLauncherJobTest extends JobTestBase {

    /**
     * Linear scan of the PartInventoryCountBatches rows comparing INH_BATCHNR as an int. It
     * returns null when no row has 1006, which would make the caller's get throw
     * NullPointerException.
     */
    private JsonObject bridgeBatch1006() {
        for (JsonElement row : bridge.rows("PartInventoryCountBatches")) {
            if (row.getAsJsonObject().get("INH_BATCHNR").getAsInt() == 1006) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    /** Clickable state of load, count and send. */
    private static String buttons(WarehouseCountLauncherActivity activity) {
        // The leading "" makes + concatenate strings; adding two booleans directly would not
        // compile.
        return "" + view(activity, R.id.bLoad).isClickable() + view(activity, R.id.bCount).isClickable()
                + view(activity, R.id.bSend).isClickable();
    }

    @Test
    public void buttonsFollowTheBatchAndResetReleasesIt() {
        loggedIn("ANNA", "anna123");
        // A one-entry bridge list is saved so the reset can be shown to clear it to null.
        BridgeSettings.getInstance(app).saveBridgeList(new ArrayList<>(Collections.singletonList(new StringPair("Stand-in", bridge.httpUrl()))));
        ActivityController<WarehouseCountLauncherActivity> screen = Robolectric.buildActivity(WarehouseCountLauncherActivity.class).setup();
        WarehouseCountLauncherActivity activity = screen.get();
        assertEquals("truefalsefalse", buttons(activity));
        loadBatch("1006");
        // The batch is loaded after setup, so the screen is paused and resumed before the buttons
        // reflect the loaded batch.
        screen.pause().resume();
        assertEquals("falsetruetrue", buttons(activity));

        // The receiver count before the reset must match the count afterwards, so the reset leaves
        // no extra receivers registered.
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        shadowOf(activity).clickMenuItem(R.id.action_reset_settings);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.cbLogin)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.cbBridges)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.cbBatches)).setChecked(true);
        // With all three boxes checked, delete logs out, drops the bridge list and releases batch
        // 1006, which reaches the bridge as INH_IN_USE_YN 0 and returns the buttons to load-only.
        dialog.findViewById(R.id.popup_reset_settings_button_delete).performClick();
        idle();

        assertEquals(0, bridgeBatch1006().get("INH_IN_USE_YN").getAsInt());
        assertFalse(new BatchPartDao(app).isBatchLoaded());
        assertFalse(LoginPrefs.getInstance(app).isLoggedIn());
        assertNull(BridgeSettings.getInstance(app).getBridgeList());
        assertFalse(dialog.isShowing());
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
        assertEquals("truefalsefalse", buttons(activity));
    }

    @Test
    public void withoutWifiOnlyCountingStaysUsable() {
        loggedIn("ANNA", "anna123");
        loadBatch("1006");
        WarehouseCountLauncherActivity activity = Robolectric.setupActivity(WarehouseCountLauncherActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_reset_settings);
        CheckBox batches = ShadowDialog.getLatestDialog().findViewById(R.id.cbBatches);

        // Wi-Fi drops while the reset dialog is open: load and send become unclickable and the
        // dialog's batches box is disabled, while counting stays possible.
        setWifi(false);

        assertEquals("falsetruefalse", buttons(activity));
        assertFalse(batches.isEnabled());
    }

    @Test
    public void failedReleaseKeepsTheBatch() {
        loggedIn("ANNA", "anna123");
        loadBatch("1006");
        WarehouseCountLauncherActivity activity = Robolectric.setupActivity(WarehouseCountLauncherActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_reset_settings);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.cbBatches)).setChecked(true);
        // Stopping the bridge makes the release fail, so the local batch is kept; the dialog still
        // closes and the buttons stay at their batch-loaded state.
        bridge.stop();
        dialog.findViewById(R.id.popup_reset_settings_button_delete).performClick();
        idle();

        assertTrue(new BatchPartDao(app).isBatchLoaded());
        assertFalse(dialog.isShowing());
        assertEquals("falsetruetrue", buttons(activity));
    }

    @Test
    public void logoutClearsTheTaskAndOpensTheLogin() {
        loggedIn("ANNA", "anna123");
        // Remember password is set, and after logout the user name "ANNA" is still stored even
        // though the logged-in state is cleared.
        LoginPrefs.getInstance(app).setRememberPassword(true);
        WarehouseCountLauncherActivity activity = Robolectric.setupActivity(WarehouseCountLauncherActivity.class);

        shadowOf(activity).clickMenuItem(R.id.action_logout);

        Intent login = nextStarted(activity);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login intent must carry exactly CLEAR_TASK and NEW_TASK, so any other flag fails the
        // comparison.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags());
        assertEquals(activity.getString(R.string.logged_out), ShadowToast.getTextOfLatestToast());
        assertFalse(LoginPrefs.getInstance(app).isLoggedIn());
        assertEquals("ANNA", LoginPrefs.getInstance(app).getUser());
        assertTrue(activity.isFinishing());
    }
}
