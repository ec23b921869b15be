/*
 * Keeps the user's app preferences in the default SharedPreferences through one lazily created
 * instance: part-line sort order, remembered warehouse and make choices, the camera-as-scanner and
 * soft-keyboard switches, and the UI locale. Every setter writes through the shared editor and
 * calls apply, so getters see the new value at once while the disk write happens in the
 * background. Sort changes are also pushed to registered SortListeners; saveSort is the only
 * method that stores the sort, it also notifies, and resetDefaults goes through it. LoginPrefs and
 * BridgeSettings use the same preferences file, so keys must stay distinct across the three.
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import data.remote.client.SortOrder;
import data.remote.client.SortType;

import java.util.ArrayList;
import java.util.Locale;

public class AppSettings {
    private static AppSettings instance;

    private static SharedPreferences preferences;
    /**
     * One editor is reused for every write; each setter's apply commits whatever puts are pending
     * on it.
     */
    private static SharedPreferences.Editor editor;

    /**
     * Listeners told about sort changes; addSortListener keeps duplicates out.
     */
    private ArrayList<SortListener> sortListeners;

    private AppSettings(Context context){
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();

        this.sortListeners = new ArrayList<>();
    }

    /**
     * Only the first call's context is used to reach the preferences; later calls return the same
     * instance whatever context they pass.
     */
    public static AppSettings getInstance(Context context) {
        if(instance == null)
            instance = new AppSettings(context);

        return instance;
    }

    public void setRememberedWarehouse(int warehouse){
        editor.putInt("rememberedWarehouse", warehouse);
        editor.apply();
    }

    public void setRememberWarehouse(Boolean remember){
        editor.putBoolean("isRememberWarehouse", remember);
        editor.apply();
    }

    public void setRememberWarehouseForPartsReceipt(Boolean remember){
        editor.putBoolean("isRememberWarehouseForPartsReceipt", remember);
        editor.apply();
    }

    /**
     * -1 means no warehouse has been remembered yet; the parts-receipt warehouse and make getters
     * use the same convention.
     */
    public int getRememberedWarehouse(){
        return preferences.getInt("rememberedWarehouse", -1);
    }

    public int getRememberedWarehouseForPartsReceipt(){
        return preferences.getInt("rememberedWarehouseForPartsReceipt", -1);
    }

    public boolean isUseDeviceCameraAsScanner(){
        return preferences.getBoolean("useDeviceCameraAsScanner", false);
    }

    public Boolean isRememberMakeForPartsReceipt(){
        return preferences.getBoolean("isRememberMakeForPartsReceipt", false);
    }

    public Boolean isRememberWarehouse(){
        return preferences.getBoolean("isRememberWarehouse", false);
    }

    public Boolean isRememberWarehouseForPartsReceipt(){
        return preferences.getBoolean("isRememberWarehouseForPartsReceipt", false);
    }

    public Boolean isSoftKeyboardDisabled(){
        return preferences.getBoolean("disableSoftKeyboard", false);
    }

    /**
     * Turns the soft keyboard back on, switches warehouse remembering off and sets ascending
     * part-number sort. Because the sort goes through saveSort, listeners are notified too. The
     * camera, language and parts-receipt settings are left as they are.
     */
    public void resetDefaults() {
        this.setDisableSoftKeyboard(false);
        this.setRememberWarehouse(false);
        this.saveSort(SortType.SORT_TYPE_PART_NUMBER, SortOrder.SORT_ORDER_ASCENDING);
    }

    public void setRememberMakeForPartsReceipt(Boolean remember){
        editor.putBoolean("isRememberMakeForPartsReceipt", remember);
        editor.apply();
    }

    public void setRememberedWarehouseForPartsReceipt(int warehouse){
        editor.putInt("rememberedWarehouseForPartsReceipt", warehouse);
        editor.apply();
    }

    public void setRememberedMakeForPartsReceipt(int make){
        editor.putInt("rememberedMakeForPartsReceipt", make);
        editor.apply();
    }

    public int getRememberedMakeForPartsReceipt(){
        return preferences.getInt("rememberedMakeForPartsReceipt", -1);
    }
    /**
     * The type is stored by enum name. A missing value, or any name other than the description or
     * location ones, falls back to part-number sort, so this never returns null.
     */
    public SortType getSortType(){
        String sortType = preferences.getString("partLinesSortType", null);

        if(sortType == null)
            return SortType.SORT_TYPE_PART_NUMBER;

        if(sortType.equals(SortType.SORT_TYPE_PART_DESCRIPTION.name()))
            return SortType.SORT_TYPE_PART_DESCRIPTION;

        if(sortType.equals(SortType.SORT_TYPE_PART_LOCATION.name()))
            return SortType.SORT_TYPE_PART_LOCATION;

        return SortType.SORT_TYPE_PART_NUMBER;
    }

    /**
     * Only the exact descending name gives descending; missing or unrecognised values read as
     * ascending.
     */
    public SortOrder getSortOrder(){
        String sortOrder = preferences.getString("partLinesSortOrder", null);

        if(sortOrder == null)
            return SortOrder.SORT_ORDER_ASCENDING;

        if(sortOrder.equals(SortOrder.SORT_ORDER_DESCENDING.name()))
            return SortOrder.SORT_ORDER_DESCENDING;

        return SortOrder.SORT_ORDER_ASCENDING;
    }

    /**
     * Both values are written before listeners run, so a listener that calls getSortType or
     * getSortOrder already sees the new values. type and order must be non-null because name() is
     * called on them.
     */
    public void saveSort(SortType type, SortOrder order) {
        editor.putString("partLinesSortType", type.name());
        editor.putString("partLinesSortOrder", order.name());
        editor.apply();

        notifySortChanged(type, order);
    }

    /**
     * Only de and nl are recognised; any other code becomes English with country GB. For example,
     * fr gives en_GB and de gives de_DE. Matching is case-sensitive, so DE also falls back to
     * en_GB.
     */
    public void setLanguage(String language, Context context) {
        String country = "GB";

        if(language.equals("de"))
            country = "DE";
        else if (language.equals("nl"))
            country = "NL";
        else
            language = "en";

        Locale locale = new Locale(language, country);

        setLocale(locale, context);
    }

    /**
     * Returns en_GB until setLocale has stored a language and a country.
     */
    public Locale getLocale(){
        String language = preferences.getString("language", "en");
        String country = preferences.getString("country", "GB");

        return new Locale(language, country);
    }

    public void removeSortListener(SortListener sl) {
        this.sortListeners.remove(sl);
    }

    /**
     * Changes the given context's resources and the JVM default locale immediately, then stores
     * the language and country so getLocale can return them later.
     */
    public void setLocale(Locale locale, Context context) {
        Configuration config = context.getResources().getConfiguration();
        config.locale = locale;
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        editor.putString("language", locale.getLanguage());
        editor.putString("country", locale.getCountry());
        editor.apply();
    }

    public void setDisableSoftKeyboard(Boolean disabled){
        editor.putBoolean("disableSoftKeyboard", disabled);
        editor.apply();
    }

    /**
     * The loop iterates the list directly, so a listener must not add or remove listeners from
     * inside onSortChanged, or the loop fails with ConcurrentModificationException.
     */
    public void notifySortChanged(SortType type, SortOrder order) {
        for(SortListener l : this.sortListeners)
            l.onSortChanged(type, order);
    }

    /**
     * contains uses equals, so registering the same listener twice leaves a single entry, and that
     * listener is notified once per change.
     */
    public void addSortListener(SortListener l) {
        if(!this.sortListeners.contains(l))
            this.sortListeners.add(l);
    }

    public void setUseDeviceCameraAsScanner(boolean useDeviceCamera) {
        editor.putBoolean("useDeviceCameraAsScanner", useDeviceCamera);
        editor.apply();
    }
}
