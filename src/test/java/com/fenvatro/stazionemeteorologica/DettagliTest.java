/*
 * Checks the Dettagli tab against one fixed export.php answer: the text and unit of every field,
 * which rows are shut or shown according to two preferences, and that overlapping loads leave no
 * progress dialog open. apri builds a fresh MainActivity each time and waits for the pressure text
 * before any check.
 */
package com.fenvatro.stazionemeteorologica;

import static com.fenvatro.stazionemeteorologica.ServerDiProva.aspetta;
import static com.fenvatro.stazionemeteorologica.ServerDiProva.vistaDi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DettagliTest {

    /**
     * Four sensor groups. history holds eleven periods plus tot; the two six-line texts checked
     * below are those twelve values in this order, -1h to -48h for hours and -3d to -2m followed
     * by tot for days.
     */
    static final String DETTAGLI = "{'temp_esterna':{'temp':{'data':'16/12/2026 12:00','type':'Termoigrometro','sensor':'THGR810',"
            + "'temp':'8.1','higro':'68','humidex':'----','dewpoint':'2.6'}},"
            + "'wind':{'windnow':{'data':'16/12/2026 12:01','sensor':'WGR800','wind':'18.5','avg':'18.1','direzione':'ONO',"
            + "'gradi':'295','rosaventi':'Maestrale','wchill':'5.1'}},"
            + "'pressione':{'press':{'data':'16/12/2026 12:02','sensor':'BTHR918','press':'1014.5'}},"
            + "'pluviometro':{'rainrate':{'data':'16/12/2026 11:45','sensor':'PCR800','rainrate':'0.6'},"
            + "'history':{'-1h':'0.6','-3h':'2.6','-6h':'3.0','-12h':'3.0','-24h':'3.0','-48h':'20.6',"
            + "'-3d':'20.6','-7d':'20.6','-15d':'20.6','-1m':'20.6','-2m':'20.6','tot':'99.9'}}}";

    private ServerDiProva server;
    /**
     * Root view of the Dettagli tab, replaced by each call to apri.
     */
    private View dettagli;

    @Before
    public void avvia() throws Exception {
        server = new ServerDiProva().rispondi("export.php?", DETTAGLI);
    }

    @After
    public void ferma() throws Exception {
        server.close();
    }

    private void apri() {
        // The activity is built anew on each call, so preferences changed in between are read
        // again.
        dettagli = vistaDi(Robolectric.buildActivity(MainActivity.class).setup().get(), tab2dettagli.class);
        aspetta(() -> testo(R.id.p_pressione).length() > 0);
    }

    private String testo(int id) {
        return ((TextView) dettagli.findViewById(id)).getText().toString();
    }

    /**
     * The maximum height stands for visibility here: 0 means the row is shut, the height of the
     * stato row means it is shown.
     */
    private int altezza(int id) {
        return ((TextView) dettagli.findViewById(id)).getMaxHeight();
    }

    @Test
    public void mostraTuttiICampiDeiSensori() {
        apri();
        assertTrue(server.contate("/MeteoHUB/export.php?uid=") > 0 && server.contate("&page=2") > 0);
        assertEquals("Temperatura e Umidità", testo(R.id.sensore));
        assertEquals("16/12/2026 12:00", testo(R.id.data));
        assertEquals("Termoigrometro", testo(R.id.t_sensor));
        assertEquals("8.1 °C", testo(R.id.stato));
        assertEquals("68 %", testo(R.id.t_higro));
        assertEquals("2.6 °C", testo(R.id.t_dewpoint));
        assertEquals("---- °C", testo(R.id.t_humidex));
        assertEquals("16/12/2026 12:01", testo(R.id.w_data));
        assertEquals("WGR800", testo(R.id.w_sensor));
        // The average, 18.1, not the current wind of 18.5.
        assertEquals("18.1 km/h", testo(R.id.w_windavg));
        // The direction and the degrees are joined into one text, ONO and 295 giving "ONO (295°)".
        assertEquals("ONO (295°)", testo(R.id.w_direzione));
        assertEquals("Maestrale", testo(R.id.w_rosaventi));
        assertEquals("5.1 °C", testo(R.id.w_wchill));
        assertEquals("BTHR918", testo(R.id.p_sensor));
        assertEquals("1014.5 hPa", testo(R.id.p_pressione));
        assertEquals("0.6 mm/h", testo(R.id.pl_rainrate));
        assertEquals("0.6 mm\n2.6 mm\n3.0 mm\n3.0 mm\n3.0 mm\n20.6 mm\n", testo(R.id.pl_historyore));
        assertEquals("20.6 mm\n20.6 mm\n20.6 mm\n20.6 mm\n20.6 mm\n99.9 mm\n", testo(R.id.pl_historygiorni));
    }

    /** By default the sensor rows are shut and the date rows shown; the preferences turn both. */
    @Test
    public void righeDiSensoriEDateSecondoLePreferenze() {
        apri();
        // The height of the temperature row serves as the reference height of a shown row.
        int riga = dettagli.findViewById(R.id.stato).getHeight();
        assertTrue(riga > 0);
        for (int id : new int[]{R.id.t_sensor, R.id.lbltsensor, R.id.w_sensor, R.id.lblrsensor})
            assertEquals(0, altezza(id));
        for (int id : new int[]{R.id.data, R.id.lbltdata, R.id.pl_data, R.id.lblpldata})
            assertEquals(riga, altezza(id));

        // commit writes synchronously, so the next apri already reads both new values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_sensori", true).putBoolean("pref_data", false).commit();
        apri();
        for (int id : new int[]{R.id.t_sensor, R.id.lbltsensor, R.id.p_sensor, R.id.lblpsensor})
            assertEquals(dettagli.findViewById(R.id.stato).getHeight(), altezza(id));
        for (int id : new int[]{R.id.data, R.id.lbltdata, R.id.w_data, R.id.lblwdata})
            assertEquals(0, altezza(id));
    }

    /** A refresh and a pull while the tab's first load runs: once all end, no progress dialog stays. */
    @Test
    public void iDialoghiSiChiudonoAncheConCaricamentiSovrapposti() throws Exception {
        // The latch is armed before the activity exists, so the tab's first load is held from the
        // start.
        server.trattieni = new CountDownLatch(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(1);
        dettagli = vistaDi(main, tab2dettagli.class);
        // The broadcast and the pull below start two more loads while the first is still held, so
        // three loads overlap.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("REFRESH_DETTAGLI"));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) dettagli.findViewById(R.id.swipe_container);
        // Reflection reads SwipeRefreshLayout's private mListener field and calls onRefresh on it
        // the way a pull gesture would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // Idling one second of clock time runs the posted work; the server still holds, so a
        // dialog is showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        server.finisci();
        // Once the server finishes, the pressure text is filled and none of the dialogs shown
        // during the test remains showing.
        assertEquals("1014.5 hPa", testo(R.id.p_pressione));
        for (Dialog dialogo : ShadowDialog.getShownDialogs())
            assertFalse(dialogo.isShowing());
    }
}
