/*
 * Robolectric tests of BatchPartDao on the batch tables. Each test inserts one batch header and
 * adds lines with chosen statuses and count-2 quantities. It then checks how updates raise
 * statuses, which lines the counted and not-counted queries return and in what order, and what
 * resetPartCount changes. Edits are also checked against the batch's modified-row list and its
 * EDIT_COUNTER.
 */
package com.android.audev.caritapp.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.database.BatchPartDao;

/** The count rules of the loaded batch's SQLite tables, on rows shaped like the bridge's. */
@RunWith(RobolectricTestRunner.class)
public class BatchPartDaoRulesTest {

    private final BatchPartDao dao = new BatchPartDao(RuntimeEnvironment.getApplication());

    @Before
    public void loadBatch() {
        // The header starts with EDIT_COUNTER 3, the base the counter checks add to.
        dao.insertBatch(json("{COMP_ID:'1',WHS_ID:'01',INH_BATCHNR:1002,INH_STATUS:1,INH_IN_USE_YN:1,INH_NOF_COUNT:3,"
                + "EDIT_COUNTER:3,INH_INV_DATE:'2019-03-05T00:00:00',meta:{resource:'PartInventoryCountBatches'},"
                + "part_line_meta:{resource:'PartInventoryCountDetails'}}"));
    }

    /** Adds the next line (ROWIDs count from 1) with its number, description, location, status and quantity of count 2. */
    private void line(String number, String description, String location, int status, double count2) {
        // Each line has count-1 quantity 1 and count-3 quantity 0, so only count 2 varies between
        // lines.
        dao.insertPartLine(json("{PARTNR:'V" + number + "',PARTNRNOPREFIX:'" + number + "',INL_SEQ_NR:1,PA_DESCR_1:'"
                + description + "',LOCATION:'" + location + "',INL_INT_STATUS:" + status
                + ",INL_COUNT_QTY:1,INL_COUNT_QTY_2:" + count2 + ",INL_COUNT_QTY_3:0,PA_DEC_QUANTITY:0}"));
    }

    private static JsonObject json(String text) {
        return new JsonParser().parse(text).getAsJsonObject();
    }

    private int editCounter() {
        // The counter is read back from the stored batch, so it reflects the edits made through
        // the DAO.
        return dao.getBatchAsJson().get("EDIT_COUNTER").getAsInt();
    }

    @Test
    public void updateStoresTheQuantityRaisesTheStatusOnlyAndCountsEachEdit() {
        line("1K0698151", "Brake pad set, front", "A-01-01", 1, 0);
        line("06J115403", "Oil filter", "B-01-01", 3, 0);
        line("5Q0129620", "Air filter", "B-02-03", 1, 0);

        // The third argument is the count number, so the quantity lands in INL_COUNT_QTY_2.
        dao.updatePartCountedQuantity(1, 2.5, 2);
        dao.updatePartCountedQuantity(2, 7, 2);

        // Status 1 is raised to 2, but status 3 stays 3: the update does not lower it.
        assertEquals(2, dao.getPartLineAsJson(1).get("INL_INT_STATUS").getAsInt());
        assertEquals(3, dao.getPartLineAsJson(2).get("INL_INT_STATUS").getAsInt());
        assertEquals(2.5, dao.getPartLine(1, 2).getCountedQuantity(), 0);
        assertEquals(7, dao.getPartLineAsJson(2).get("INL_COUNT_QTY_2").getAsDouble(), 0);
        assertEquals(Arrays.asList(1, 2), dao.getModifiedPartRowIds());
        // The counter rises by one per update: 3 + 2 = 5.
        assertEquals(5, editCounter());
    }

    @Test
    public void countedAndNotCountedLinesAreChosenByExactStatusPrefixAndOrder() {
        line("1K0615301", "Brake disc, front", "A-02-01", 1, 0);
        line("1K0698151", "Brake pad set, front", "A-01-01", 1, 0);
        line("06J115403", "Oil filter", "B-01-01", 1, 0);
        line("1K0698451", "Brake pad set, rear", "A-01-02", 0, 0);
        line("1K0601027", "Wheel bolt", "D-01-01", 2, 0);
        line("1K0129620", "Air filter", "C-01-01", 2, 0);
        line("1K0819644", "Pollen filter", "A-03-01", 3, 0);
        line("5Q0129620", "Air filter", "B-02-03", 2, 0);

        // Only exact status 1 counts as not counted and exact status 2 as counted, so row 4
        // (status 0) and row 7 (status 3) are in neither list. With true the order is descending,
        // so 'Brake pad set' (row 2) comes before 'Brake disc' (row 1).
        assertEquals(Arrays.asList(2, 1), dao.getNotCountedPartRowIdsWithPrefix(2, "1K", "PA_DESCR_1", true));
        // With false the order is ascending: C-01-01 (row 6) comes before D-01-01 (row 5), and the
        // 5Q row is left out by the prefix.
        assertEquals(Arrays.asList(6, 5), dao.getCountedPartRowIdsWithPrefix(2, "1K", "LOCATION", false));
        // isPartCounted accepts status 3 as well as 2, unlike the counted list.
        assertTrue(dao.isPartCounted("1K0819644", 2));
        assertTrue(dao.isPartCounted("1K0601027", 2));
        assertFalse(dao.isPartCounted("1K0698151", 2));
    }

    @Test
    public void resetMarksOnlyUntouchedZeroLinesCountedAndModified() {
        line("1K0698151", "Brake pad set, front", "A-01-01", 1, 0);
        line("06J115403", "Oil filter", "B-01-01", 3, 0);
        line("5Q0129620", "Air filter", "B-02-03", 1, 4);
        line("1K0615301", "Brake disc, front", "A-02-01", 1, 0);
        // Row 4 is edited once before the reset, with quantity 0 on count 1.
        dao.updatePartCountedQuantity(4, 0, 1);

        dao.resetPartCount(2);

        // Rows 1 and 2, which are zero on count 2 and were not edited, end at status 2 or more
        // (row 2 keeps 3). Row 3, with quantity 4, and the edited row 4 stay at 1.
        assertEquals(2, dao.getPartLineAsJson(1).get("INL_INT_STATUS").getAsInt());
        assertEquals(3, dao.getPartLineAsJson(2).get("INL_INT_STATUS").getAsInt());
        assertEquals(1, dao.getPartLineAsJson(3).get("INL_INT_STATUS").getAsInt());
        assertEquals(1, dao.getPartLineAsJson(4).get("INL_INT_STATUS").getAsInt());
        // Row 3 is the only one not marked modified; row 4 is in the list from its earlier edit.
        assertEquals(Arrays.asList(1, 2, 4), dao.getModifiedPartRowIds());
        // The update and the reset each add one: 3 + 1 + 1 = 5.
        assertEquals(5, editCounter());
    }
}
