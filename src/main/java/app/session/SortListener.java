/*
 * Callback that AppSettings runs with the new sort type and order.
 */
package app.session;

import data.remote.client.SortOrder;
import data.remote.client.SortType;

public interface SortListener{
    public abstract void onSortChanged(SortType sortType, SortOrder sortOrder);
}
