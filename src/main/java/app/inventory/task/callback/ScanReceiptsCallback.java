/*
 * Two no-argument hooks, one for a scan that succeeded, one for a failed scan.
 */
package app.inventory.task.callback;

public interface ScanReceiptsCallback {
    void onScanSucceeded();

    void onScanFailed();
}
