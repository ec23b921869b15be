/*
 * Single-method callback reporting completion through a boxed Boolean success flag.
 */
package app.inventory.task.callback;

public interface DoneCallback {
    void onDone(Boolean isSuccessful);
}
