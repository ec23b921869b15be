/*
 * Defines the on-device SQLite schema for stock-count batches and their part lines, and exposes
 * every table and column name as a public constant so other code can build queries against the
 * same names. The framework opens the database named StockAndroidApp lazily on first access. Only
 * when the file doesn't exist yet does it run onCreate, which creates both tables. The constants
 * are concatenated into the CREATE statements, so changing a constant's value changes the schema
 * itself.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BatchDatabaseHelper extends SQLiteOpenHelper {
    public static String DATABASE_NAME = "StockAndroidApp";
    /**
     * The framework compares this number with the version stored in the database file to decide
     * whether to call onCreate or onUpgrade.
     */
    public static int DATABASE_VERSION = 1;

    /**
     * Each constant below holds a batch table column's SQL name, used both in the CREATE statement
     * and in queries built elsewhere.
     */
    public static String BATCH_TABLE_NAME = "batches";
    public static String BATCH_TABLE_COLUMN_BATCH_NUMBER = "INH_BATCHNR";
    public static String BATCH_TABLE_COLUMN_COMP_ID = "COMP_ID";
    public static String BATCH_TABLE_COLUMN_WHS_ID = "WHS_ID";
    public static String BATCH_TABLE_COLUMN_BATCH_STATUS = "INH_STATUS";
    public static String BATCH_TABLE_COLUMN_BATCH_IN_USE = "INH_IN_USE_YN";
    public static String BATCH_TABLE_COLUMN_BATCH_NUMBER_OF_COUNTS = "INH_NOF_COUNT";
    public static String BATCH_TABLE_COLUMN_BATCH_EDIT_COUNT = "EDIT_COUNTER";
    public static String BATCH_TABLE_COLUMN_BATCH_CREATION_DATE = "INH_CRE_DATE";
    public static String BATCH_TABLE_COLUMN_BATCH_INVENTORY_DATE = "INH_INV_DATE";
    public static String BATCH_TABLE_COLUMN_BATCH_META_JSON = "batch_meta";
    public static String BATCH_TABLE_COLUMN_PART_LINE_META_JSON = "part_line_meta";

    public static String PART_LINES_TABLE_NAME = "batch_part_lines";
    public static String PART_LINES_TABLE_COLUMN_PART_NR = "PARTNR";
    public static String PART_LINES_TABLE_COLUMN_PART_NR_NO_PREFIX = "PARTNRNOPREFIX";
    public static String PART_LINES_TABLE_COLUMN_PART_DESC = "PA_DESCR_1";
    public static String PART_LINES_TABLE_COLUMN_PART_SEQ_NR = "INL_SEQ_NR";
    public static String PART_LINES_TABLE_COLUMN_PART_LOCATION = "LOCATION";
    public static String PART_LINES_TABLE_COLUMN_PART_STATUS = "INL_INT_STATUS";
    public static String PART_LINES_TABLE_COLUMN_PART_COUNT_1_QUANTITY = "INL_COUNT_QTY";
    public static String PART_LINES_TABLE_COLUMN_PART_COUNT_2_QUANTITY = "INL_COUNT_QTY_2";
    public static String PART_LINES_TABLE_COLUMN_PART_COUNT_3_QUANTITY = "INL_COUNT_QTY_3";
    public static String PART_LINES_TABLE_COLUMN_PART_DECIMAL_QUANTITY = "PA_DEC_QUANTITY";
    public static String PART_LINES_TABLE_COLUMN_PART_MODIFIED = "MODIFIED";


    /**
     * The null cursor factory makes queries return the framework's default cursors; constructing
     * the helper doesn't open the database.
     */
    public BatchDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // INTEGER PRIMARY KEY makes the batch number SQLite's rowid alias, so each batch number is
        // unique and lookups by it go through the rowid. The two meta columns hold JSON as plain
        // text and, like the two dates, may be null.
        db.execSQL(
                "create table " + BATCH_TABLE_NAME
                    + "( "
                    + BATCH_TABLE_COLUMN_BATCH_NUMBER + " INTEGER PRIMARY KEY NOT NULL, "
                    + BATCH_TABLE_COLUMN_COMP_ID + " TEXT NOT NULL, "
                    + BATCH_TABLE_COLUMN_WHS_ID + " TEXT NOT NULL, "
                    + BATCH_TABLE_COLUMN_BATCH_STATUS + " INTEGER NOT NULL, "
                    + BATCH_TABLE_COLUMN_BATCH_IN_USE + " INTEGER NOT NULL, "
                    + BATCH_TABLE_COLUMN_BATCH_NUMBER_OF_COUNTS + " INTEGER NOT NULL, "
                    + BATCH_TABLE_COLUMN_BATCH_EDIT_COUNT + " INTEGER NOT NULL, "
                    + BATCH_TABLE_COLUMN_BATCH_CREATION_DATE + " TEXT, "
                    + BATCH_TABLE_COLUMN_BATCH_INVENTORY_DATE + " TEXT, "
                    + BATCH_TABLE_COLUMN_BATCH_META_JSON + " TEXT, "
                    + BATCH_TABLE_COLUMN_PART_LINE_META_JSON + " TEXT"
                    + ")"
        );

        // Part lines are keyed by the pair of sequence number and part number, so one part may
        // appear under several sequence numbers, but a second row with the same pair breaks the
        // key constraint. The three count quantities default to 0, so an insert may set only the
        // first count. SQLite has no boolean storage class, so MODIFIED values read back as
        // numbers.
        db.execSQL(
            "create table " + PART_LINES_TABLE_NAME + "("
                + PART_LINES_TABLE_COLUMN_PART_NR + " TEXT NOT NULL, "
                + PART_LINES_TABLE_COLUMN_PART_NR_NO_PREFIX + " TEXT NOT NULL, "
                + PART_LINES_TABLE_COLUMN_PART_SEQ_NR + " INTEGER NOT NULL, "
                + PART_LINES_TABLE_COLUMN_PART_DESC + " TEXT, "
                + PART_LINES_TABLE_COLUMN_PART_LOCATION + " TEXT, "
                + PART_LINES_TABLE_COLUMN_PART_STATUS + " INTEGER NOT NULL, "
                + PART_LINES_TABLE_COLUMN_PART_COUNT_1_QUANTITY + " DOUBLE NOT NULL DEFAULT 0, "
                + PART_LINES_TABLE_COLUMN_PART_COUNT_2_QUANTITY + " DOUBLE NOT NULL DEFAULT 0, "
                + PART_LINES_TABLE_COLUMN_PART_COUNT_3_QUANTITY + " DOUBLE NOT NULL DEFAULT 0, "
                + PART_LINES_TABLE_COLUMN_PART_DECIMAL_QUANTITY + " INTEGER NOT NULL, "
                + PART_LINES_TABLE_COLUMN_PART_MODIFIED + " BOOLEAN DEFAULT FALSE,"
                + "PRIMARY KEY (" + PART_LINES_TABLE_COLUMN_PART_SEQ_NR
                + ", " + PART_LINES_TABLE_COLUMN_PART_NR
                + "))"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
