package com.fenvatro.stazionemeteorologica;

import static com.fenvatro.stazionemeteorologica.ServerDiProva.aspetta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    static final String HOME = "{'temp_esterna':{'temp':{'temp':'8.1','higro':'68','humidex':'%s'}},"
            + "'wind':{'windnow':{'wind':'18.5','direzione':'ONO','gradi':'295','rosaventi':'Maestrale','wchill':'%s'}},"
            + "'pressione':{'press':{'press':'1014.5'}},"
            + "'pluviometro':{'rainrate':{'rainrate':'0.6'},'history':{'-24h':'3.0'},'dayrain':{'dayrain':'2'}}}";

    private ServerDiProva server;
    private MainActivity main;

    @Before
    public void avvia() throws Exception {
        server = new ServerDiProva().rispondi("export_home.php", String.format(HOME, "----", "5.1"));
    }

    @After
    public void ferma() throws Exception {
        server.close();
    }

    private void apri() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        aspetta(() -> vista(R.id.p_pressione).length() > 0);
    }

    private TextView vista(int id) {
        return (TextView) main.findViewById(R.id.swipe_container).findViewById(id);
    }

    @Test
    public void mostraLeLettureDellaStazione() {
        apri();
        assertTrue(server.contate("/MeteoHUB/export_home.php?uid=") > 0 && server.contate("&page=1") > 0);
        assertEquals("8.1°C", vista(R.id.stato).getText().toString());
        assertEquals("68 %", vista(R.id.t_higro).getText().toString());
        assertEquals("18.5 km/h", vista(R.id.w_wind).getText().toString());
        assertEquals("ONO (295°)", vista(R.id.w_direzione).getText().toString());
        assertEquals("Maestrale", vista(R.id.w_rosaventi).getText().toString());
        assertEquals("1014.5 hPa", vista(R.id.p_pressione).getText().toString());
        assertEquals("0.6 mm/h", vista(R.id.pl_rainrate).getText().toString());
        assertEquals("2 giorni", vista(R.id.pl_dayrain).getText().toString());
        assertTrue(vista(R.id.pl_history).getText().toString().startsWith("3.0 mm"));
        assertEquals(View.VISIBLE, vista(R.id.homelbltemp).getVisibility());

        // The compass arrow ends turned to the bearing.
        Animation rotazione = main.findViewById(R.id.imgfreccia).getAnimation();
        rotazione.initialize(10, 10, 10, 10);
        Transformation fine = new Transformation();
        rotazione.getTransformation(rotazione.getStartTime() + 1500, fine);
        float[] m = new float[9];
        fine.getMatrix().getValues(m);
        assertEquals(295 - 360, Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])), 0.5);
    }

    /** Wind chill in blue, humidex in red (over the wind chill), the row hidden when neither. */
    @Test
    public void temperaturaPercepita() {
        apri();
        TextView percepita = vista(R.id.tpercepita);
        assertTrue(percepita.getText().toString().contains("5.1°C"));
        assertEquals(Color.parseColor("#1a53ff"), percepita.getCurrentTextColor());

        ricarica(String.format(HOME, "31.0", "5.1"), () -> percepita.getText().toString().contains("31.0°C"));
        assertEquals(Color.parseColor("#aa0000"), percepita.getCurrentTextColor());
        assertEquals(View.VISIBLE, percepita.getVisibility());

        ricarica(String.format(HOME, "----", "-"), () -> percepita.getVisibility() == View.GONE);
        assertEquals(View.GONE, vista(R.id.lblpercepita).getVisibility());
    }

    private void ricarica(String json, BooleanSupplier fatto) {
        server.rispondi("export_home.php", json);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("REFRESH_HOME"));
        aspetta(fatto);
    }

    @Test
    public void lePreferenzeNascondonoDescrizioniEPercepita() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_home_descrizione", false).putBoolean("pref_home_percepita", false).commit();
        apri();
        for (int id : new int[]{R.id.homelbltemp, R.id.homelblumi, R.id.homelblvel, R.id.homelbldir, R.id.homelblnomeven,
                R.id.homelblpress, R.id.homelblrainrate, R.id.homelbltemp24h, R.id.homelbldayrain, R.id.tpercepita})
            assertEquals(View.GONE, vista(id).getVisibility());
    }

    @Test
    public void tirareGiuRicarica() {
        apri();
        int prima = server.contate("export_home.php");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_container);
        SwipeRefreshLayout.OnRefreshListener ascoltatore = ReflectionHelpers.getField(swipe, "mListener");
        ascoltatore.onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        aspetta(() -> server.contate("export_home.php") > prima);
    }

    /** Temperature card: a choice between the two charts; the others open theirs. */
    @Test
    public void leSchedeApronoIGrafici() {
        apri();
        String[] attesi = {"temperatura", "umidita", "pressione", "wind", "rain"};
        int[] schede = {R.id.linearLayout5, R.id.linearLayout5, R.id.linearLayout, R.id.linearLayout4, R.id.linearLayout2};
        for (int i = 0; i < schede.length; i++) {
            main.findViewById(schede[i]).performClick();
            if (i < 2)
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            Intent intento = shadowOf(main).getNextStartedActivity();
            assertEquals(GraficiActivity.class.getName(), intento.getComponent().getClassName());
            assertEquals(attesi[i], intento.getStringExtra("id"));
        }
    }
}
