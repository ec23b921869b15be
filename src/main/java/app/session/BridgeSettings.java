/*
 * Stores the chosen bridge, a description and URL pair, along with a selected flag and a list of
 * known bridges serialised as JSON, all in the default SharedPreferences through one lazily
 * created instance. saveBridge and clearBridge keep the flag in step with the stored pair.
 * saveBridgeList and getBridgeList round-trip the list through Gson.
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import data.remote.client.StringPair;

public class BridgeSettings {
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private static BridgeSettings instance;

    private BridgeSettings(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = this.preferences.edit();
    }

    public static BridgeSettings getInstance(Context context) {
        if(instance == null)
            instance = new BridgeSettings(context);

        return instance;
    }

    /**
     * Never returns null itself; when no bridge is saved, both parts of the pair are null.
     */
    public StringPair getBridge() {
        return new StringPair(this.preferences.getString("bridgeDescription", null), this.preferences.getString("bridgeURL", null));
    }

    public String getBridgeUrl() {
        return this.preferences.getString("bridgeURL", null);
    }

    public ArrayList<StringPair> getBridgeList() {
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<StringPair>>(){}.getType();
        // Gson returns null both when no list was ever saved and when clearBridgeList has left an
        // empty string, so callers must handle null.
        return gson.fromJson(this.preferences.getString("bridgeList", null), type);
    }

    public Boolean isBridgeSelected() {
        return this.preferences.getBoolean("isBridgeSelected", false);
    }

    public void saveBridge(StringPair bridge) {
        this.editor.putString("bridgeDescription", bridge.getFirst());
        this.editor.putString("bridgeURL", bridge.getSecond());
        this.editor.putBoolean("isBridgeSelected", true);
        this.editor.apply();
    }

    public void clearBridge() {
        // Writing null through putString removes the key, so getBridge and getBridgeUrl read null
        // afterwards.
        this.editor.putString("bridgeDescription", null);
        this.editor.putString("bridgeURL", null);
        this.editor.putBoolean("isBridgeSelected", false);
        this.editor.apply();
    }

    public void clearBridgeList() {
        this.editor.putString("bridgeList", "");
        this.editor.apply();
    }

    public void saveBridgeList(ArrayList<StringPair> bridgeList) {
        Gson gson = new Gson();
        String json = gson.toJson(bridgeList);

        this.editor.putString("bridgeList", json);
        this.editor.apply();
    }
}
