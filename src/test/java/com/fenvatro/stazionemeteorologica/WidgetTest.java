package com.fenvatro.stazionemeteorologica;

import static com.fenvatro.stazionemeteorologica.ServerDiProva.aspetta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private ServerDiProva server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private View widget;

    @Before
    public void avvia() throws Exception {
        server = new ServerDiProva().rispondi("export_widget.php", "{'temp_esterna':{'temp':{'temp':'8.1','higro':'68'}}}");
    }

    @After
    public void ferma() throws Exception {
        server.close();
    }

    private String testo(int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private void crea() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(widget_temp.class, R.layout.widget_temp);
        widget = shadowOf(manager).getViewFor(id);
        aspetta(() -> testo(R.id.appwidget_text).length() > 0);
    }

    /** On update: the readings, the title, the time, the colours; a tap opens the app. */
    @Test
    public void ilWidgetMostraLeLetture() {
        crea();
        assertTrue(server.contate("/MeteoHUB/export_widget.php?uid=1") > 0 && server.contate("&page=5") > 0);
        assertEquals("8.1°c - 68%", testo(R.id.appwidget_text));
        assertEquals("Meteo Lioni", testo(R.id.appwidget_titolo));
        assertTrue(testo(R.id.appwidget_data).matches("\\d\\d/\\d\\d/\\d\\d - \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(0xFFFFFFFF, ((TextView) widget.findViewById(R.id.appwidget_text)).getCurrentTextColor());
        assertEquals(0x80000000, ((ColorDrawable) widget.findViewById(R.id.relativeLayoutWidget).getBackground()).getColor());

        widget.findViewById(R.id.relativeLayoutWidget).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** pref_widget_visual picks the readings; an empty title falls back; title and time can be hidden. */
    @Test
    public void lePreferenzeDelWidget() throws Exception {
        prefs.edit().putString("pref_widget_visual", "2").putString("txt_widget_titolo", "").commit();
        crea();
        assertEquals("8.1°c", testo(R.id.appwidget_text));
        assertEquals("Meteo Lioni", testo(R.id.appwidget_titolo));

        prefs.edit().putString("pref_widget_visual", "3").putString("txt_widget_titolo", "Casa")
                .putBoolean("widget_ora", false).commit();
        widget_temp.buildButtonPendingIntent(app).send();
        aspetta(() -> testo(R.id.appwidget_text).equals("68%"));
        assertEquals("Casa", testo(R.id.appwidget_titolo));
        assertEquals(View.GONE, widget.findViewById(R.id.appwidget_data).getVisibility());

        prefs.edit().putBoolean("widget_titolo", false).commit();
        widget_temp.buildButtonPendingIntent(app).send();
        aspetta(() -> widget.findViewById(R.id.appwidget_titolo).getVisibility() == View.GONE);
    }
}
