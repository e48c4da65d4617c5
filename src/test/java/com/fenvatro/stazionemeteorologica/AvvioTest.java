/*
 * Checks the launcher, the pager and the main menu, each test against a fresh ServerDiProva. The
 * refresh test reads the server's request counts before and after the menu click to tell which
 * tabs reloaded, and counts the dialogs shown to see that only one new one appeared.
 */
package com.fenvatro.stazionemeteorologica;

import static com.fenvatro.stazionemeteorologica.ServerDiProva.aspetta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AvvioTest {

    /**
     * Robolectric's application, used here for the package manager and the package name.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ServerDiProva server;

    @Before
    public void avvia() throws Exception {
        // A new server for each test, closed in ferma, so request counts never carry over between
        // tests.
        server = new ServerDiProva();
    }

    @After
    public void ferma() throws Exception {
        server.close();
    }

    /** The launcher opens MainActivity with its four tabs. */
    @Test
    public void ilLauncherApreLeQuattroSchede() {
        // The launch intent comes from the manifest; the assertion below checks it names
        // SplashActivity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        // SplashActivity calls finish right after startActivity, so it is already finishing when
        // setup returns.
        assertTrue(splash.isFinishing());
        Intent intento = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intento.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, intento).setup().get();
        PagerAdapter schede = ((ViewPager) main.findViewById(R.id.container)).getAdapter();
        assertEquals(4, schede.getCount());
        String[] titoli = {"Home", "Dettagli", "Min/Max", "Casa"};
        Class<?>[] classi = {tab1home.class, tab2dettagli.class, tab3minmax.class, tab4casa.class};
        // getItem builds a new fragment on each call, so only its class is compared with the
        // expected one.
        for (int i = 0; i < 4; i++) {
            assertEquals(titoli[i], schede.getPageTitle(i));
            assertEquals(classi[i], ((MainActivity.SectionsPagerAdapter) schede).getItem(i).getClass());
        }
    }

    /** Aggiorna reloads every resumed tab, with the progress dialog on the visible one only. */
    @Test
    public void aggiornaRicaricaLeSchede() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // At start the pager also creates the neighbouring Dettagli tab, whose request carries
        // page=2, next to Home's export_home.php.
        aspetta(() -> server.contate("export_home.php") > 0 && server.contate("page=2") > 0);
        // Counts are taken after the first loads, so the next wait asks for strictly more requests
        // from both tabs.
        int home = server.contate("export_home.php"), dettagli = server.contate("page=2");
        int dialoghi = ShadowDialog.getShownDialogs().size();
        shadowOf(main).clickMenuItem(R.id.action_aggiorna);
        aspetta(() -> server.contate("export_home.php") > home && server.contate("page=2") > dettagli);
        // Both resumed tabs reload, yet exactly one new dialog appears, and it is a
        // ProgressDialog.
        assertEquals(dialoghi + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(3);
        aspetta(() -> server.contate("minmax=on") > 0 && server.contate("page=4") > 0);
        int minmax = server.contate("minmax=on"), casa = server.contate("page=4");
        shadowOf(main).clickMenuItem(R.id.action_aggiorna);
        aspetta(() -> server.contate("minmax=on") > minmax && server.contate("page=4") > casa);
    }

    /** The menu opens the sensors' status and the settings. */
    @Test
    public void ilMenuApreStatoEImpostazioni() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A PopupMenu supplies a real Menu to inflate into; its size of 3 matches the three ids
        // onOptionsItemSelected handles.
        Menu menu = new PopupMenu(main, main.findViewById(R.id.container)).getMenu();
        main.onCreateOptionsMenu(menu);
        assertEquals(3, menu.size());
        // getNextStartedActivity consumes the intent it returns, so the second call sees the
        // settings intent and not the status one again.
        main.onOptionsItemSelected(menu.findItem(R.id.action_stato));
        assertEquals(StatoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.onOptionsItemSelected(menu.findItem(R.id.action_impostazioni));
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
