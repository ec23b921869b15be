/*
 * Single-method callback that hands one response string to its implementer.
 */
package app.inventory.task.callback;

public interface BcValuesCallback {
    void onResponse(String response);
}
