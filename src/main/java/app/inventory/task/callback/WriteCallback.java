/*
 * Write outcome callback that passes the Gson row object on success and on failure.
 */
package app.inventory.task.callback;

import com.google.gson.JsonObject;

public interface WriteCallback {
    void onWriteSucceeded(JsonObject row);

    void onWriteFailed(JsonObject row);
}
