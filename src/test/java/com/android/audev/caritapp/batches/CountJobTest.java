package com.android.audev.caritapp.batches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.android.audev.caritapp.ui.CountActivity;
import com.android.audev.caritapp.ui.WarehouseCountLauncherActivity;
import com.android.audev.caritapp.ui.partlines.InventoryBatchPartLines;
import com.audev.carit_android_app.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CountJobTest extends BatchTestBase {

    /** CountActivity as the launcher's count button starts it, for the batch loaded now. */
    private CountActivity chooseCount(int batchNr) {
        load(batchNr);
        WarehouseCountLauncherActivity launcher = Robolectric.setupActivity(WarehouseCountLauncherActivity.class);
        view(launcher, R.id.bCount).performClick();
        return Robolectric.buildActivity(CountActivity.class, nextStarted(launcher)).setup().get();
    }

    private static void assertOpensCount(Activity activity, int count) {
        Intent intent = nextStarted(activity);
        assertEquals(InventoryBatchPartLines.class.getName(), intent.getComponent().getClassName());
        assertEquals(count, intent.getIntExtra("NumberOfCount", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void batchWithOneCountGoesStraightToItsPartLines() {
        loggedInAs("PIET", "piet123");
        assertOpensCount(chooseCount(2001), 1);
    }

    @Test
    public void buttonsFollowTheNumberOfCountsAndTheHighestLineStatus() {
        loggedInAs("ANNA", "anna123");
        // two counts, no line counted yet: count 1 directly
        assertOpensCount(chooseCount(1004), 1);

        // two counts, lines at status 1: the third button is hidden
        CountActivity activity = chooseCount(1002);
        assertEquals(null, nextStarted(activity));
        assertEquals(View.INVISIBLE, view(activity, R.id.bCircutThree).getVisibility());
        view(activity, R.id.bCircutTwo).performClick();
        assertOpensCount(activity, 2);

        // three counts, lines at status 1 at most: the third count cannot be chosen yet
        activity = chooseCount(1003);
        assertEquals(View.VISIBLE, view(activity, R.id.bCircutThree).getVisibility());
        assertFalse(view(activity, R.id.bCircutThree).isClickable());
        assertTrue(view(activity, R.id.bCircutOne).isClickable());

        // three counts, a line at status 2: all three can be chosen
        activity = chooseCount(1101);
        assertTrue(view(activity, R.id.bCircutThree).isClickable());
        view(activity, R.id.bCircutThree).performClick();
        assertOpensCount(activity, 3);
    }
}
