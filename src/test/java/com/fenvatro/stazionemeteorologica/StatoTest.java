package com.fenvatro.stazionemeteorologica;

import static com.fenvatro.stazionemeteorologica.ServerDiProva.aspetta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StatoTest {

    private ServerDiProva server;

    @Before
    public void avvia() throws Exception {
        StringBuilder stato = new StringBuilder("{'stato':[");
        String[] sensori = {"temp_esterna", "pressione", "wind", "rain", "temp_pt", "temp_p1", "temp_ps"};
        String[] tempi = {"1", "10", "20", "21", "0", "0", "150"};
        for (int i = 0; i < sensori.length; i++)
            stato.append(i > 0 ? "," : "").append("{'sensor':'").append(sensori[i]).append("','data':'16/12 12:0")
                    .append(i).append("','modello':'M").append(i).append("','tempo':'").append(tempi[i]).append("'}");
        server = new ServerDiProva().rispondi("stato.php?export=on", stato + "]}");
    }

    @After
    public void ferma() throws Exception {
        server.close();
    }

    /** The first four sensors, each with its age and the icon of that age; pull to reload; up closes. */
    @Test
    public void statoDeiSensori() throws Exception {
        StatoActivity stato = Robolectric.buildActivity(StatoActivity.class).setup().get();
        ListView lista = (ListView) stato.findViewById(R.id.liststato);
        aspetta(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 0);
        assertEquals("Stato Sensori", stato.getTitle().toString());
        assertEquals(4, lista.getAdapter().getCount());
        String[] nomi = {"Termometro - Igrometro", "Barometro", "Anemometro", "Pluviometro"};
        String[] tempi = {"1 minuto", "10 minuti", "20 minuti", "21 minuti"};
        int[] icone = {R.drawable.ok_verde, R.drawable.ok_verde, R.drawable.ok_arancio, R.drawable.problema};
        for (int i = 0; i < 4; i++) {
            View riga = lista.getAdapter().getView(i, null, lista);
            assertEquals(nomi[i], ((TextView) riga.findViewById(R.id.sensore)).getText().toString());
            assertEquals("16/12 12:0" + i, ((TextView) riga.findViewById(R.id.data)).getText().toString());
            assertEquals("M" + i, ((TextView) riga.findViewById(R.id.modello)).getText().toString());
            assertEquals(tempi[i], ((TextView) riga.findViewById(R.id.stato)).getText().toString());
            ImageView icona = (ImageView) riga.findViewById(R.id.iconstato);
            assertEquals(icone[i], shadowOf(icona.getDrawable()).getCreatedFromResId());
        }

        // The reload reads one sensor only: the shown list changes on the UI thread, not before.
        server.rispondi("stato.php?export=on", "{'stato':[{'sensor':'wind','data':'d','modello':'m','tempo':'3'}]}");
        int prima = server.contate("stato.php");
        server.trattieni = new CountDownLatch(1);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) stato.findViewById(R.id.swipe_container);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        server.trattieni.countDown();
        ServerDiProva.finisciSfondo();
        assertTrue(server.contate("stato.php") > prima);
        assertEquals(4, lista.getAdapter().getCount());
        aspetta(() -> lista.getAdapter().getCount() == 1);

        stato.onOptionsItemSelected(new PopupMenu(stato, lista).getMenu().add(0, android.R.id.home, 0, "su"));
        assertTrue(stato.isFinishing());
    }
}
