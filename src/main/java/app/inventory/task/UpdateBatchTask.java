/*
 * Sends locally stored batch data to Business Central through the bridge, chosen by flags: the
 * modified part lines, the batch header, or the header with its in-use field cleared to release
 * it. doInBackground and onPostExecute test the flags in the same order (details, then batches,
 * then release), so only the first flag that is set is sent and reported. The result goes to the
 * BatchUpdateCallback, or to the DoneCallback for a single release.
 */
package app.inventory.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.database.BatchPartDao;
import app.inventory.task.callback.BatchUpdateCallback;
import app.inventory.task.callback.DoneCallback;
import app.session.BridgeSettings;
import app.session.CertificateStore;
import app.session.LoginPrefs;
import com.google.gson.JsonObject;
import data.remote.client.BcWriter;

import java.util.ArrayList;

/**
 * This asynchronous task is used to update the status of a batch/part line entries in Business Central.
 */
public class UpdateBatchTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;
    private DoneCallback listener;
    private BatchUpdateCallback callback;
    /**
     * These are set through the setters before execute. If none is true, doInBackground writes
     * nothing and returns true.
     */
    private boolean updateDetails;
    private boolean updateBatches;
    private boolean releaseFlag;
    private boolean releaseSingle;

    public UpdateBatchTask(Context context, BatchUpdateCallback callback) {
        this.callback = callback;
        this.context = context;
        updateBatches = false;
        releaseFlag = false;
        updateDetails = false;
    }

    /**
     * This constructor leaves callback unset, so a task built with it should set only
     * releaseSingle, because onPostExecute sends every other outcome to callback.
     */
    public UpdateBatchTask(Context context, DoneCallback listener) {
        this.listener = listener;
        this.context = context;
        releaseSingle = false;
    }

    /**
     * Sends the locally stored batch header to the BC Web Service to be updated.
     * @return the response code of the write
     */
    private int sendBatchUpdate(CertificateStore certStore, BatchPartDao dao, String url, String auth) {
        BcWriter writer = new BcWriter(certStore, url, "PartInventoryCountBatches", auth);
        writer.addKey("COMP_ID");
        writer.addKey("WHS_ID");
        writer.addKey("INH_BATCHNR");
        writer.setRow(dao.getBatchAsJson()); //Gets the stored batch header row

        return writer.write();
    }

    private int sendDetailsUpdate(CertificateStore certStore, BatchPartDao dao, String url, String auth) {
        BcWriter writer = new BcWriter(certStore, url, "PartInventoryCountDetails", auth);
        writer.setIgnoreKeys(true);

        // Starting at 200 means that having no modified lines counts as success. The loop stops at
        // the first code other than 200, so no later line is sent. Example: with three lines and a
        // 500 on the second, 500 is returned and the third line is not written.
        int returnCode = 200;

        //retrieve all local pending updates for details and send them to BC.
        ArrayList<Integer> lines = dao.getModifiedPartRowIds();
        for (int i = 0; i < lines.size(); i++) {
            JsonObject line = dao.getPartLineAsJson(lines.get(i));
            // One writer serves all lines. Each pass sets the next stored line as its row before
            // writing.
            writer.setRow(line);
            returnCode = writer.write();

            if (returnCode != 200) {
                return returnCode;
            }
        }
        return returnCode;
    }

    private int sendReleaseUpdate(CertificateStore certStore, BatchPartDao dao, String url, String auth) {
        BcWriter writer = new BcWriter(certStore, url, "PartInventoryCountBatches", auth);
        writer.addKey("COMP_ID");
        writer.addKey("WHS_ID");
        writer.addKey("INH_BATCHNR");

        // The full stored header goes back with only the in-use field changed.
        JsonObject releaseData = dao.getBatchAsJson();
        releaseData.addProperty("INH_IN_USE_YN", 0); //Sets INUSE value to 0 in order to release the batch
        writer.setRow(releaseData);

        return writer.write();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        String url = BridgeSettings.getInstance(context).getBridgeUrl();
        String auth = LoginPrefs.getInstance(context).getBasicAuth();
        int returnCode;
        CertificateStore certStore = CertificateStore.getInstance(context);
        BatchPartDao dao = new BatchPartDao(context);

        //Send the new data to the webservice so that it is updated in BC.
        if (updateDetails) {
            returnCode = sendDetailsUpdate(certStore, dao, url, auth);

            Log.d("UpdateBatchTask", "Return Code: " + returnCode);
            if (returnCode != 200) {
                return false;
            }
        } else if (updateBatches) {
            returnCode = sendBatchUpdate(certStore, dao, url, auth);

            Log.d("UpdateBatchTask", "Return Code: " + returnCode);
            if (returnCode != 200) {
                return false;
            }
        } else if (releaseFlag || releaseSingle) {
            returnCode = sendReleaseUpdate(certStore, dao, url, auth);

            Log.d("UpdateBatchTask", "Return Code: " + returnCode);
            if (returnCode != 200) {
                return false;
            }
        }
        return true;
    }

    public void setUpdateBatches(boolean update) {
        this.updateBatches = update;
    }

    public void setUpdateDetails(boolean update) {
        this.updateDetails = update;
    }

    public void setReleaseFlag(boolean release) { this.releaseFlag = release; }

    public void setReleaseSingle(boolean release) {this.releaseSingle = release;}

    @Override
    protected void onPostExecute(Boolean result) {
        if (updateDetails) {
            callback.onDetailsUpdated(result);
        } else if (updateBatches) {
            callback.onBatchUpdated(result);
        } else if (releaseFlag) {
            callback.onBatchReleased(result);
        } else if (releaseSingle) {
            listener.onDone(result);
        }

    }
}
