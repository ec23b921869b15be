package app.inventory.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.inventory.task.callback.WriteCallback;
import app.session.BridgeSettings;
import app.session.CertificateStore;
import app.session.LoginPrefs;
import com.google.gson.JsonObject;
import data.remote.client.BcWriter;

import java.util.ArrayList;

/**
 * This generic asynchronous task acts as a general Create Write Update Delete task for BC.
 */
public class WriteTask extends AsyncTask<Void, Void, Boolean> {

    private BcWriter request;
    private WriteCallback callback;


    /**
     * The writer takes the settings as they are now; set keys and the row before execute.
     */
    public WriteTask(Context context, String bcName) {

        //Prepare a BC Writer for this task using the bridge URL, the login credentials, the
        //certificate store and the name of the web service.
        String url = BridgeSettings.getInstance(context).getBridgeUrl();
        String auth = LoginPrefs.getInstance(context).getBasicAuth();
        CertificateStore certStore = CertificateStore.getInstance(context);
        request = new BcWriter(certStore, url, bcName, auth);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        int returnCode = request.write();
        // Any status other than 200 counts as failure.
        if (returnCode != 200) {
            Log.d(WriteTask.class.getName(), "Failed to write, error code: " + returnCode);
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The callback is optional; without it the outcome is only logged on failure.
        if (callback != null) {
            if (result) {
                // The same row goes to the callback in both outcomes, so the caller can tell which
                // record the result belongs to.
                callback.onWriteSucceeded(request.getRow());
            } else {
                callback.onWriteFailed(request.getRow());
            }
        }
    }

    /**
     * Used to provide a callback when the WriteTask has responded from the web service
     */
    public void setCallback(WriteCallback callback) {
        this.callback = callback;
    }

    /**
     * Set the names of the key values for the BC
     */
    public void setKeyNames(ArrayList<String> keys) {
        request.setKeys(keys);
    }

    /**
     * Set the data row object for the BC web service
     */
    public void setRecordData(JsonObject rowData) {
        request.setRow(rowData);
    }
}
