/*
 * Feeds the Casa tab a fixed three-floor answer and checks the rows it builds and the chart each
 * row opens through its dialog. It then swaps the answer for a single floor, holds the server, and
 * checks that the shown list only changes once the main looper runs again.
 */
package com.fenvatro.stazionemeteorologica;

import static com.fenvatro.stazionemeteorologica.ServerDiProva.aspetta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CasaTest {

    /**
     * Template with four slots in order: date, temperature, humidex, humidity. A humidex of "----"
     * is the case where the row's humidex text stays empty.
     */
    static final String PIANO = "{'temp':{'data':'%s','type':'Termoigrometro','sensor':'THGN132N','temp':'%s','humidex':'%s','higro':'%s'}}";

    private ServerDiProva server;

    @Before
    public void avvia() throws Exception {
        // rispondi returns the server, so the answer for export_casa.php is in place before any
        // activity starts. The keys temp_PT, temp_P1 and temp_PS come back as the rows Piano
        // Terra, Piano Primo and Piano Sottotetto, in that order.
        server = new ServerDiProva().rispondi("export_casa.php", "{'temp_PT':" + String.format(PIANO, "16/12 12:00", "21.1", "22.4", "49")
                + ",'temp_P1':" + String.format(PIANO, "16/12 12:00", "18.1", "----", "52")
                + ",'temp_PS':" + String.format(PIANO, "16/12 09:30", "13.1", "----", "56") + "}");
    }

    @After
    public void ferma() throws Exception {
        server.close();
    }

    private static String testo(View riga, int id) {
        return ((TextView) riga.findViewById(id)).getText().toString();
    }

    /** The three floors in order, humidex only where given; a row opens its floor's charts. */
    @Test
    public void iTrePianiEILoroGrafici() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(3);
        aspetta(() -> main.findViewById(R.id.listcasa) != null
                && ((ListView) main.findViewById(R.id.listcasa)).getAdapter() != null);
        assertTrue(server.contate("&page=4&key=") > 0);
        ListView lista = (ListView) main.findViewById(R.id.listcasa);
        assertEquals(3, lista.getAdapter().getCount());
        View[] righe = new View[3];
        for (int i = 0; i < 3; i++)
            righe[i] = lista.getAdapter().getView(i, null, lista);
        assertEquals("Piano Terra", testo(righe[0], R.id.sensore));
        assertEquals("21.1°C", testo(righe[0], R.id.stato));
        // The humidex text holds more than the bracketed value, so only containment is checked.
        assertTrue(testo(righe[0], R.id.t_humidex).contains("[ 22.4°c ]"));
        assertEquals("49 %", testo(righe[0], R.id.t_higro));
        assertEquals("Termoigrometro", testo(righe[0], R.id.t_sensor));
        assertEquals("Piano Primo", testo(righe[1], R.id.sensore));
        assertEquals("", testo(righe[1], R.id.t_humidex));
        assertEquals("Piano Sottotetto", testo(righe[2], R.id.sensore));
        assertEquals("16/12 09:30", testo(righe[2], R.id.data));

        // Each pair is a row and an item of the dialog that row opens. Row 0 with item 0 gives
        // temp0; row 2 (Sottotetto) with item 1 gives umi2, the humidity chart of that floor.
        String[] attesi = {"temp0", "umi2"};
        int[][] scelte = {{0, 0}, {2, 1}};
        for (int i = 0; i < scelte.length; i++) {
            shadowOf(lista).performItemClick(scelte[i][0]);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(scelte[i][1]);
            Intent intento = shadowOf(main).getNextStartedActivity();
            assertEquals(GraficiActivity.class.getName(), intento.getComponent().getClassName());
            assertEquals(attesi[i], intento.getStringExtra("id"));
        }

        // A reload with the ground floor only: the shown list changes on the UI thread, not before.
        server.rispondi("export_casa.php", "{'temp_PT':" + String.format(PIANO, "16/12 13:00", "21.3", "----", "48") + "}");
        // The latch is armed before the broadcast, so the reload's request is still held when the
        // looper idles.
        server.trattieni = new CountDownLatch(1);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("REFRESH_CASA"));
        // Idling runs the receiver that starts the reload.
        shadowOf(Looper.getMainLooper()).idle();
        server.trattieni.countDown();
        ServerDiProva.finisciSfondo();
        // Even after the latch is released, the adapter still has the old 3 rows: the new
        // single-row list is applied in a later main-looper pass, which aspetta waits for.
        assertEquals(3, lista.getAdapter().getCount());
        aspetta(() -> ((ListView) main.findViewById(R.id.listcasa)).getAdapter().getCount() == 1);
    }
}
