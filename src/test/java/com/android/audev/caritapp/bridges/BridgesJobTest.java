/*
 * Robolectric tests that drive the bridge settings screen end to end. They add, edit, select and
 * delete a bridge through its dialogs and expandable list, test the connection of the selected
 * bridge, and check that receivers are unregistered when the screen is destroyed. The helpers
 * dialog, answer and fill all work on the latest dialog Robolectric recorded, so each answer call
 * acts on whichever dialog the preceding click opened. Assertions read both the list views and the
 * BridgeSettings singleton, so every step checks that the screen and the stored bridge list agree.
 */
package com.android.audev.caritapp.bridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.android.audev.caritapp.JobTestBase;
import com.android.audev.caritapp.ui.LoginActivity;
import com.android.audev.caritapp.ui.bridges.BridgeSettingsActivity;
import com.audev.carit_android_app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.session.BridgeSettings;

public class BridgesJobTest extends JobTestBase {

    /**
     * The cast assumes the latest dialog is a support AlertDialog; a platform dialog would throw
     * ClassCastException here.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the texts into the dialog's fields in order, then presses the button. */
    private static void answer(int button, String... texts) {
        // fill walks the whole view tree from the decor view, so the texts go to the EditTexts in
        // depth-first order. More EditTexts than texts throws ArrayIndexOutOfBoundsException, and
        // fewer leaves the extra fields untouched.
        fill(dialog().getWindow().getDecorView(), texts, 0);
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * Depth-first recursion that returns the next unused index, so each sibling subtree continues
     * where the previous one stopped. For example, with two EditTexts in separate child groups and
     * texts {"a","b"}, the first gets "a" and returns 1, and the second gets "b" and returns 2.
     */
    private static int fill(View view, String[] texts, int next) {
        if (view instanceof EditText) {
            ((EditText) view).setText(texts[next++]);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                next = fill(((ViewGroup) view).getChildAt(i), texts, next);
            }
        }
        return next;
    }

    @Test
    public void addEditUseAndDeleteABridge() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        shadowOf(login).clickMenuItem(R.id.action_settings);
        // The settings activity is built from the intent the login screen's settings menu item
        // started, so it runs with whatever that intent carries.
        BridgeSettingsActivity activity = Robolectric.buildActivity(BridgeSettingsActivity.class, nextStarted(login)).setup().get();
        ExpandableListView list = view(activity, R.id.elvBridges);
        String url = bridge.httpUrl();

        view(activity, R.id.fabCreateNewBridge).performClick();
        // The URL is typed without its last character, yet the stored URL must equal the full one,
        // so saving has to restore that character, as it adds the slash after "api" further down.
        answer(DialogInterface.BUTTON_POSITIVE, "Stand-in", url.substring(0, url.length() - 1));
        // The save opens a second dialog, which is dismissed with its negative button; the bridge
        // must already be in the stored list at this point.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(url, BridgeSettings.getInstance(app).getBridgeList().get(0).getSecond());

        // After expanding, position 0 among the list's children is the group header and position 1
        // is the bridge's child row holding the edit, use and delete buttons.
        list.expandGroup(0);
        idle();
        list.getChildAt(1).findViewById(R.id.bEdit).performClick();
        answer(DialogInterface.BUTTON_POSITIVE, "Depot", url + "api");
        // Using the edited bridge makes the header show the selection image and the new name, and
        // getBridge returns the pair with the URL normalised to a trailing slash.
        list.getChildAt(1).findViewById(R.id.bUse).performClick();
        idle();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.list_group_bridge_image_view).getVisibility());
        assertEquals("Depot", ((TextView) list.getChildAt(0).findViewById(R.id.lblListHeader)).getText().toString());
        assertEquals(url + "api/", BridgeSettings.getInstance(app).getBridge().getSecond());
        assertEquals("Depot", BridgeSettings.getInstance(app).getBridge().getFirst());

        // Deleting the only bridge empties the list and also clears the selection.
        list.getChildAt(1).findViewById(R.id.bDelete).performClick();
        idle();
        assertEquals(0, list.getChildCount());
        assertEquals(0, BridgeSettings.getInstance(app).getBridgeList().size());
        assertEquals(false, BridgeSettings.getInstance(app).isBridgeSelected());
    }

    /**
     * A non-null url is selected first; with null no bridge is selected, and the connection test
     * reports that as a toast rather than a dialog.
     */
    private BridgeSettingsActivity test(String url) {
        if (url != null) {
            selectBridge(url);
        }
        BridgeSettingsActivity activity = Robolectric.setupActivity(BridgeSettingsActivity.class);
        view(activity, R.id.bTestBridgeConnection).performClick();
        idle();
        return activity;
    }

    @Test
    public void testingTheSelectedBridgeShowsSuccess() {
        BridgeSettingsActivity activity = test(bridge.httpUrl());

        assertEquals(activity.getString(R.string.bridge_test_connection_successful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedTestsSayWhy() throws Exception {
        BridgeSettingsActivity activity = test(null);
        assertEquals(activity.getString(R.string.please_select_bridge_first), ShadowToast.getTextOfLatestToast());

        // A path under the bridge that does not exist yields a dialog whose message ends with the
        // HTTP status 404.
        test(bridge.httpUrl() + "Nothing/");
        assertTrue(dialogMessage().endsWith(" 404"));

        // An unreachable address produces the timeout text at the end of the message instead of a
        // status code.
        test(unreachableUrl());
        assertTrue(dialogMessage().endsWith(activity.getString(R.string.the_connection_to_the_server_timed_out)));
    }

    @Test
    public void closedBridgeSettingsNoLongerListenToConnectivity() {
        // The receiver count is taken before setup, so equal counts after destroy show that
        // destroy unregistered as many receivers as setup registered.
        int registered = shadowOf(app).getRegisteredReceivers().size();
        Robolectric.buildActivity(BridgeSettingsActivity.class).setup().destroy();

        assertEquals(registered, shadowOf(app).getRegisteredReceivers().size());
    }
}
