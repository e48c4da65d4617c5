package com.fenvatro.stazionemeteorologica;

import static com.fenvatro.stazionemeteorologica.ServerDiProva.aspetta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    private static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void homeSenzaRispostaOConJsonSbagliato() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String errore = app.getString(R.string.error_server);
        aspetta(() -> toast().equals(errore));
        TextView temperatura = (TextView) main.findViewById(R.id.linearLayout5).findViewById(R.id.stato);
        assertEquals("", temperatura.getText().toString());

        server.rispondi("export_home.php", "{'temp_esterna':{}}");
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("REFRESH_HOME"));
        aspetta(() -> toast().startsWith("Json parsing error: "));
        assertEquals("", temperatura.getText().toString());
    }

    @Test
    public void statoConMenoDiQuattroSensori() {
        server.rispondi("stato.php", "{'stato':[{'sensor':'wind','data':'d','modello':'m','tempo':'3'}]}");
        StatoActivity stato = Robolectric.buildActivity(StatoActivity.class).setup().get();
        aspetta(() -> toast().startsWith("Json parsing error T4: "));
        ListView lista = (ListView) stato.findViewById(R.id.liststato);
        aspetta(() -> lista.getAdapter() != null);
        assertEquals(1, lista.getAdapter().getCount());
    }

    @Test
    public void graficoConJsonSbagliato() {
        server.rispondi("grafici_app.php", "{'dati':[{'d':'16/12 10:00'}]}");
        Robolectric.buildActivity(GraficiActivity.class, new Intent(app, GraficiActivity.class).putExtra("id", "pressione")).setup();
        aspetta(() -> toast().startsWith("Json parsing error: "));
    }

    /** Without an answer the widget keeps its readings' text and still shows its title. */
    @Test
    public void widgetSenzaRisposta() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        View widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(widget_temp.class, R.layout.widget_temp));
        aspetta(() -> ((TextView) widget.findViewById(R.id.appwidget_titolo)).getText().length() > 0);
        assertTrue(server.contate("export_widget.php") > 0);
        assertEquals("", ((TextView) widget.findViewById(R.id.appwidget_text)).getText().toString());
    }
}
