/*
 * Sends one scanned receipt row to the bridge's ScanningReceipts service in the background and
 * tells every registered listener whether the write returned 200. buildPartKey and padLeft build a
 * fixed-width key from a receipt row's batch and order numbers.
 */
package app.inventory.task;

import android.content.Context;
import android.os.AsyncTask;

import app.inventory.task.callback.ScanReceiptsCallback;
import app.session.BridgeSettings;
import app.session.CertificateStore;
import app.session.LoginPrefs;
import com.google.gson.JsonObject;
import data.remote.client.BcWriter;

import java.util.ArrayList;

public class ScanReceiptsTask extends AsyncTask<Void, Void, Boolean> {

    private JsonObject scanData;
    private JsonObject meta;
    private Context context;
    private double scannedQty;
    private BcWriter request;
    private int returnCode;
    /**
     * Listeners are called in the order they were added, and addListener uses equals to keep
     * duplicates out.
     */
    private ArrayList<ScanReceiptsCallback> listeners;

    public ScanReceiptsTask(Context context, JsonObject scanData, double scannedQty) {
        this.context = context;
        this.scanData = scanData;
        this.scannedQty = scannedQty;
        this.listeners = new ArrayList<>();
    }

    /**
     * The writer is built on first use with an empty service name, which scanReceipts then sets.
     * Later calls reuse it and only reset its state.
     */
    private BcWriter prepareRequest() {
        if (request == null) {
            String url = BridgeSettings.getInstance(context).getBridgeUrl();
            String auth = LoginPrefs.getInstance(context).getBasicAuth();
            CertificateStore certStore = CertificateStore.getInstance(context);
            request = new BcWriter(certStore, url, "", auth);
        }
        request.reset();
        return request;
    }



    @Override
    protected Boolean doInBackground(Void... voids) {
        returnCode = scanReceipts();
        if (returnCode != 200) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            for (ScanReceiptsCallback listener : listeners) {
                listener.onScanSucceeded();
            }
        } else {
            if (returnCode != 200) {
                for (ScanReceiptsCallback listener : listeners) {
                    listener.onScanFailed();
                }
            }
        }
    }

    /**
     * Each field that is present is padded on the left with spaces to a width of 10, 4, 10 and 4,
     * in this order. Absent fields are skipped, so the key length depends on the row. Example:
     * PR_BATCHNR "123" with PR_INVH_SEQ_NR "5" gives seven spaces, "123", three spaces, "5".
     */
    public static String buildPartKey(JsonObject row) {
        StringBuilder key = new StringBuilder();

        if (row.has("PR_BATCHNR")) {
            key.append(padLeft(10, row.get("PR_BATCHNR").getAsString()));
        }

        if (row.has("PR_INVH_SEQ_NR")) {
            key.append(padLeft(4, row.get("PR_INVH_SEQ_NR").getAsString()));
        }

        if (row.has("REH_ORD_NR")) {
            key.append(padLeft(10, row.get("REH_ORD_NR").getAsString()));
        }

        if (row.has("PROH_ORDL_SEQ_NR")) {
            key.append(padLeft(4, row.get("PROH_ORDL_SEQ_NR").getAsString()));
        }

        return key.toString();
    }

    /**
     * Input that is already long enough is returned whole, not cut. Example: padLeft(4, "7") gives
     * three spaces followed by "7".
     */
    public static String padLeft(int len, String inputString) {
        if (inputString.length() >= len) {
            return inputString;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = inputString.length(); i < len; i++) {
            sb.append(" ");
        }
        sb.append(inputString);
        return sb.toString();
    }

    protected int scanReceipts() {
        BcWriter writer = prepareRequest();
        writer.setBcName("ScanningReceipts");

        // A meta object already in the row is kept, and the field is added only when the row has
        // none.
        if (!scanData.has("meta")) {
            scanData.add("meta", meta);
        }

        // This changes the caller's scanData and replaces any earlier PROL_SCANNED_QTY.
        scanData.addProperty("PROL_SCANNED_QTY", scannedQty);
        writer.setRow(scanData);
        writer.setIgnoreKeys(true);

        return writer.write();
    }


    public void addListener(ScanReceiptsCallback listener) {
        if (!listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }
}
