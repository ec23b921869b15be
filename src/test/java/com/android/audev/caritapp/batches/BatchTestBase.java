package com.android.audev.caritapp.batches;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.android.audev.caritapp.JobTestBase;
import com.android.audev.caritapp.ui.ActionSuccessfulActivity;
import com.android.audev.caritapp.ui.WarehouseCountLauncherActivity;
import com.android.audev.caritapp.ui.batches.InventoryBatches;
import com.audev.carit_android_app.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;


/** Logged in as a seed user whose details the app launcher saved; batches loaded through the load screen. */
abstract class BatchTestBase extends JobTestBase {

    /** The batch list as the launcher's load button opens it. */
    InventoryBatches openBatches() {
        WarehouseCountLauncherActivity launcher = Robolectric.setupActivity(WarehouseCountLauncherActivity.class);
        view(launcher, R.id.bLoad).performClick();
        InventoryBatches activity = Robolectric.buildActivity(InventoryBatches.class, nextStarted(launcher)).setup().get();
        idle();
        return activity;
    }

    /** Picks the batch in the list of the preselected warehouse and confirms it; returns the screen it then starts. */
    Intent load(int batchNr) {
        InventoryBatches activity = openBatches();
        ListView list = view(activity, R.id.list_batches);
        for (int i = 0; i < list.getCount(); i++) {
            if (((JsonObject) list.getItemAtPosition(i)).get("INH_BATCHNR").getAsInt() == batchNr) {
                list.performItemClick(null, i, i);
            }
        }
        click(DialogInterface.BUTTON_POSITIVE);
        return nextStarted(activity);
    }

    static void click(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        }
        idle();
    }

    JsonObject row(String resource, int batchNr, int seqNr) {
        for (JsonElement row : bridge.rows(resource)) {
            JsonObject r = row.getAsJsonObject();
            if (r.get("INH_BATCHNR").getAsInt() == batchNr && (seqNr == 0 || r.get("INL_SEQ_NR").getAsInt() == seqNr)) {
                return r;
            }
        }
        return null;
    }

    /** The intent opens the success screen with this origin, and it shows this text. */
    static void assertSuccessScreen(Intent intent, int origin, int text) {
        assertEquals(ActionSuccessfulActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(origin, intent.getIntExtra("origin", 0));
        Activity success = Robolectric.buildActivity(ActionSuccessfulActivity.class, intent).setup().get();
        assertEquals(success.getString(text), text(success, R.id.tvAction));
    }
}
