/*
 * Holds the login state in the default SharedPreferences: username and password, a logged-in flag,
 * a remember-password flag, and user details taken from a login response. saveLogin stores the
 * credentials that getBasicAuth and getCredentials read back. saveUserDetails copies selected
 * fields from the first object of a JSON array response. logout clears the flag, drops the
 * credentials and details unless remember-password is set, and resets the AppSettings defaults.
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

public class LoginPrefs {
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;
    private Context context;

    private static LoginPrefs instance;

    private LoginPrefs(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        this.context = context;
    }

    public static LoginPrefs getInstance(Context context) {
        if(instance == null)
            instance = new LoginPrefs(context);

        return instance;
    }

    /**
     * Joins the stored user and password with a colon, using empty strings for unset values, so
     * user anna with no password gives anna:. The result is then Base64-encoded in the form HTTP
     * Basic authentication uses.
     */
    public String getBasicAuth(){
        String authStr = preferences.getString("login_user", "") + ":" + preferences.getString("login_pwd", "");
        return Base64.encodeToString(authStr.getBytes(), Base64.NO_WRAP); //NO_WRAP keeps the encoded value on a single line
    }

    /**
     * Returns a new map on each call with the keys user and pwd; their values are empty strings
     * when unset.
     */
    public Map<String, String> getCredentials() {
        String user = preferences.getString("login_user", "");
        String pwd = preferences.getString("login_pwd", "");

        Map<String, String> credentialsMap = new HashMap<>();
        credentialsMap.put("user", user);
        credentialsMap.put("pwd", pwd);

        return credentialsMap;
    }

    public String getUser(){ return preferences.getString("login_user", "");}

    public String getWarehouseId() { return preferences.getString("user_whs_id", "");}

    public boolean isLoggedIn(){
        return preferences.getBoolean("isLoggedIn", false);
    }

    /**
     * user_id is written only by saveUserDetails. It is removed by logout unless remember-password
     * is on, or by a response whose USERID is missing or null.
     */
    public boolean hasUserId(){
        return preferences.getString("user_id", null) != null;
    }

    public void markLoggedIn(){
        editor.putBoolean("isLoggedIn", true);
        editor.apply();
    }

    /**
     * With remember-password on, the credentials and user details survive logout; the logged-in
     * flag is cleared either way, and the removals and the flag go out in one apply. resetDefaults
     * also resets the sort and notifies the AppSettings sort listeners.
     */
    public void logout() {
        if(!preferences.getBoolean("rememberPassword", false)) {
            editor.remove("login_user");
            editor.remove("login_pwd");
            editor.remove("user_whs_id");
            editor.remove("user_id");
            editor.remove("user_comp_id");
            editor.remove("user_branch_id");
            editor.remove("user_employee_id");
        }

        editor.putBoolean("isLoggedIn", false);
        editor.apply();

        AppSettings.getInstance(context).resetDefaults();
    }

    public void saveLogin(String username, String password){
        editor.putString("login_user", username);
        editor.putString("login_pwd", password);
        editor.apply();
    }

    public void setLoggedIn(Boolean isLoggedIn){
        editor.putBoolean("isLoggedIn", isLoggedIn);
        editor.apply();
    }

    public Boolean getRememberPassword() {
        return preferences.getBoolean("rememberPassword", false);
    }

    public void setRememberPassword(Boolean rememberPassword) {
        editor.putBoolean("rememberPassword", rememberPassword);
        editor.apply();
    }

    /**
     * Expects a JSON array. Malformed JSON throws from the parser, and JSON that isn't an array
     * makes getAsJsonArray throw IllegalStateException. A null or empty response, or an empty
     * array, leaves the stored details untouched.
     */
    public void saveUserDetails(String response){
        if(response == null || response.isEmpty())
            return;

        JsonArray jsonArray = new JsonParser().parse(response).getAsJsonArray();
        if(jsonArray.size() <= 0)
            return;

        JsonObject myObj = jsonArray.get(0).getAsJsonObject();

        //<KEY, VALUE> where KEY=preference key, VALUE=JSON property name
        Map<String, String> valuesToSave = new HashMap<>();
        valuesToSave.put("user_whs_id", "WHS_ID");
        valuesToSave.put("user_id", "USERID");
        valuesToSave.put("user_comp_id", "COMP_ID");
        valuesToSave.put("user_branch_id", "BRANCH_ID");
        valuesToSave.put("user_employee_id", "EMPLOYEE_ID");

        // A field that is missing or null is stored as absent.
        for(String key: valuesToSave.keySet()) {
            // Each value is read as a string, so a numeric WHS_ID such as 12 is stored as "12".
            JsonElement value = myObj.get(valuesToSave.get(key));
            editor.putString(key, value == null || value.isJsonNull() ? null : value.getAsString());
        }

        editor.apply();
    }
}
