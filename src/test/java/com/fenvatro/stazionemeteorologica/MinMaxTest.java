package com.fenvatro.stazionemeteorologica;

import static com.fenvatro.stazionemeteorologica.ServerDiProva.aspetta;
import static com.fenvatro.stazionemeteorologica.ServerDiProva.vistaDi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MinMaxTest {

    static final String MINMAX = "{'temp_esterna':{'max':{'data':'13/12 15:00','temp':'11.0'},'min':{'data':'16/12 03:00','temp':'0.4'}},"
            + "'umidita':{'max':{'data':'15/12 03:00','higro':'98'},'min':{'data':'13/12 14:00','higro':'64'}},"
            + "'wind':{'max':{'data':'16/12 12:00','wind':'18.5','direzione':'ONO','gradi':'295','rosaventi':'Maestrale'},"
            + "'minwindchill':{'data':'15/12 03:00','wind':'13.7','direzione':'NO','gradi':'313','rosaventi':'Maestrale',"
            + "'realtemp':'1.2','wchill':'-2.7'}},"
            + "'pressione':{'max':{'data':'16/12 12:00','press':'1014.5'},'min':{'data':'14/12 17:00','press':'1005.4'}},"
            + "'pluviometro':{'rainmax':{'data':'15/12 05:45','rainrate':'5.8'}}}";

    private ServerDiProva server;
    private View minmax;

    @Before
    public void avvia() throws Exception {
        server = new ServerDiProva().rispondi("minmax=on", MINMAX);
    }

    @After
    public void ferma() throws Exception {
        server.close();
    }

    private void apri() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(2);
        aspetta(() -> (minmax = vistaDi(main, tab3minmax.class)) != null && testo(R.id.pl_rainratemax).length() > 0);
    }

    private String testo(int id) {
        return ((TextView) minmax.findViewById(id)).getText().toString();
    }

    @Test
    public void mostraIMassimiEIMinimiDelPeriodo() {
        apri();
        assertTrue(server.contate("&page=2&minmax=on&tempo=12HOURS") > 0);
        assertEquals("11.0 °C", testo(R.id.tmax));
        assertEquals("13/12 15:00", testo(R.id.tdatamax));
        assertEquals("0.4 °C", testo(R.id.tmin));
        assertEquals("98 %", testo(R.id.tumimax));
        assertEquals("64 %", testo(R.id.tumimin));
        assertEquals("18.5 km/h", testo(R.id.w_wind));
        assertEquals("ONO (295°)", testo(R.id.w_direzione));
        assertEquals("-2.7 °C", testo(R.id.wc_windchill));
        assertEquals("1.2 °C", testo(R.id.wc_temp_reale));
        assertEquals("NO (313°)", testo(R.id.wc_direzione));
        assertEquals("1014.5 hPa", testo(R.id.p_pressionemax));
        assertEquals("1005.4 hPa", testo(R.id.p_pressionemin));
        assertEquals("15/12 05:45", testo(R.id.pl_datamax));
        assertEquals("5.8 mm/h", testo(R.id.pl_rainratemax));
    }

    /** The spinner's position, first from pref_tempo_minmax, picks the period asked for. */
    @Test
    public void ilPeriodoSegueLoSpinner() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_tempo_minmax", "13").commit();
        apri();
        assertTrue(server.contate("&tempo=0") > 0);
        String[] tempi = {"1HOURS", "3HOURS", "6HOURS", "12HOURS", "24HOURS", "48HOURS", "3DAY", "7DAY",
                "15DAY", "30DAY", "60DAY", "180DAY", "365DAY"};
        Spinner spinner = (Spinner) minmax.findViewById(R.id.spinner);
        assertEquals(14, spinner.getCount());
        for (int i = 0; i < tempi.length; i++) {
            spinner.setSelection(i);
            String tempo = "&tempo=" + tempi[i];
            aspetta(() -> server.contate(tempo) > 0);
        }
    }
}
