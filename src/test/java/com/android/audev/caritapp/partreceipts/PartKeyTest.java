/*
 * Checks ScanReceiptsTask.buildPartKey, which joins up to four fields of a receipt row into one
 * key, each right-aligned in a fixed width.
 */
package com.android.audev.caritapp.partreceipts;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import app.inventory.task.ScanReceiptsTask;

public class PartKeyTest {

    private static String key(String row) {
        return ScanReceiptsTask.buildPartKey((JsonObject) new JsonParser().parse(row));
    }

    @Test
    public void fieldsArePaddedLeftTo10_4_10_4AndAbsentOnesAddNothing() {
        // 5003 becomes six spaces plus 5003 (10 wide) and 1 becomes three spaces plus 1 (4 wide),
        // and so on; PARTNR adds nothing.
        assertEquals("      5003   1     70020   1",
                key("{PR_BATCHNR: 5003, PR_INVH_SEQ_NR: 1, REH_ORD_NR: 70020, PROH_ORDL_SEQ_NR: 1, PARTNR: 'X'}"));
        // Field order in the row does not matter and strings pad like numbers; the two absent
        // fields leave no blanks.
        assertEquals("       123   5", key("{PROH_ORDL_SEQ_NR: '5', PR_BATCHNR: '123'}"));
        // An 11-character batch number is kept whole, not cut to 10. With the invoice sequence
        // missing, 12345 follows directly, padded to 10.
        assertEquals("12345678901     12345", key("{PR_BATCHNR: '12345678901', REH_ORD_NR: 12345}"));
    }
}
