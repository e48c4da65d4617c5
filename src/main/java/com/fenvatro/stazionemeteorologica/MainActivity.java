/*
 * Builds the main screen: a ViewPager filled by SectionsPagerAdapter with four tab fragments, plus
 * an options menu. The refresh item reaches the tabs only through four LocalBroadcastManager
 * actions, one per tab, so the activity keeps no reference to the fragments it shows. The status
 * and settings items each start their own activity with an explicit Intent.
 */
package com.fenvatro.stazionemeteorologica;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Hosts the four tabs in a ViewPager; its menu refreshes them all, opens the sensor status and the
 * settings.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager viewPager = findViewById(R.id.container);
        // The adapter is given the support fragment manager, so that manager owns the fragments;
        // getItem is only asked for a position whose fragment the manager does not hold yet.
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each of the three handled ids returns true; any other id falls through to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.action_aggiorna:
                // Each tab listens for its own action while it is resumed.
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
                // The four actions go out in this fixed order; a tab that is not listening at that
                // moment simply misses its action and does not reload.
                lbm.sendBroadcast(new Intent("REFRESH_HOME"));
                lbm.sendBroadcast(new Intent("REFRESH_DETTAGLI"));
                lbm.sendBroadcast(new Intent("REFRESH_MAXMIN"));
                lbm.sendBroadcast(new Intent("REFRESH_CASA"));
                return true;
            case R.id.action_stato:
                startActivity(new Intent(this, StatoActivity.class));
                return true;
            case R.id.action_impostazioni:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps pager positions to the tab fragments and their titles; getItem, getPageTitle and
     * getCount must agree on the same four positions.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new tab1home();
                case 1:
                    return new tab2dettagli();
                case 2:
                    return new tab3minmax();
                // Position 3, and any other value, gives the Casa tab.
                default:
                    return new tab4casa();
            }
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The array is indexed directly, so a position outside 0 to 3 throws
            // ArrayIndexOutOfBoundsException.
            String[] titoli = {"Home", "Dettagli", "Min/Max", "Casa"};
            return titoli[position];
        }
    }
}
