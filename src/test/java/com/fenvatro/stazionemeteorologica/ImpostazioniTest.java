package com.fenvatro.stazionemeteorologica;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImpostazioniTest {

    /** The settings hold every preference the tabs and the widget read, with the code's defaults. */
    @Test
    @SuppressWarnings("deprecation")
    public void lePreferenzeConIValoriPredefiniti() {
        SettingsActivity impostazioni = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(impostazioni);
        String[] vere = {"pref_home_descrizione", "pref_home_percepita", "pref_data", "widget_titolo", "widget_ora"};
        for (String chiave : vere)
            assertEquals(chiave, true, prefs.getBoolean(chiave, false));
        assertEquals(false, prefs.getBoolean("pref_sensori", true));
        assertEquals("3", prefs.getString("pref_tempo_minmax", null));
        assertEquals("Meteo Lioni", prefs.getString("txt_widget_titolo", null));
        assertEquals("1", prefs.getString("pref_widget_visual", null));

        ListPreference tempo = (ListPreference) impostazioni.findPreference("pref_tempo_minmax");
        assertEquals(14, tempo.getEntries().length);
        assertEquals("12 ore", tempo.getEntry().toString());
        ListPreference widget = (ListPreference) impostazioni.findPreference("pref_widget_visual");
        assertEquals("[1, 2, 3]", Arrays.toString(widget.getEntryValues()));
    }
}
