/*
 * Robolectric tests of AppSettings, each on a new instance. They cover saving and reading back the
 * sort, the notifications sort listeners get, and what resetDefaults restores. They also cover how
 * a language code becomes the stored locale.
 */
package com.android.audev.caritapp.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.session.AppSettings;
import data.remote.client.SortOrder;
import data.remote.client.SortType;

/** The sort and language rules of AppSettings, on this test's preferences. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppSettings settings;

    @Before
    public void freshSettings() throws Exception {
        // Clears the static singleton by reflection so getInstance builds a new AppSettings for
        // each test.
        Field instance = AppSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        settings = AppSettings.getInstance(app);
    }

    @Test
    public void sortIsSavedReadBackSentToListenersAndReset() {
        List<String> heard = new ArrayList<>();
        // Each notification is recorded as the type and order names joined by a space.
        settings.addSortListener((type, order) -> heard.add(type + " " + order));
        // Two unrelated flags are set so the reset can be seen clearing them too.
        settings.setDisableSoftKeyboard(true);
        settings.setRememberWarehouse(true);

        settings.saveSort(SortType.SORT_TYPE_PART_LOCATION, SortOrder.SORT_ORDER_DESCENDING);
        assertEquals(SortType.SORT_TYPE_PART_LOCATION, settings.getSortType());
        assertEquals(SortOrder.SORT_ORDER_DESCENDING, settings.getSortOrder());
        settings.saveSort(SortType.SORT_TYPE_PART_DESCRIPTION, SortOrder.SORT_ORDER_DESCENDING);
        assertEquals(SortType.SORT_TYPE_PART_DESCRIPTION, settings.getSortType());

        // Reset restores part number ascending and clears both flags.
        settings.resetDefaults();
        assertEquals(SortType.SORT_TYPE_PART_NUMBER, settings.getSortType());
        assertEquals(SortOrder.SORT_ORDER_ASCENDING, settings.getSortOrder());
        assertFalse(settings.isSoftKeyboardDisabled());
        assertFalse(settings.isRememberWarehouse());
        // There are exactly three notifications: one per saveSort and one from the reset carrying
        // the defaults. The two flag setters notify nobody.
        assertEquals(List.of("SORT_TYPE_PART_LOCATION SORT_ORDER_DESCENDING",
                "SORT_TYPE_PART_DESCRIPTION SORT_ORDER_DESCENDING", "SORT_TYPE_PART_NUMBER SORT_ORDER_ASCENDING"), heard);
    }

    @Test
    public void languageMapsGermanAndDutchAndFallsBackToBritishEnglish() {
        // de gives Germany and nl the Netherlands, which is also applied to the app's resource
        // configuration. An unmapped code such as lv falls back to the UK locale, which also
        // becomes the JVM default.
        settings.setLanguage("de", app);
        assertEquals(Locale.GERMANY, settings.getLocale());
        settings.setLanguage("nl", app);
        assertEquals(new Locale("nl", "NL"), settings.getLocale());
        assertEquals(new Locale("nl", "NL"), app.getResources().getConfiguration().locale);
        settings.setLanguage("lv", app);
        assertEquals(Locale.UK, settings.getLocale());
        assertEquals(Locale.UK, Locale.getDefault());
    }
}
