/*
 * Keeps one loaded inventory batch and its part lines in a local SQLite database, and converts
 * them to and from Gson JsonObjects whose keys match the remote format. Each public method opens
 * the writable database through the helper, runs its queries and closes the helper again, so no
 * connection is held between calls. Part lines move through count rounds by their status column: a
 * line with status n-1 is waiting for count n. Writing count n raises the status to at least n and
 * sets the modified flag. Every count write also increments the batch edit counter.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import data.remote.client.Part;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public class BatchPartDao
{

    /**
     * Reassigned by openDatabase on every call; after closeDatabase it refers to a closed
     * database, so each method calls openDatabase before using it.
     */
    private SQLiteDatabase database;
    private BatchDatabaseHelper dbHelper;

    private void closeDatabase()
    {
        // Closing the helper also closes the database it handed out, including the one held in the
        // database field.
        dbHelper.close();
    }

    private void openDatabase()
    {
        // After a closeDatabase this opens the database again; on first open the helper may also
        // create or upgrade the schema.
        database = dbHelper.getWritableDatabase();
    }

    public BatchPartDao( Context context)
    {
        this.dbHelper = new BatchDatabaseHelper(context);
    }

    public void clearTables()
    {
        this.openDatabase();
        // A null where clause matches all rows, so both tables end up empty but still exist.
        database.delete(BatchDatabaseHelper.BATCH_TABLE_NAME, null, null);
        database.delete(BatchDatabaseHelper.PART_LINES_TABLE_NAME, null, null);
        this.closeDatabase();
    }

    public void recreateTables()
    {
        this.openDatabase();
        // Calls the helper's onCreate directly on an open database; after dropTables this gives
        // new, empty tables.
        this.dbHelper.onCreate(this.database);
        this.closeDatabase();
    }

    public void dropTables()
    {
        this.openDatabase();
        // IF EXISTS lets this run when a table is already gone; the other queries cannot run
        // against these tables until recreateTables creates them again.
        this.database.execSQL("DROP TABLE IF EXISTS " + BatchDatabaseHelper.BATCH_TABLE_NAME);
        this.database.execSQL("DROP TABLE IF EXISTS " + BatchDatabaseHelper.PART_LINES_TABLE_NAME);
        this.closeDatabase();
    }

    /**
     * Builds a JSON header for the first batch row, using the keys insertBatch reads except the
     * count number, the dates and the part-line meta. INH_STATUS is always written as 2 whatever
     * is stored, and meta is the stored batch meta string parsed back into an object. A batch row
     * must exist, since the cursor is read without checking what moveToFirst found.
     */
    public JsonObject getBatchAsJson()
    {
        String q = "";
        q += "SELECT ";
        q += BatchDatabaseHelper.BATCH_TABLE_COLUMN_WHS_ID + ", ";
        q += BatchDatabaseHelper.BATCH_TABLE_COLUMN_COMP_ID + ", ";
        q += BatchDatabaseHelper.BATCH_TABLE_COLUMN_BATCH_NUMBER + ", ";
        q += BatchDatabaseHelper.BATCH_TABLE_COLUMN_BATCH_META_JSON + ", ";
        q += BatchDatabaseHelper.BATCH_TABLE_COLUMN_BATCH_EDIT_COUNT + ", ";
        q += BatchDatabaseHelper.BATCH_TABLE_COLUMN_BATCH_IN_USE+" ";
        q += "FROM ";
        q += BatchDatabaseHelper.BATCH_TABLE_NAME + " ";
        q += "LIMIT 1";

        Log.d(BatchPartDao.class.getName(), "getBatchAsJson(): "+q);

        JsonObject row = new JsonObject();

        this.openDatabase();
        Cursor cursor = this.database.rawQuery(q, null);

        cursor.moveToFirst();
        row.addProperty("WHS_ID",                   cursor.getString(cursor.getColumnIndex(BatchDatabaseHelper.BATCH_TABLE_COLUMN_WHS_ID)));
        row.addProperty("COMP_ID",                  cursor.getString(cursor.getColumnIndex(BatchDatabaseHelper.BATCH_TABLE_COLUMN_COMP_ID)));
        row.addProperty("INH_BATCHNR",              cursor.getInt(cursor.getColumnIndex(BatchDatabaseHelper.BATCH_TABLE_COLUMN_BATCH_NUMBER)));
        row.addProperty("EDIT_COUNTER",             cursor.getInt(cursor.getColumnIndex(BatchDatabaseHelper.BATCH_TABLE_COLUMN_BATCH_EDIT_COUNT)));
        row.addProperty("INH_IN_USE_YN",            cursor.getInt(cursor.getColumnIndex(BatchDatabaseHelper.BATCH_TABLE_COLUMN_BATCH_IN_USE)));
        row.addProperty("INH_STATUS",2);
        row.add("meta", new JsonParser().parse(cursor.getString(cursor.getColumnIndex(BatchDatabaseHelper.BATCH_TABLE_COLUMN_BATCH_META_JSON))).getAsJsonObject());
        cursor.close();
        this.closeDatabase();

        return row;
    }

    /**
     * Returns the highest status among all part lines, which is the latest count round any line
     * has reached; with statuses 0, 1 and 2 it returns 2.
     */
    public int getMaxPartStatus()
    {
        this.openDatabase();

        String q = "SELECT MAX(INL_INT_STATUS) FROM " + BatchDatabaseHelper.PART_LINES_TABLE_NAME;

        Cursor c = database.rawQuery(q, null);
        c.moveToFirst();
        int answer = c.getInt(0);
        c.close();
        this.closeDatabase();
        return answer;
    }

    public int getBatchNumberOfCounts()
    {
        this.openDatabase();

        // The query has no LIMIT, so with several batch rows the value comes from the first row
        // returned.
        String q = "SELECT  "+BatchDatabaseHelper.BATCH_TABLE_COLUMN_BATCH_NUMBER_OF_COUNTS+" FROM "+BatchDatabaseHelper.BATCH_TABLE_NAME;


        Cursor c = database.rawQuery(q, null);
        c.moveToFirst();
        int answer = c.getInt(0);
        c.close();
        this.closeDatabase();
        return answer;
    }

    /**
     * Used by the two count-writing methods to pick the batch row for the edit counter update;
     * like the other batch readers it expects a loaded batch.
     */
    public int getLoadedBatchNumber()
    {
        String q = "";
        q += "SELECT ";
        q += BatchDatabaseHelper.BATCH_TABLE_COLUMN_BATCH_NUMBER+" ";
        q += "FROM ";
        q += BatchDatabaseHelper.BATCH_TABLE_NAME + " ";
        q += "LIMIT 1";

        Log.d(BatchPartDao.class.getName(), "getLoadedBatchNumber(): "+q);

        this.openDatabase();
        Cursor cursor = this.database.rawQuery(q, null);

        cursor.moveToFirst();
        int ret = cursor.getInt(0);
        cursor.close();
        this.closeDatabase();

        return ret;
    }

    /**
     * Collects ROWIDs of part lines whose modified flag is 1, which updatePartCountedQuantity and
     * resetPartCount set while insertPartLine starts every line at false. Returns an empty list
     * when none match, because moveToFirst on an empty cursor leaves it after the last row and the
     * loop never runs.
     */
    public ArrayList<Integer> getModifiedPartRowIds()
    {
        String q = "";
        q += "SELECT ";
        q += "ROWID ";
        q += "FROM ";
        q += BatchDatabaseHelper.PART_LINES_TABLE_NAME + " ";
        q += "WHERE ";
        q += BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_MODIFIED + " = '1'";

        Log.d(BatchPartDao.class.getName(), "getModifiedPartNumberList(): "+q);

        this.openDatabase();
        Cursor cursor = this.database.rawQuery(q, null);

        ArrayList<Integer> numbers = new ArrayList<>();

        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
            numbers.add(cursor.getInt(0));
            cursor.moveToNext();
        }
        cursor.close();
        this.closeDatabase();

        return numbers;
    }

    /**
     * True when the batch table has at least one row, which the other batch readers need before
     * they are called.
     */
    public boolean isBatchLoaded()
    {
        String q = "";
        q += "SELECT ";
        q += "COUNT(*) ";
        q += "FROM ";
        q += BatchDatabaseHelper.BATCH_TABLE_NAME;

        Log.d(BatchPartDao.class.getName(), "isBatchLoaded(): "+q);

        this.openDatabase();
        Cursor cursor = this.database.rawQuery(q, null);

        cursor.moveToFirst();
        int numRows = cursor.getInt(0);
        cursor.close();
        this.closeDatabase();

        return numRows != 0;
    }

    /**
     * Copies the header fields of a server batch object into one batch row, storing the batch and
     * part-line meta objects as JSON strings that getBatchAsJson and getPartLineAsJson parse
     * again. Every key must be present, since a missing key makes get return null and the getAs
     * call fail.
     */
    public void insertBatch(JsonObject row)
    {

        String whs_id                   = row.get("WHS_ID").getAsString();
        String comp_id                  = row.get("COMP_ID").getAsString();
        int batch_number                = row.get("INH_BATCHNR").getAsInt();
        int batch_status                = row.get("INH_STATUS").getAsInt();
        int batch_in_use                = row.get("INH_IN_USE_YN").getAsInt();
        int batch_number_of_counts      = row.get("INH_NOF_COUNT").getAsInt();
        int batch_edit_count            = row.get("EDIT_COUNTER").getAsInt();
        String batch_creation_date      = row.get("INH_INV_DATE").getAsString();
        String batch_inventory_date     = row.get("INH_INV_DATE").getAsString();
        String batch_meta               = row.get("meta").getAsJsonObject().toString();
        String part_line_meta           = row.get("part_line_meta").getAsJsonObject().toString();

        ContentValues values = new ContentValues();

        values.put(BatchDatabaseHelper.BATCH_TABLE_COLUMN_COMP_ID, comp_id);
        values.put(BatchDatabaseHelper.BATCH_TABLE_COLUMN_WHS_ID, whs_id);
        values.put(BatchDatabaseHelper.BATCH_TABLE_COLUMN_BATCH_NUMBER, batch_number);
        values.put(BatchDatabaseHelper.BATCH_TABLE_COLUMN_BATCH_STATUS, batch_status);
        values.put(BatchDatabaseHelper.BATCH_TABLE_COLUMN_BATCH_IN_USE, batch_in_use);
        values.put(BatchDatabaseHelper.BATCH_TABLE_COLUMN_BATCH_NUMBER_OF_COUNTS, batch_number_of_counts);
        values.put(BatchDatabaseHelper.BATCH_TABLE_COLUMN_BATCH_EDIT_COUNT, batch_edit_count);
        values.put(BatchDatabaseHelper.BATCH_TABLE_COLUMN_BATCH_CREATION_DATE, batch_creation_date);
        values.put(BatchDatabaseHelper.BATCH_TABLE_COLUMN_BATCH_INVENTORY_DATE, batch_inventory_date);
        values.put(BatchDatabaseHelper.BATCH_TABLE_COLUMN_BATCH_META_JSON, batch_meta);
        values.put(BatchDatabaseHelper.BATCH_TABLE_COLUMN_PART_LINE_META_JSON, part_line_meta);

        this.openDatabase();
        // After openDatabase the helper returns the same open instance that the database field
        // holds; insertOrThrow raises an SQLException instead of returning -1 when the insert
        // fails.
        this.dbHelper.getWritableDatabase().insertOrThrow(BatchDatabaseHelper.BATCH_TABLE_NAME, null, values);
        this.closeDatabase();
    }

    /**
     * Stores one part line from a server object with the same keys getPartLineAsJson writes back;
     * the modified flag starts as false, so getModifiedPartRowIds skips the line until a count is
     * written.
     */
    public void insertPartLine(JsonObject row)
    {

        String  part_nr                 = row.get("PARTNR").getAsString();
        String  part_nr_no_prefix       = row.get("PARTNRNOPREFIX").getAsString();
        int     part_seq_nr             = row.get("INL_SEQ_NR").getAsInt();
        String  part_desc               = row.get("PA_DESCR_1").getAsString();
        String  part_location           = row.get("LOCATION").getAsString();
        int     part_status             = row.get("INL_INT_STATUS").getAsInt();
        double  part_count_1            = row.get("INL_COUNT_QTY").getAsDouble();
        double  part_count_2            = row.get("INL_COUNT_QTY_2").getAsDouble();
        double  part_count_3            = row.get("INL_COUNT_QTY_3").getAsDouble();
        int     part_decimal_quantity   = row.get("PA_DEC_QUANTITY").getAsInt();


        ContentValues values = new ContentValues();

        values.put(BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_NR, part_nr);
        values.put(BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_NR_NO_PREFIX, part_nr_no_prefix);
        values.put(BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_SEQ_NR, part_seq_nr);
        values.put(BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_DESC, part_desc);
        values.put(BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_LOCATION, part_location);
        values.put(BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_STATUS, part_status);
        values.put(BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_COUNT_1_QUANTITY, part_count_1);
        values.put(BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_COUNT_2_QUANTITY, part_count_2);
        values.put(BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_COUNT_3_QUANTITY, part_count_3);
        values.put(BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_DECIMAL_QUANTITY, part_decimal_quantity);
        values.put(BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_MODIFIED, false);

        this.openDatabase();
        this.dbHelper.getWritableDatabase().insertOrThrow(BatchDatabaseHelper.PART_LINES_TABLE_NAME, null, values);
        this.closeDatabase();
    }

    /**
     * Gives quantity 0 in the chosen count to every line that is still unmodified and already
     * holds zero there, marking those lines as counted for that round; lines the user has already
     * counted keep their values.
     */
    public void resetPartCount(int countNumber)
    {
        this.openDatabase();
        // Any countNumber other than 1 or 2 selects the third count column, so 0 or 4 behave like
        // 3.
        String countColumn = countNumber == 1 ? BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_COUNT_1_QUANTITY :
                (countNumber == 2 ? BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_COUNT_2_QUANTITY :
                        BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_COUNT_3_QUANTITY);

        String statusColumn = BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_STATUS;
        String allTableQuery = "";

        allTableQuery += "UPDATE ";
        allTableQuery += BatchDatabaseHelper.PART_LINES_TABLE_NAME + " ";
        allTableQuery += "SET ";
        allTableQuery += countColumn+" = 0, ";
        // The status only moves up: for countNumber 2, a line with status 1 becomes 2 while one
        // with status 3 stays 3.
        allTableQuery += statusColumn+" = CASE WHEN "+statusColumn+" < "+countNumber+" THEN "+countNumber+" ELSE "+statusColumn+" END,";
        allTableQuery += BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_MODIFIED+" = 1 ";
        allTableQuery += "WHERE ";
        // Example: with countNumber 1, a line with modified 0, count 0 and status 0 ends with
        // status 1 and modified 1, while a line with modified 0 and count 5 is left alone.
        allTableQuery += BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_MODIFIED+" = 0";
        allTableQuery += " AND "+countColumn+" = 0";

        Log.d(BatchPartDao.class.getName(), "updatePartCountedQuantity(): "+allTableQuery);

        // rawQuery only prepares the statement, and the UPDATE runs when the cursor is first
        // moved, so moveToFirst is called before close.
        Cursor c = this.dbHelper.getWritableDatabase().rawQuery(allTableQuery, null);
        c.moveToFirst();
        c.close();

        String batchQuery = "";
        batchQuery += "UPDATE ";
        batchQuery += BatchDatabaseHelper.BATCH_TABLE_NAME + " ";
        batchQuery += "SET ";
        // The counter goes up once per call, however many lines changed, including none.
        batchQuery += BatchDatabaseHelper.BATCH_TABLE_COLUMN_BATCH_EDIT_COUNT+" = "+BatchDatabaseHelper.BATCH_TABLE_COLUMN_BATCH_EDIT_COUNT+"+1 ";
        batchQuery += "WHERE ";
        // getLoadedBatchNumber opens and then closes the helper, so the database is closed once
        // this string is built.
        batchQuery += BatchDatabaseHelper.BATCH_TABLE_COLUMN_BATCH_NUMBER+" = "+this.getLoadedBatchNumber();

        // Reopens after that nested close so the batch update can run.
        openDatabase();
        Log.d(BatchPartDao.class.getName(), "updatePartCountedQuantity(): "+batchQuery);

        Cursor c_batch = this.dbHelper.getWritableDatabase().rawQuery(batchQuery, null);
        c_batch.moveToFirst();
        c_batch.close();
        closeDatabase();
    }

    /**
     * Ietver visu detaļu rindu ROWID, kuras šajā skaitīšanā vēl nav skaitītas
     */
    public ArrayList<Integer>  getNotCountedPartRowIds(int countNumber)
    {
        // Passing nulls and false applies no prefix filter and no ORDER BY, so rows come in
        // whatever order SQLite returns them.
        return getNotCountedPartRowIdsWithPrefix(countNumber, null, null, false);
    }

    /**
     * Ietver visas numuriem, kuri vēl nav skaitīti, ar prefiksu
     *
     * @param countNumber: nesaskaitīti, ierakstā statuss ir countNumber-1
     * @param prefix:     partNr prefikss
     * @param ordColumn:  column name to order part list by
     * @param decreasing: order goes increasing by default
     * @return ROWID saraksts
     */
    public ArrayList<Integer>  getNotCountedPartRowIdsWithPrefix(int countNumber, String prefix, String ordColumn, boolean decreasing)
    {
        String[] args = null;
        String q = "";
        q += "SELECT ";
        q += "ROWID ";
        q += "FROM ";
        q += BatchDatabaseHelper.PART_LINES_TABLE_NAME + " ";
        q += "WHERE ";
        // A line is still waiting for count n when its status is n-1, so count 1 looks for status
        // 0.
        q += BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_STATUS+" = "+(countNumber-1)+" ";

        if(prefix != null && ! prefix.isEmpty())
        {
            q += "AND ";
            // The prefix is bound as a parameter with a trailing %, so it matches part numbers
            // without prefix that start with it; SQLite LIKE ignores ASCII case, and % or _ inside
            // the prefix act as wildcards.
            q += BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_NR_NO_PREFIX + " LIKE ? ";
            args = new String[]{prefix + "%"};
        }

        if(ordColumn != null&& ! ordColumn.isEmpty())
        {
            q += "ORDER BY ";
            // ordColumn goes into the SQL text as given, so it must be a column name of the
            // part-lines table.
            q += ordColumn + " ";
            q += "COLLATE NOCASE ";
            // Without decreasing nothing is appended and the order is ascending.
            q += (decreasing ? "desc" : "");
        }



        Log.d(BatchPartDao.class.getName(), "getNotCountedPartNumberListWithPrefix(): "+q);

        this.openDatabase();
        Cursor cursor = this.database.rawQuery(q, args);

        ArrayList<Integer> numbers = new ArrayList<>();

        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
            numbers.add(cursor.getInt(0));
            cursor.moveToNext();
        }
        cursor.close();
        this.closeDatabase();

        return numbers;

    }

    /**
     * Ietver visas skaitītās detaļas
     *
     * @param countNumber: skaitītās, ierakstā statuss ir countNumber
     * @param prefix:     partNr prefikss
     * @param ordColumn:  column name to order part list by
     * @param decreasing: order goes increasing by default
     * @return ROWID saraksts
     */
    public ArrayList<Integer>  getCountedPartRowIdsWithPrefix(int countNumber, String prefix, String ordColumn, boolean decreasing)
    {
        String[] args = null;
        String q = "";
        q += "SELECT ";
        q += "ROWID ";
        q += "FROM ";
        q += BatchDatabaseHelper.PART_LINES_TABLE_NAME + " ";
        q += "WHERE ";
        // Counted for round n means status exactly n, so lines that went on to a later round are
        // left out, unlike isPartCounted, which accepts any higher status.
        q += BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_STATUS+" = "+countNumber+" ";

        if(prefix != null && ! prefix.isEmpty())
        {
            q += "AND ";
            q += BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_NR_NO_PREFIX + " LIKE ? ";
            args = new String[]{prefix + "%"};
        }

        if(ordColumn != null&& ! ordColumn.isEmpty())
        {
            q += "ORDER BY ";
            q += ordColumn + " ";
            q += "COLLATE NOCASE ";
            q += (decreasing ? "desc" : "");
        }

        Log.d(BatchPartDao.class.getName(), "getCountedPartNumberListForPartPrefix(): "+q);

        this.openDatabase();
        Cursor cursor = this.database.rawQuery(q, args);

        ArrayList<Integer> numbers = new ArrayList<>();

        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
            numbers.add(cursor.getInt(0));
            cursor.moveToNext();
        }
        cursor.close();
        this.closeDatabase();

        return numbers;

    }

    /**
     * Rebuilds the server object for one part line, then adds the batch identifiers and the
     * part-line meta from the batch row, so one call yields everything needed to send that line
     * back. Both queries run on the same open database before it is closed, and the row must exist
     * because the first cursor is read without checking.
     */
    public JsonObject getPartLineAsJson(int rowId)
    {
        String q = "";
        q += "SELECT ";
        q += " * ";
        q += "FROM ";
        q += BatchDatabaseHelper.PART_LINES_TABLE_NAME + " ";
        q += "WHERE ";
        q += "ROWID = "+rowId;

        Log.d(BatchPartDao.class.getName(), "getPartLineAsJson(): "+q);

        this.openDatabase();
        Cursor cursor = this.database.rawQuery(q, null);

        cursor.moveToFirst();

        JsonObject ret = new JsonObject();
        ret.addProperty("PARTNR",             cursor.getString(cursor.getColumnIndex(BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_NR)));
        ret.addProperty("PARTNRNOPREFIX",     cursor.getString(cursor.getColumnIndex(BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_NR_NO_PREFIX)));
        ret.addProperty("INL_SEQ_NR",         cursor.getInt(cursor.getColumnIndex(BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_SEQ_NR)));
        ret.addProperty("PA_DESCR_1",         cursor.getString(cursor.getColumnIndex(BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_DESC)));
        ret.addProperty("LOCATION",           cursor.getString(cursor.getColumnIndex(BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_LOCATION)));
        ret.addProperty("INL_INT_STATUS",     cursor.getInt(cursor.getColumnIndex(BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_STATUS)));
        ret.addProperty("INL_COUNT_QTY",      cursor.getDouble(cursor.getColumnIndex(BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_COUNT_1_QUANTITY)));
        ret.addProperty("INL_COUNT_QTY_2",    cursor.getDouble(cursor.getColumnIndex(BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_COUNT_2_QUANTITY)));
        ret.addProperty("INL_COUNT_QTY_3",    cursor.getDouble(cursor.getColumnIndex(BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_COUNT_3_QUANTITY)));
        ret.addProperty("PA_DEC_QUANTITY",    cursor.getDouble(cursor.getColumnIndex(BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_DECIMAL_QUANTITY)));
        cursor.close();

        String qBatch = "";
        qBatch += "SELECT ";
        qBatch += BatchDatabaseHelper.BATCH_TABLE_COLUMN_BATCH_NUMBER+", ";
        qBatch += BatchDatabaseHelper.BATCH_TABLE_COLUMN_COMP_ID+", ";
        qBatch += BatchDatabaseHelper.BATCH_TABLE_COLUMN_WHS_ID+", ";
        qBatch += BatchDatabaseHelper.BATCH_TABLE_COLUMN_PART_LINE_META_JSON+" ";
        qBatch += "FROM ";
        qBatch += BatchDatabaseHelper.BATCH_TABLE_NAME+" ";
        qBatch += "LIMIT 1";

        Log.d(BatchPartDao.class.getName(), "getPartLineAsJson(): "+qBatch);
        Cursor c = this.database.rawQuery(qBatch, null);
        c.moveToFirst();
        ret.addProperty("WHS_ID",     c.getString(c.getColumnIndex(BatchDatabaseHelper.BATCH_TABLE_COLUMN_WHS_ID)));
        ret.addProperty("COMP_ID",    c.getString(c.getColumnIndex(BatchDatabaseHelper.BATCH_TABLE_COLUMN_COMP_ID)));
        ret.addProperty("INH_BATCHNR",c.getInt(c.getColumnIndex(BatchDatabaseHelper.BATCH_TABLE_COLUMN_BATCH_NUMBER)));
        // Here meta is the part-line meta stored by insertBatch, not the batch meta that
        // getBatchAsJson returns.
        ret.add("meta", new JsonParser().parse(c.getString(c.getColumnIndex(BatchDatabaseHelper.BATCH_TABLE_COLUMN_PART_LINE_META_JSON))).getAsJsonObject());
        c.close();
        this.closeDatabase();

        return ret;
    }

    /**
     * Returns a Part for one count round: its number comes from the column without prefix and its
     * counted quantity from the column of the chosen count.
     */
    public Part getPartLine(int rowId, int countNumber)
    {
        this.openDatabase();
        // Same column choice as in resetPartCount, so values other than 1 or 2 read the third
        // count.
        String countColumn = countNumber == 1 ? BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_COUNT_1_QUANTITY :
                (countNumber == 2 ? BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_COUNT_2_QUANTITY :
                        BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_COUNT_3_QUANTITY);
        String q = "";
        q += "SELECT ";
        q += BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_DESC+", ";
        q += BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_LOCATION+", ";
        q += BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_NR_NO_PREFIX+", ";
        q += BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_DECIMAL_QUANTITY+", ";
        q += countColumn+" ";
        q += "FROM ";
        q += BatchDatabaseHelper.PART_LINES_TABLE_NAME + " ";
        q += "WHERE ";
        q += "ROWID = "+rowId;

        Log.d(BatchPartDao.class.getName(), "getPartLine(): "+q);

        Cursor cursor = this.database.rawQuery(q, null);

        cursor.moveToFirst();

        Part part = new Part();
        part.setPartNumber(cursor.getString(cursor.getColumnIndex(BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_NR_NO_PREFIX)));
        part.setPartDescription(cursor.getString(cursor.getColumnIndex(BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_DESC)));
        part.setPartLocation(cursor.getString(cursor.getColumnIndex(BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_LOCATION)));
        part.setDecimalQuantity(cursor.getDouble(cursor.getColumnIndex(BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_DECIMAL_QUANTITY)));
        part.setCountedQuantity(cursor.getDouble(cursor.getColumnIndex(countColumn)));

        cursor.close();
        this.closeDatabase();
        return part;
    }

    /**
     * Writes newCount into the chosen count column of one line, raises its status to at least
     * countNumber, marks it modified, then increments the batch edit counter the same way
     * resetPartCount does.
     */
    public void updatePartCountedQuantity(int rowId, double newCount, int countNumber)
    {
        this.openDatabase();
        String countColumn = countNumber == 1 ? BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_COUNT_1_QUANTITY :
                (countNumber == 2 ? BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_COUNT_2_QUANTITY :
                        BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_COUNT_3_QUANTITY);

        String statusColumn = BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_STATUS;
        String allTableQuery = "";

        allTableQuery += "UPDATE ";
        allTableQuery += BatchDatabaseHelper.PART_LINES_TABLE_NAME + " ";
        allTableQuery += "SET ";
        // newCount enters the SQL as Java prints a double, so 3.5 stays 3.5 and 2 becomes 2.0.
        allTableQuery += countColumn+" = "+newCount+", ";
        allTableQuery += statusColumn+" = CASE WHEN "+statusColumn+" < "+countNumber+" THEN "+countNumber+" ELSE "+statusColumn+" END,";
        allTableQuery += BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_MODIFIED+" = 1 ";
        allTableQuery += "WHERE ";
        // An unknown rowId updates no line, yet the edit counter below still increases.
        allTableQuery += "ROWID = " + rowId;

        Log.d(BatchPartDao.class.getName(), "updatePartCountedQuantity(): "+allTableQuery);

        Cursor c = this.dbHelper.getWritableDatabase().rawQuery(allTableQuery, null);
        c.moveToFirst();
        c.close();

        String batchQuery = "";
        batchQuery += "UPDATE ";
        batchQuery += BatchDatabaseHelper.BATCH_TABLE_NAME + " ";
        batchQuery += "SET ";
        batchQuery += BatchDatabaseHelper.BATCH_TABLE_COLUMN_BATCH_EDIT_COUNT+" = "+BatchDatabaseHelper.BATCH_TABLE_COLUMN_BATCH_EDIT_COUNT+"+1 ";
        batchQuery += "WHERE ";
        // This nested call closes the helper, which is why openDatabase follows.
        batchQuery += BatchDatabaseHelper.BATCH_TABLE_COLUMN_BATCH_NUMBER+" = "+this.getLoadedBatchNumber();

        openDatabase();
        Log.d(BatchPartDao.class.getName(), "updatePartCountedQuantity(): "+batchQuery);

        Cursor c_batch = this.dbHelper.getWritableDatabase().rawQuery(batchQuery, null);
        c_batch.moveToFirst();
        c_batch.close();
        closeDatabase();
    }

    /**
     * Looks a line up by its part number without prefix and reports whether its status has reached
     * countNumber. A missing part gets status -1, so it never counts as counted for any
     * countNumber of 0 or more.
     */
    public boolean isPartCounted(String partNrWithoutPrefix, int countNumber)
    {
        String q = "";
        q += "SELECT ";
        q += BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_STATUS+" ";
        q += "FROM ";
        q += BatchDatabaseHelper.PART_LINES_TABLE_NAME + " ";
        q += "WHERE ";
        q += BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_NR_NO_PREFIX+" = ?";

        Log.d(BatchPartDao.class.getName(), "isPartCounted(): "+q);

        this.openDatabase();
        Cursor cursor = this.database.rawQuery(q, new String[]{String.valueOf(partNrWithoutPrefix)});

        cursor.moveToFirst();
        // When several lines share that number, the first one returned decides the result.
        int status = !cursor.isAfterLast() ? cursor.getInt(cursor.getColumnIndex(BatchDatabaseHelper.PART_LINES_TABLE_COLUMN_PART_STATUS)) : -1;
        cursor.close();
        this.closeDatabase();

        // Example: status 2 with countNumber 1 or 2 gives true, and with countNumber 3 gives
        // false.
        return status >= countNumber;
    }

}
