/*
 * Single-method listener given a boxed Boolean saying whether part lines loaded.
 */
package app.inventory.task.callback;

public interface PartLineListener {
    void onPartLinesLoaded(Boolean success);
}
