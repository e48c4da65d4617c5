/*
 * Lists the weather station's sensors, each with how long since it last reported and a status icon
 * in three levels. onResume and pull-to-refresh each start a new StatoSensori task. The task
 * fetches the status JSON off the main thread and turns each entry of its "stato" array into a row
 * map. onPostExecute then binds those rows to the ListView through a new SimpleAdapter. The flag
 * act, shared by the activity and the task, decides whether the task's pre and post steps handle a
 * progress dialog. datiList keeps the last rows that arrived, so a failed fetch redraws the
 * previous list.
 */
package com.fenvatro.stazionemeteorologica;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatoActivity extends AppCompatActivity {

    private String TAG = StatoActivity.class.getSimpleName();

    private ListView lv;

    /**
     * When true, the task's onPreExecute and onPostExecute deal with a progress dialog; the
     * refresh runnable sets it false before starting a fetch.
     */
    private boolean act;

    private static String url = "https://meteo-station.example/MeteoHUB/stato.php?export=on";

    private ProgressDialog pDialog;

    /**
     * The rows currently bound to the ListView; it is replaced only when a task ends with a
     * non-null list of rows.
     */
    private ArrayList<HashMap<String, String>> datiList;

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("Stato Sensori");
        setContentView(R.layout.activity_stato);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        datiList = new ArrayList<>();

        lv = findViewById(R.id.liststato);

        // prendo il riferimento al controllo e imposto il listener
        swipeRefreshLayout = findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {

                    // The spinner is switched on at once, and the fetch starts one second later on
                    // the main thread through a Handler. The spinner is switched off as soon as
                    // execute returns, so it does not wait for the download to finish.
                    @Override
                    public void onRefresh() {
                        // chiamo il metodo che aggiorna la listview
                        swipeRefreshLayout.setRefreshing(true);
                        (new Handler()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                act = false;
                                new StatoSensori().execute();
                                swipeRefreshLayout.setRefreshing(false);

                            }
                        }, 1000);
                    }
                }
        );

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // android.R.id.home is the up arrow enabled in onCreate; here it just finishes this
        // activity.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Runs on every return to the foreground, including the first start after onCreate, so the
     * list fills without a swipe; act keeps whatever value it already had.
     */
    @Override
    public void onResume() {
        super.onResume();
        new StatoSensori().execute();
    }

    /**
     * Downloads and parses the sensor status on a worker thread, then rebuilds the list adapter on
     * the UI thread; each instance can be executed only once, so every refresh creates a new one.
     */
    public class StatoSensori extends AsyncTask<Void, Void, Void> {

        // The rows this task read, or null when no reply came; the shown list is left alone here.
        ArrayList<HashMap<String, String>> righe;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (act == true) {
                // Mostro il ProgressDialog
                ProgressDialog dialog = new ProgressDialog(getBaseContext());
                dialog.setMessage("Recupero informazioni...");
                dialog.setCancelable(false);
                dialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();

            // effettua la chiamata al server
            String jsonStr = sh.makeServiceCall(url);

            Log.e(TAG, "Response from url: " + jsonStr);

            if (jsonStr != null) {
                try {

                    // Icons indexed by the status level 0, 1 or 2 that is derived below from the
                    // minutes value.
                    int ico[] = {R.drawable.ok_verde, R.drawable.ok_arancio, R.drawable.problema};
                    int result = 0;
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    JSONArray stato = jsonObj.getJSONArray("stato");

                    String nome_sensore = "";

                    // A new list for each run, so repeated runs do not stack duplicate rows.
                    righe = new ArrayList<>();

                    // With the "privata" preference on, every entry of the array is listed;
                    // otherwise only the first four are. If the reply has fewer than four entries,
                    // getJSONObject throws a JSONException, which the handler below catches.
                    boolean privata = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("privata", false);
                    int num_sensor;

                    if (privata == true)
                        num_sensor = stato.length();
                    else
                        num_sensor = 4;


                    for (int i = 0; i < num_sensor; i++) {


                        HashMap<String, String> sensore = new HashMap<>();


                        JSONObject s = stato.getJSONObject(i);

                        String sensor = s.getString("sensor");

                        // A sensor value that matches no case leaves nome_sensore holding the
                        // previous entry's name, or the empty string for the first entry.
                        switch (sensor) {
                            case "temp_esterna":
                                nome_sensore = "Termometro - Igrometro";
                                break;
                            case "pressione":
                                nome_sensore = "Barometro";
                                break;
                            case "wind":
                                nome_sensore = "Anemometro";
                                break;
                            case "rain":
                                nome_sensore = "Pluviometro";
                                break;
                            case "temp_pt":
                                nome_sensore = "Piano Terra";
                                break;
                            case "temp_p1":
                                nome_sensore = "Piano Primo";
                                break;
                            case "temp_ps":
                                nome_sensore = "Piano Sottotetto";
                                break;
                        }

                        sensore.put("sensore", nome_sensore);


                        String data = s.getString("data");
                        sensore.put("data", data);

                        String modello = s.getString("modello");
                        sensore.put("modello", modello);

                        Integer f = Integer.valueOf(s.getString("tempo"));

                        String stato_temp;
                        // The singular unit is used only for exactly 1, so 0 is shown as "0
                        // minuti".
                        if (f == 1)
                            stato_temp = " minuto";
                        else
                            stato_temp = " minuti";

                        sensore.put("tempo", f.toString() + stato_temp);

                        result = Integer.valueOf(s.getString("tempo"));

                        // Minutes map to icon levels, e.g. 10 gives 0 (green), 15 gives 1 (orange)
                        // and 25 gives 2. Zero and negative values also fall into level 0.
                        if (result <= 10)
                            result = 0;
                        else if ((result > 10) && (result <= 20))
                            result = 1;
                        else if (result > 20)
                            result = 2;


                        sensore.put("iconstato", Integer.toString(ico[result]));
                        // aggiungo il sensore al vettore
                        righe.add(sensore);
                    }

                }

                catch (final JSONException e) {
                    // righe already holds the rows built before the failing entry, so
                    // onPostExecute still shows that partial list.
                    Log.e(TAG, "Json parsing error T4: " + e.getMessage());
                    // A Toast must be shown from the UI thread, and doInBackground runs on a
                    // worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext().getApplicationContext(),
                                    "Json parsing error T4: " + e.getMessage(), Toast.LENGTH_LONG)
                                    .show();
                        }
                    });

                }
            } else {
                Log.e(TAG, "Couldn't get json from server.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getBaseContext().getApplicationContext(),
                                R.string.error_server,
                                Toast.LENGTH_LONG).show();

                    }
                });

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Nascondo il ProgressDialog
            if (act == true) {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();

                }
            }

            // When the server returned nothing, righe stays null and the adapter below is rebuilt
            // from the previous rows.
            if (righe != null)
                datiList = righe;

            // Aggiorno la ListView
            SimpleAdapter adapter = new SimpleAdapter(
                    StatoActivity.this, datiList,
                    R.layout.list_item_stato, new String[]{"sensore", "data", "modello",
                    "tempo", "iconstato"}, new int[]{R.id.sensore,
                    R.id.data, R.id.modello, R.id.stato, R.id.iconstato});
            // Keys pair with view ids by position, so "tempo" fills R.id.stato. SimpleAdapter
            // reads the "iconstato" string as a drawable resource id for its ImageView.
            lv.setAdapter(adapter);
        }


    }
}
