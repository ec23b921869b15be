/*
 * Callback with three hooks, each taking a Boolean success flag.
 */
package app.inventory.task.callback;

public interface BatchUpdateCallback {
    void onDetailsUpdated(Boolean isSuccessful);

    void onBatchUpdated(Boolean isSuccessful);

    void onBatchReleased(Boolean isSuccessful);
}
