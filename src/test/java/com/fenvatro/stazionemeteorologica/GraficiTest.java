/*
 * Opens GraficiActivity with an id extra against three fixed readings and checks its title, the
 * requested URL, the Max and Min limit lines, the axis formatters, a tap on a point, the day
 * spinner, the menu toggles, saving and the up arrow. apri builds a fresh activity per call and
 * waits until the chart has data.
 */
package com.fenvatro.stazionemeteorologica;

import static com.fenvatro.stazionemeteorologica.ServerDiProva.aspetta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.LineDataSet;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GraficiTest {

    private ServerDiProva server;
    private GraficiActivity grafici;
    private LineChart chart;

    @Before
    public void avvia() throws Exception {
        // Three points with columns t, p, w and m. Their ranges give the expected labels: t from
        // 10.2 to 87.6, p from 1005.4 to 1014.5, w up to 18.5 and m up to 1.2; the humidity ids
        // expect 88 and 10, which are t rounded to whole numbers.
        server = new ServerDiProva().rispondi("grafici_app.php", "{'dati':[{'d':'16/12 10:00','t':10.2,'p':1010.0,'w':5.0,'m':0.4},"
                + "{'d':'16/12 11:00','t':41.3,'p':1005.4,'w':0.0,'m':0.0},{'d':'16/12 12:00','t':87.6,'p':1014.5,'w':18.5,'m':1.2}]}");
    }

    @After
    public void ferma() throws Exception {
        server.close();
    }

    private void apri(String id) {
        Intent intento = new Intent(RuntimeEnvironment.getApplication(), GraficiActivity.class).putExtra("id", id);
        grafici = Robolectric.buildActivity(GraficiActivity.class, intento).setup().get();
        chart = (LineChart) grafici.findViewById(R.id.chart1);
        aspetta(() -> chart.getData() != null);
    }

    /**
     * Limit line labels joined with ';' in the axis's order, Max before Min.
     */
    private String etichette() {
        StringBuilder s = new StringBuilder();
        for (LimitLine l : chart.getAxisLeft().getLimitLines())
            s.append(l.getLabel()).append(';');
        return s.toString();
    }

    /** Loads the sensor's readings, labels the X axis, draws Max and Min, a tap shows a point. */
    @Test
    public void caricaEMostraIlGrafico() {
        apri("pressione");
        assertEquals("Grafico Pressione", grafici.getTitle().toString());
        assertTrue(server.contate("/MeteoHUB/grafici_app.php?sensor=press&day=2&page=6") > 0);
        assertEquals(3, chart.getData().getDataSetByIndex(0).getEntryCount());
        // X value 1 is the second entry, whose date is 16/12 11:00.
        assertEquals("16/12 11:00", chart.getXAxis().getValueFormatter().getFormattedValue(1f, chart.getXAxis()));
        assertEquals("Max: 1014.5 hPa;Min: 1005.4 hPa;", etichette());
        // 1013.6 is shown as 1014 hPa, so the left axis rounds to a whole number.
        assertEquals("1014 hPa", chart.getAxisLeft().getValueFormatter().getFormattedValue(1013.6f, chart.getAxisLeft()));

        // An ACTION_UP 31 px in from the right edge at half height selects the last point, 16/12
        // 12:00 with 1014.5 hPa.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, chart.getWidth() - 31, chart.getHeight() / 2f, 0));
        assertEquals("Data: 16/12 12:00 - Pressione: 1014.5 hPa", ((TextView) grafici.findViewById(R.id.txtValue)).getText().toString());
    }

    /** Each id: its title, its sensor, its unit; wind and rain start from 0 with no Min. */
    @Test
    public void ogniSensoreHaTitoloUrlEUnita() {
        // Each row holds the id extra, the expected title, the sensor parameter in the URL and the
        // expected limit labels.
        String[][] casi = {
                {"temperatura", "Grafico Temperatura", "temp", "Max: 87.6 °c;Min: 10.2 °c;"},
                {"umidita", "Grafico Umidità", "humi", "Max: 88 %;Min: 10 %;"},
                {"wind", "Grafico Vento", "wind", "Max: 18.5 km/h;"},
                {"rain", "Grafico Pioggia", "rain", "Max: 1.2 mm;"},
                {"temp0", "Grafico Temp. Piano Terra", "temp0", "Max: 87.6 °c;Min: 10.2 °c;"},
                {"temp1", "Grafico Temp. Piano Primo", "temp1", "Max: 87.6 °c;Min: 10.2 °c;"},
                {"temp2", "Grafico Temp. Sottotetto", "temp2", "Max: 87.6 °c;Min: 10.2 °c;"},
                {"umi0", "Grafico Umidità Piano Terra", "umi0", "Max: 88 %;Min: 10 %;"},
                {"umi1", "Grafico Umidità Piano Primo", "umi1", "Max: 88 %;Min: 10 %;"},
                {"umi2", "Grafico Umidità Sottotetto", "umi2", "Max: 88 %;Min: 10 %;"}};
        for (String[] caso : casi) {
            apri(caso[0]);
            assertEquals(caso[1], grafici.getTitle().toString());
            assertTrue(caso[0], server.contate("sensor=" + caso[2] + "&day=2&page=6") > 0);
            assertEquals(caso[0], caso[3], etichette());
            // When a Min line is drawn the axis minimum is left unset and reads null; wind and
            // rain have no Min and the axis is fixed at 0.
            if (caso[3].contains("Min"))
                assertNull(chart.getAxisLeft().getAxisMinimum());
            else
                assertEquals(0f, chart.getAxisLeft().getAxisMinimum(), 0f);
        }
    }

    @Test
    public void loSpinnerSceglieIGiorni() {
        apri("wind");
        // Spinner positions map in order to 1, 2, 3, 7, 15, 30 and 60 days; each selection must
        // send a request with that day.
        String[] giorni = {"1", "2", "3", "7", "15", "30", "60"};
        Spinner spinner = (Spinner) grafici.findViewById(R.id.spinnerGraph);
        assertEquals(giorni.length, spinner.getCount());
        for (int i = 0; i < giorni.length; i++) {
            spinner.setSelection(i);
            String richiesta = "sensor=wind&day=" + giorni[i] + "&page=6";
            aspetta(() -> server.contate(richiesta) > 0);
        }
    }

    /** Every item of the menu line does its part; the up arrow goes back. */
    @Test
    public void ilMenuCambiaIlGrafico() {
        apri("pressione");
        Menu menu = new PopupMenu(grafici, chart).getMenu();
        grafici.onCreateOptionsMenu(menu);
        assertEquals(13, menu.size());
        LineDataSet set = (LineDataSet) chart.getData().getDataSetByIndex(0);
        // The line starts in CUBIC_BEZIER mode, so the cubic toggle below turns it LINEAR.
        assertEquals(LineDataSet.Mode.CUBIC_BEZIER, set.getMode());

        scegli(menu, R.id.actionToggleValues);
        assertTrue(set.isDrawValuesEnabled());
        scegli(menu, R.id.actionToggleHighlight);
        assertFalse(chart.getData().isHighlightEnabled());
        // Filling starts on and circles start off, so one toggle each gives false and true.
        scegli(menu, R.id.actionToggleFilled);
        assertFalse(set.isDrawFilledEnabled());
        scegli(menu, R.id.actionToggleCircles);
        assertTrue(set.isDrawCirclesEnabled());
        scegli(menu, R.id.actionToggleCubic);
        assertEquals(LineDataSet.Mode.LINEAR, set.getMode());
        scegli(menu, R.id.actionToggleHorizontalCubic);
        assertEquals(LineDataSet.Mode.HORIZONTAL_BEZIER, set.getMode());
        scegli(menu, R.id.actionToggleStepped);
        assertEquals(LineDataSet.Mode.STEPPED, set.getMode());
        scegli(menu, R.id.actionTogglePinch);
        assertTrue(chart.isPinchZoomEnabled());
        scegli(menu, R.id.actionToggleAutoScaleMinMax);
        assertTrue(chart.isAutoScaleMinMaxEnabled());
        scegli(menu, R.id.animateX);
        scegli(menu, R.id.animateY);
        scegli(menu, R.id.animateXY);

        scegli(menu, R.id.actionSave);
        assertEquals("Saving SUCCESSFUL!", ShadowToast.getTextOfLatestToast());
        // The save writes one PNG whose name starts with "title" into external storage.
        File[] salvati = Environment.getExternalStorageDirectory().listFiles((d, nome) -> nome.startsWith("title") && nome.endsWith(".png"));
        assertEquals(1, salvati.length);

        assertFalse(grafici.isFinishing());
        // An item with android.R.id.home stands for the up arrow, which finishes the activity.
        grafici.onOptionsItemSelected(menu.add(0, android.R.id.home, 0, "su"));
        assertTrue(grafici.isFinishing());
    }

    private void scegli(Menu menu, int id) {
        assertTrue(grafici.onOptionsItemSelected(menu.findItem(id)));
    }
}
