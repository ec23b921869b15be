package app.inventory.task;

import android.content.Context;
import android.os.AsyncTask;

import app.database.BatchPartDao;
import app.inventory.task.callback.PartLineListener;
import app.session.BridgeSettings;
import app.session.CertificateStore;
import app.session.LoginPrefs;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import data.remote.client.BcReader;

/**
 * Loads the part lines of one count batch from the bridge and replaces the local batch tables with
 * them.
 */
public class PartLineLoadTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private PartLineListener listener;
    private JsonObject batchData;

    public PartLineLoadTask(Context context, JsonObject batchData) {
        this.context = context;
        this.batchData = batchData;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // The query runs before the tables are dropped, so the local copy is wiped only after the
        // bridge has answered with an array of lines; a failed read, which gives "", keeps it.
        JsonElement jsonLines = new JsonParser().parse(readPartLines());
        if (!jsonLines.isJsonArray()) {
            return false;
        }

        BatchPartDao dao = new BatchPartDao(context);
        dao.dropTables();
        dao.recreateTables();

        // Lines are stored before the header because storeLines adds part_line_meta to batchData,
        // which insertBatch then saves with it.
        storeLines(jsonLines.getAsJsonArray(), dao);
        dao.insertBatch(batchData);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener == null) {
            return;
        }

        listener.onPartLinesLoaded(result);
    }

    public void setListener(PartLineListener listener) {
        this.listener = listener;
    }

    /**
     * batchData must hold COMP_ID, WHS_ID and INH_BATCHNR, since they select the batch whose lines
     * are read.
     */
    public String readPartLines() {
        String url = BridgeSettings.getInstance(context).getBridgeUrl();
        String auth = LoginPrefs.getInstance(context).getBasicAuth();
        CertificateStore certStore = CertificateStore.getInstance(context);
        BcReader reader = new BcReader(certStore, url, "PartInventoryCountDetails", auth);

        reader.addQueryParam("COMP_ID", batchData.get("COMP_ID").getAsString());
        reader.addQueryParam("WHS_ID", batchData.get("WHS_ID").getAsString());
        reader.addQueryParam("INH_BATCHNR", batchData.get("INH_BATCHNR").getAsString());
        reader.addField("INL_SEQ_NR");
        reader.addField("INL_INT_STATUS");
        reader.addField("INL_COUNT_QTY");
        reader.addField("PARTNR");
        reader.addField("PARTNRNOPREFIX");
        reader.addField("LOCATION");
        reader.addField("INL_COUNT_QTY_2");
        reader.addField("INL_COUNT_QTY_3");
        reader.addField("PA_DESCR_1");
        reader.addField("PA_DEC_QUANTITY");

        return reader.read();
    }

    /**
     * Takes the JSON array returned by the BC bridge and reads each line into the local
     * database and also put the entire meta data array into the dataRow so that it can be used
     * later for updates to the batch header.
     */
    private void storeLines(JsonArray allLines, BatchPartDao dao) {
        for (JsonElement line : allLines) {
            // Entries that fail this check are not inserted, but index 0 is still read for the
            // meta below.
            if (line.isJsonObject()) {
                dao.insertPartLine(line.getAsJsonObject());
            }
        }

        // A batch without lines has no line meta; an empty one is stored, and no line sends it.
        if (allLines.size() == 0) {
            batchData.add("part_line_meta", new JsonObject());
            return;
        }

        //Stores the whole meta array into the main dataRow for the update to header later
        JsonObject firstRow = allLines.get(0).getAsJsonObject();
        batchData.add("part_line_meta", firstRow.get("meta"));
    }
}
