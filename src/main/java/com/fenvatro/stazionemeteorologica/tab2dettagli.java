/*
 * Shows the weather station's detailed readings (outdoor temperature and humidity, wind, pressure
 * and rain) in a pager tab, fetched as JSON from a remote export service. Each refresh goes
 * through aggiornadati, which starts a new GetDati task, whether it comes from onResume, a local
 * "REFRESH_DETTAGLI" broadcast or a swipe. The task parses the reply off the UI thread into four
 * maps, then fills the views in onPostExecute, where preferences decide whether sensor and date
 * rows are shown. The act flag, set just before each fetch, decides whether a progress dialog
 * appears, and that dialog is kept in the shared pDialog field.
 */
package com.fenvatro.stazionemeteorologica;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lifecycle methods call getContext() to reach LocalBroadcastManager and the content resolver,
 * so they rely on the fragment being attached when they run.
 */
public class tab2dettagli extends Fragment {

    private String TAG = MainActivity.class.getSimpleName();

    /**
     * Shared by every task: a task shows a new dialog only if none is on screen, and onDestroy
     * dismisses whatever is left showing.
     */
    private ProgressDialog pDialog;

    /**
     * Base address of the export service; doInBackground appends the uid and page query parameters
     * to it.
     */
    private static String url = "https://meteohub.example/MeteoHUB/export.php";

    /**
     * Created fresh in each onResume and unregistered in onPause, so broadcasts only reach a
     * resumed fragment.
     */
    MyReceiver receiver;

    /**
     * Tells the next GetDati whether to show a progress dialog. It is read in onPreExecute, so it
     * must be set before aggiornadati runs. Swipe refresh clears it while the swipe spinner is on
     * screen, onResume sets it, and refresh makes it follow the tab's visibility.
     */
    private boolean act;

    /**
     * Sent as the uid query parameter; filled in onCreateView, which runs before onResume starts
     * the first fetch.
     */
    private String android_id="";
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Holds only the most recent task, because each aggiornadati call overwrites it, so onDestroy
     * can cancel that one alone.
     */
    private AsyncTask<Void, Void, Void> task;

    public tab2dettagli() {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.tab2dettagli, container, false);

        swipeRefreshLayout = view.findViewById(R.id.swipe_container);

        android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        // Refresh component
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                swipeRefreshLayout.setRefreshing(true);

                // Waits 1000 ms before fetching. The spinner is turned off right after the task is
                // started, not when its reply arrives.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {

                        act = false;
                        aggiornadati();

                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 1000);

            }
        });
        return view;

    }

    /**
     * Reached through the broadcast receiver. The dialog is shown only when getUserVisibleHint
     * reports this tab as visible, so refreshing a hidden tab happens quietly.
     */
    public void refresh(){

        if(this.getUserVisibleHint()) {
            act = true;
        } else {
            act = false;
        }

        aggiornadati();
        Log.i("Refresh", "YES");
    }


    /**
     * Builds a new GetDati on every call, since an AsyncTask instance can be executed only once.
     */
    public void aggiornadati(){

        task = new tab2dettagli.GetDati();
        task.execute();

    }


    @Override
    public void onPause(){
        super.onPause();
        // Pairs with the registration in onResume, so a paused fragment receives no refresh
        // broadcasts.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume(){
        super.onResume();
        receiver = new MyReceiver();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("REFRESH_DETTAGLI"));
        // Every return to the foreground triggers a fetch with a dialog, so the tab is brought up
        // to date each time.
        act = true;
        aggiornadati();

    }

    @Override
    public void onDestroy()
    {
        Log.d(getClass().getName(), "[onDestroy]");
        super.onDestroy();
        // Only the last task started is cancelled. A cancelled AsyncTask gets onCancelled instead
        // of onPostExecute, so its own dismissal never runs.
        if (task != null )
            task.cancel( true );
        // Nor does the dialog get dismissed there, so it goes with the fragment.
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
    }


    /**
     * Turns each local broadcast into a call to refresh; it is registered only between onResume
     * and onPause.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    }

    /**
     * Async task class to get json by making HTTP call
     */
    public class GetDati extends AsyncTask<Void, Void, Void> {

        /**
         * Filled in doInBackground and read in onPostExecute, an order AsyncTask guarantees, so no
         * locking is used. The "temp" entry in this map doubles as the marker that parsing
         * succeeded.
         */
        HashMap<String,String> temperatura = new HashMap<String, String>();
        HashMap<String,String> pressione = new HashMap<String, String>();
        HashMap<String,String> pluvio = new HashMap<String, String>();
        HashMap<String,String> wind = new HashMap<String, String>();
        // The dialog this task showed, if any: only this task dismisses it.
        ProgressDialog dialogo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog, unless one is on screen already: that one serves this task
            // too.
            if (act && (pDialog == null || !pDialog.isShowing()))
            {
                // Keeping the reference in dialogo ties the dismissal to this task. For example,
                // task A shows dialog D, then task B starts while D is showing, so B's dialogo
                // stays null. A dismisses D when it finishes, and B dismisses nothing.
                pDialog = new ProgressDialog(getActivity());
                pDialog.setMessage("Recupero informazioni...");
                pDialog.setCancelable(true);
                pDialog.show();
                dialogo = pDialog;
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Taken once, as the fragment may be detached while the request runs. A task that
            // starts detached has no screen to fill.
            final Activity activity = getActivity();
            if (activity == null)
                return null;
            HttpHandler sh = new HttpHandler();

            // Making a request to url and getting response

            String jsonStr = sh.makeServiceCall(url+"?uid="+android_id+"&page=2");

            Log.e(TAG, "Response from url: " + jsonStr);

            // A null reply means the call failed. Only a toast is shown and the maps stay empty,
            // which onPostExecute treats as no data.
            if (jsonStr != null) {
                try {
                    // getJSONObject and getString throw JSONException when a key is missing.
                    // Parsing then stops at that field, and the catch empties the temperature map,
                    // so that nothing of a reply cut short is shown.
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Fields are read in a fixed order: temperature, wind, pressure, then rain. If
                    // "pressione" is missing, for example, the temperature and wind maps are
                    // already filled when the exception comes. The catch then clears the
                    // temperature map and onPostExecute skips the whole update. So whenever "temp"
                    // survives, every map is complete.
                    JSONObject temp_esterna = jsonObj.getJSONObject("temp_esterna");

                    // Getting Temperature

                    JSONObject temp = temp_esterna.getJSONObject("temp");

                    temperatura.put("descrizione","Temperatura Esterna");
                    temperatura.put( "data", temp.getString("data"));
                    temperatura.put( "type", temp.getString("type"));
                    temperatura.put( "sensor", temp.getString("sensor"));
                    temperatura.put( "temp", temp.getString("temp"));
                    temperatura.put( "higro", temp.getString("higro"));
                    temperatura.put( "humidex", temp.getString("humidex"));
                    temperatura.put( "dewpoint", temp.getString("dewpoint"));

                    // Getting Wind

                    JSONObject getwind = jsonObj.getJSONObject("wind");

                    JSONObject windnow = getwind.getJSONObject("windnow");

                    wind.put("data", windnow.getString("data"));
                    wind.put( "sensor", windnow.getString("sensor"));
                    wind.put( "wind", windnow.getString("wind"));
                    wind.put( "avg", windnow.getString("avg"));
                    wind.put( "direzione", windnow.getString("direzione"));
                    wind.put( "gradi", windnow.getString("gradi"));
                    wind.put( "rosaventi", windnow.getString("rosaventi"));
                    wind.put( "wchill", windnow.getString("wchill"));

                    // Getting pressione
                    JSONObject pressione_pressione = jsonObj.getJSONObject("pressione");

                    JSONObject pres = pressione_pressione.getJSONObject("press");
                    pressione.put( "data", pres.getString("data"));
                    pressione.put( "sensor", pres.getString("sensor"));
                    pressione.put( "press", pres.getString("press"));
                    //Getting Pluviometro
                    JSONObject pluviometro = jsonObj.getJSONObject("pluviometro");
                    //Getting Pluviometro - rainrate
                    JSONObject rainrate = pluviometro.getJSONObject("rainrate");
                    pluvio.put( "data", rainrate.getString("data"));
                    pluvio.put( "sensor", rainrate.getString("sensor"));
                    pluvio.put( "rainrate", rainrate.getString("rainrate"));
                    //Getting Pluviometro - history
                    JSONObject history = pluviometro.getJSONObject("history");
                    // History keys keep their JSON names, such as "-3h" or "-2m", and
                    // onPostExecute looks them up by the same strings.
                    pluvio.put( "-1h", history.getString("-1h"));
                    pluvio.put( "-3h", history.getString("-3h"));
                    pluvio.put( "-6h", history.getString("-6h"));
                    pluvio.put( "-12h", history.getString("-12h"));
                    pluvio.put( "-24h", history.getString("-24h"));
                    pluvio.put( "-48h", history.getString("-48h"));
                    pluvio.put( "-3d", history.getString("-3d"));
                    pluvio.put( "-7d", history.getString("-7d"));
                    pluvio.put( "-15d", history.getString("-15d"));
                    pluvio.put( "-1m", history.getString("-1m"));
                    pluvio.put( "-2m", history.getString("-2m"));
                    pluvio.put( "tot", history.getString("tot"));
                } catch (final JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    temperatura.clear();
                    // doInBackground runs off the UI thread, so the toast is posted through the
                    // activity captured at the start rather than through getActivity(), which may
                    // return null by now.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity.getApplicationContext(),
                                    "Json parsing error: " + e.getMessage(),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });

                }

            } else {

                Log.e(TAG, "Couldn't get json from server.");
                // The server-failure toast is posted to the UI thread in the same way, with its
                // text taken from R.string.error_server.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity.getApplicationContext(),
                                R.string.error_server,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismiss the progress dialog
            // dialogo exists only if this task showed it in onPreExecute, hence the null check.
            if (dialogo != null) {
                if (dialogo.isShowing())
                    dialogo.dismiss();
            }

            // The fragment may have been detached, or the pager may have let its view go, while
            // the request was running. Without a view there is nothing to update.
            if ( getActivity () == null || getView() == null)
                return;

            // A missing "temp" means the request returned nothing or the parse failed. In that
            // case the views keep whatever they showed before.
            if (temperatura.get("temp") == null)
                return;

            // An empty "temp" value also counts as no data, so an empty reading never overwrites
            // what is on screen.
            if (temperatura.get("temp").equals(""))
                return;
            /**
             *
             * Aggiorno i dati nella UI
             *
             * */

            TextView tTemp =  getView().findViewById(R.id.stato);
            // The temperature view's current height becomes the height of every shown sensor and
            // date row, so visible rows match it, while hidden rows get 0.
            int height = tTemp.getHeight();

            TextView tData =  getView().findViewById(R.id.data);
            TextView ltData =  getView().findViewById(R.id.lbltdata);

            TextView wData =  getView().findViewById(R.id.w_data);
            TextView lwData =  getView().findViewById(R.id.lblwdata);

            TextView pData =  getView().findViewById(R.id.p_data);
            TextView lpData =  getView().findViewById(R.id.lblpdata);

            TextView plData =  getView().findViewById(R.id.pl_data);
            TextView lplData =  getView().findViewById(R.id.lblpldata);

            TextView tSensor =  getView().findViewById(R.id.t_sensor);
            TextView ltSensor =  getView().findViewById(R.id.lbltsensor);

            TextView wSensor =  getView().findViewById(R.id.w_sensor);
            TextView lwSensor =  getView().findViewById(R.id.lblwsensor);

            TextView pSensor =  getView().findViewById(R.id.p_sensor);
            TextView lpSensor =  getView().findViewById(R.id.lblpsensor);

            TextView plSensor =  getView().findViewById(R.id.pl_sensor);
            TextView lplSensor =  getView().findViewById(R.id.lblrsensor);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Sensor rows stay hidden when this preference has never been set.
            if (!prefs.getBoolean("pref_sensori", false))
            {
                tSensor.setHeight(0);
                ltSensor.setHeight(0);
                lwSensor.setHeight(0);
                wSensor.setHeight(0);
                pSensor.setHeight(0);
                lpSensor.setHeight(0);
                lplSensor.setHeight(0);
                plSensor.setHeight(0);
            }else {

                lwSensor.setHeight(height);
                wSensor.setHeight(height);
                ltSensor.setHeight(height);
                tSensor.setHeight(height);
                pSensor.setHeight(height);
                lpSensor.setHeight(height);
                lplSensor.setHeight(height);
                plSensor.setHeight(height);
            }

            // Date rows default to shown, unlike sensor rows.
            if (!prefs.getBoolean("pref_data", true))
            {
                tData.setHeight(0);
                ltData.setHeight(0);
                wData.setHeight(0);
                pData.setHeight(0);
                plData.setHeight(0);
                lwData.setHeight(0);
                lpData.setHeight(0);
                lplData.setHeight(0);
            }else {

                tData.setHeight(height);
                ltData.setHeight(height);
                wData.setHeight(height);
                pData.setHeight(height);
                plData.setHeight(height);
                lwData.setHeight(height);
                lpData.setHeight(height);
                lplData.setHeight(height);
            }

            TextView tTitolo =  getView().findViewById(R.id.sensore);
            TextView tHigro =  getView().findViewById(R.id.t_higro);
            TextView tdewp =  getView().findViewById(R.id.t_dewpoint);
            TextView tHumi =  getView().findViewById(R.id.t_humidex);

            tTitolo.setText("Temperatura e Umidit\u00e0");
            tData.setText(temperatura.get("data"));
            tSensor.setText(temperatura.get("type"));
            // Units are appended here and the JSON values are used as plain text, so a value of
            // "12.5" becomes "12.5 °C".
            tTemp.setText(temperatura.get("temp")+" \u00B0C");
            tHigro.setText(temperatura.get("higro")+" %");
            tdewp.setText(temperatura.get("dewpoint")+" \u00B0C");
            tHumi.setText(temperatura.get("humidex") +" \u00B0C");

            TextView wDescr =  getView().findViewById(R.id.w_descrizione);
            TextView wWind =  getView().findViewById(R.id.w_wind);
            TextView wWindAvg =  getView().findViewById(R.id.w_windavg);
            TextView wDirezione =  getView().findViewById(R.id.w_direzione);
            TextView wrosaventi =  getView().findViewById(R.id.w_rosaventi);
            TextView wwchill =  getView().findViewById(R.id.w_wchill);

            wDescr.setText("Anemometro");
            wSensor.setText(wind.get("sensor"));
            wData.setText(wind.get("data"));
            wWind.setText(wind.get("wind")+" km/h");
            wWindAvg.setText(wind.get("avg")+" km/h");
            // Direction and degrees share one line: "NE" and "45" give "NE (45°)".
            wDirezione.setText(wind.get("direzione")+" ("+wind.get("gradi")+"\u00b0)");
            wrosaventi.setText(wind.get("rosaventi"));
            wwchill.setText(wind.get("wchill")+" \u00B0C");


            TextView pDescr =  getView().findViewById(R.id.p_descrizione);
            TextView pPress =  getView().findViewById(R.id.p_pressione);

            pDescr.setText("Pressione Atmosferica");
            pSensor.setText(pressione.get("sensor"));
            pData.setText(pressione.get("data"));
            pPress.setText(pressione.get("press")+" hPa");

            TextView plDescr =  getView().findViewById(R.id.pl_descrizione);
            TextView plRainrate =  getView().findViewById(R.id.pl_rainrate);
            TextView plHistoryore =  getView().findViewById(R.id.pl_historyore);
            TextView plHistorygiorni =  getView().findViewById(R.id.pl_historygiorni);

            plDescr.setText("Pluviometro");
            plSensor.setText(pluvio.get("sensor"));
            plData.setText(pluvio.get("data"));
            plRainrate.setText(pluvio.get("rainrate")+" mm/h");
            // Hourly totals from -1h to -48h, one per line, with a trailing newline after the
            // last.
            plHistoryore.setText(pluvio.get("-1h")+" mm\n"+pluvio.get("-3h")+" mm\n"+pluvio.get("-6h")+" mm\n"+pluvio.get("-12h")+" mm\n"+pluvio.get("-24h")+" mm\n"+pluvio.get("-48h")+" mm\n");
            // Longer periods from -3d to -2m, then the total, in the same one-per-line format.
            plHistorygiorni.setText(pluvio.get("-3d")+" mm\n"+pluvio.get("-7d")+" mm\n"+pluvio.get("-15d")+" mm\n"+pluvio.get("-1m")+" mm\n"+pluvio.get("-2m")+" mm\n"+pluvio.get("tot")+" mm\n");
        }


    }

}
