package app.inventory.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.inventory.task.callback.BcValuesCallback;
import app.session.BridgeSettings;
import app.session.CertificateStore;
import app.session.LoginPrefs;
import data.remote.client.BcReader;

import java.util.ArrayList;

/**
 * This generic asynchronous task is used to query for BC list/dropdown values, using the names
 * of the list/BC.
 */
public class RetrieveBcValuesTask extends AsyncTask<Void, Void, Boolean> {

    private String result;
    private BcValuesCallback callback;
    private BcReader request;
    private String name;

    /**
     * URL, credentials and certificate store are read when the task is built, not when it runs.
     */
    public RetrieveBcValuesTask(Context context, String bcName) {
        //Sets the name of the BC that is to be queried.
        name = bcName;

        //Prepare a BC Reader for this task using the bridge URL, the login credentials and the
        //certificate store.
        String url = BridgeSettings.getInstance(context).getBridgeUrl();
        String auth = LoginPrefs.getInstance(context).getBasicAuth();
        CertificateStore certStore = CertificateStore.getInstance(context);
        request = new BcReader(certStore, url, bcName, auth);
    }

    /**
     * Sets the callback that receives the query result.
     * @param callback callback that will be given the results.
     */
    public void setCallback(BcValuesCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // Always returns true; the callback receives whatever read returns, with no status check.
        result = request.read();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            Log.d("RetrieveBCValuesTask", "BC Retrieve Task was successful: " + name);
        } else {
            Log.d("RetrieveBCValuesTask", "BC Retrieve Task failed: " + name);
        }

        // The callback is optional; without it nothing is delivered.
        if (callback != null) {
            callback.onResponse(this.result);
        }

    }

    /**
     * Parameter used to set the name of the field to be accessed in the BC tables
     */
    public void setFieldNames(ArrayList<String> fieldNames) {
        // Replaces the reader's field list; it takes effect only if called before execute.
        request.setFields(fieldNames);
    }

    /**
     * Parameter used to set the name of a particular key for the query.
     */
    public void setParameter(String key, String value) {
        // Each call adds one query parameter and must happen before execute.
        request.addQueryParam(key, value);
    }

}
