/*
 * Receives the part picked from several matches; a null part is handled as no choice.
 */
package com.android.audev.caritapp.ui.partreceipts;

import com.google.gson.JsonObject;

interface PartSelectionListener {
    void onSelected(JsonObject dataRow);
}
