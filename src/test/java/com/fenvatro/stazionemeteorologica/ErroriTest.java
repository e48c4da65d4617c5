/*
 * Runs the tabs, the status screen, the charts and the widget against a server that answers
 * missing or malformed data, and checks the toast shown, that fields stay empty and that dialogs
 * close. One test drives the pager and the activity lifecycle while loads are held, so that
 * results arrive after their views or screen are gone.
 */
package com.fenvatro.stazionemeteorologica;

import static com.fenvatro.stazionemeteorologica.ServerDiProva.aspetta;
import static com.fenvatro.stazionemeteorologica.ServerDiProva.vistaDi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** No answer gives the error_server toast, bad JSON the parsing toast; the screens stay usable. */
@RunWith(RobolectricTestRunner.class)
public class ErroriTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServerDiProva server;

    @Before
    public void avvia() throws Exception {
        server = new ServerDiProva();
    }

    @After
    public void ferma() throws Exception {
        server.close();
    }

    /**
     * The latest toast text is null before any toast; the empty string keeps the equals and
     * startsWith checks from throwing.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void homeSenzaRispostaOConJsonSbagliato() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String errore = app.getString(R.string.error_server);
        // No answer is set for export_home.php yet, so the first load ends in the error_server
        // toast and the temperature stays empty.
        aspetta(() -> toast().equals(errore));
        TextView temperatura = (TextView) main.findViewById(R.id.linearLayout5).findViewById(R.id.stato);
        assertEquals("", temperatura.getText().toString());

        // temp_esterna without its temp object is valid JSON but fails parsing, giving the "Json
        // parsing error: " toast.
        server.rispondi("export_home.php", "{'temp_esterna':{}}");
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("REFRESH_HOME"));
        aspetta(() -> toast().startsWith("Json parsing error: "));
        assertEquals("", temperatura.getText().toString());

        // A reply cut short after the temperature is no reading either.
        server.rispondi("export_home.php", "{'temp_esterna':{'temp':{'temp':'8.1','higro':'68','humidex':'----'}}}");
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("REFRESH_HOME"));
        // The exact message shows parsing stops at the missing wind key, and the temperature
        // already read is not shown either.
        aspetta(() -> toast().equals("Json parsing error: No value for wind"));
        assertEquals("", temperatura.getText().toString());
    }

    /** The pager lets the views of far tabs go: a load that ends after that leaves them be. */
    @Test
    public void caricamentiCheFinisconoDopoLaVista() throws Exception {
        // rispondi chains, setting answers for Home, Min/Max and Dettagli in one statement.
        server.rispondi("export_home.php", String.format(HomeTest.HOME, "----", "5.1"))
                .rispondi("minmax=on", MinMaxTest.MINMAX).rispondi("export.php?", DettagliTest.DETTAGLI);
        server.trattieni = new CountDownLatch(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pagine = (ViewPager) main.findViewById(R.id.container);
        // Jumping straight to item 3 with no smooth scroll makes the pager drop the views of tabs
        // 0 and 1 while their loads are still held.
        pagine.setCurrentItem(3, false);
        assertNull(vistaDi(main, tab1home.class));
        assertNull(vistaDi(main, tab2dettagli.class));
        // The released loads finish with no view left to fill.
        server.finisci();

        server.trattieni = new CountDownLatch(1);
        // Second round: the Min/Max reload is held, then the pager moves back to 0 so the Min/Max
        // view is dropped before it ends.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("REFRESH_MAXMIN"));
        shadowOf(Looper.getMainLooper()).idle();
        pagine.setCurrentItem(0, false);
        assertNull(vistaDi(main, tab3minmax.class));
        server.finisci();
        // The rebuilt Home view shows its pressure, so the late Min/Max result left the screen
        // working.
        assertEquals("1014.5 hPa", ((TextView) vistaDi(main, tab1home.class).findViewById(R.id.p_pressione)).getText().toString());
    }

    /** The screen is closed while its loads run: their dialogs go; the server fails: only a toast. */
    @Test
    public void erroreDopoAverLasciatoLoSchermo() throws Exception {
        server.trattieni = new CountDownLatch(1);
        ActivityController<MainActivity> controllo = Robolectric.buildActivity(MainActivity.class).setup();
        LocalBroadcastManager.getInstance(controllo.get()).sendBroadcast(new Intent("REFRESH_HOME"));
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is paused, stopped and destroyed while the load is held; every dialog is
        // already dismissed before the server finishes.
        controllo.pause().stop().destroy();
        for (Dialog dialogo : ShadowDialog.getShownDialogs())
            assertFalse(dialogo.isShowing());
        server.finisci();
        // The failed load after destruction shows only the error_server toast.
        assertEquals(app.getString(R.string.error_server), toast());
    }

    @Test
    public void statoConMenoDiQuattroSensori() {
        // One stato entry: the T4 parsing error is shown, yet the list still gets one row.
        server.rispondi("stato.php", "{'stato':[{'sensor':'wind','data':'d','modello':'m','tempo':'3'}]}");
        StatoActivity stato = Robolectric.buildActivity(StatoActivity.class).setup().get();
        aspetta(() -> toast().startsWith("Json parsing error T4: "));
        ListView lista = (ListView) stato.findViewById(R.id.liststato);
        aspetta(() -> lista.getAdapter() != null);
        assertEquals(1, lista.getAdapter().getCount());
    }

    @Test
    public void graficoConJsonSbagliato() {
        // A single entry with only the date key fails parsing of the chart data.
        server.rispondi("grafici_app.php", "{'dati':[{'d':'16/12 10:00'}]}");
        GraficiActivity grafici = Robolectric.buildActivity(GraficiActivity.class,
                new Intent(app, GraficiActivity.class).putExtra("id", "pressione")).setup().get();
        aspetta(() -> toast().startsWith("Json parsing error: "));

        // With no data the chart's toggles have nothing to change.
        Menu menu = new PopupMenu(grafici, grafici.findViewById(R.id.chart1)).getMenu();
        grafici.onCreateOptionsMenu(menu);
        for (int id : new int[]{R.id.actionToggleValues, R.id.actionToggleFilled, R.id.actionToggleCircles,
                R.id.actionToggleCubic, R.id.actionToggleHorizontalCubic, R.id.actionToggleStepped})
            assertTrue(grafici.onOptionsItemSelected(menu.findItem(id)));
    }

    /** Without an answer the widget keeps its readings' text and still shows its title. */
    @Test
    public void widgetSenzaRisposta() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The shadow AppWidgetManager creates a widget of this provider, which triggers onUpdate
        // and so the export_widget.php request.
        View widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(widget_temp.class, R.layout.widget_temp));
        aspetta(() -> ((TextView) widget.findViewById(R.id.appwidget_titolo)).getText().length() > 0);
        assertTrue(server.contate("export_widget.php") > 0);
        // The title is set although no answer came, while the readings' text stays empty.
        assertEquals("", ((TextView) widget.findViewById(R.id.appwidget_text)).getText().toString());
    }
}
