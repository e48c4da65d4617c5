/*
 * Shows the station's minimum and maximum readings over a period picked in a spinner. A refresh
 * can come from a spinner selection, a swipe or a local "REFRESH_MAXMIN" broadcast, and each one
 * starts a new GetDati task. That task maps the spinner position to a period token, fetches JSON
 * for this device, and fills maps that onPostExecute copies into the layout's text views. The
 * fragment and its tasks share the act flag, which decides whether a task shows a progress dialog,
 * and the pDialog field, which holds the dialog on screen. The receiver is registered in onResume
 * and unregistered in onPause.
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
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class tab3minmax extends Fragment {

    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressDialog pDialog;
    private String TAG = MainActivity.class.getSimpleName();
    /**
     * Set in onCreateView from Settings.Secure and sent as the uid parameter of every request.
     */
    private String android_id ="";
    /**
     * True asks the next task to show a progress dialog. refresh sets it from the user visible
     * hint, and a swipe clears it. It starts false, so spinner-driven loads before any broadcast
     * show no dialog.
     */
    private boolean act;
    private static String url = "https://meteo-station.example/MeteoHUB/export.php";
    /**
     * Holds only the latest task, so onDestroy cancels just that one, and earlier tasks still run
     * to the end.
     */
    private AsyncTask<Void, Void, Void> task;
    /**
     * A new receiver is made in each onResume, so the one unregistered in onPause is the one
     * registered last.
     */
    MyReceiver r;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate our own layout with cards
        View v = inflater.inflate(R.layout.tab3maxmin, container, false);
        final Spinner spinner = v.findViewById(R.id.spinner);
        android_id = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(v.getContext());
        // The preference holds a spinner position as text. The default "3" maps to the 12-hour
        // period in doInBackground. Integer.parseInt throws NumberFormatException if the stored
        // text is not a whole number.
        String tempo = sharedPref.getString("pref_tempo_minmax", "3");
        Log.d(TAG, "Spin: " + tempo);

        spinner.setSelection(Integer.parseInt(tempo));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every selection starts a new task with whatever value act was last given.
                aggiornadati();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Our swipeRefreshLayout needs to be on the fragment
        swipeRefreshLayout = v.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Set on by hand here because the indicator is turned off explicitly after the
                // delayed reload starts.
                swipeRefreshLayout.setRefreshing(true);
                // Handler used to delay the refresh indicator stop.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reload without progress dialog, then stop the refresh indicator
                        act =false;
                        // The Handler was created on the main thread, so this runs there one
                        // second later. The indicator stops as soon as the task is started, not
                        // when its data arrives.
                        aggiornadati();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 1000);

            }
        });
        this.setRetainInstance(false);
        return v;
    }
    /**
     * Called by the broadcast receiver. A dialog is shown only while this tab is reported visible
     * to the user, so a tab in the background reloads silently.
     */
    public void refresh(){
        if(getUserVisibleHint()){
            act =true;
        }else{
            act=false;
        }
        aggiornadati();
        Log.i("Refresh","YES");
    }
    public void aggiornadati(){
        // An AsyncTask instance can execute only once, and a second execute would throw
        // IllegalStateException, so each reload creates a new one.
        task = new tab3minmax.GetDati();
        task.execute();
    }
    @Override
    public void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume, so broadcasts sent while the fragment is paused
        // do not trigger a refresh.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(r);
    }
    @Override
    public void onResume() {
        super.onResume();
        r = new MyReceiver();
        // The spinner is looked up through the activity's view tree, not this fragment's view. On
        // each resume it gets the stored position again and a fresh listener.
        Spinner spinner = getActivity().findViewById(R.id.spinner);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String tempo = sharedPref.getString("pref_tempo_minmax", "3");
        spinner.setSelection(Integer.parseInt(tempo));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                aggiornadati();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(r, new IntentFilter(
                "REFRESH_MAXMIN"));
    }

    @Override
    public void onDestroy(){
        Log.d(this.getClass().getName(), "[onDestroy]");
        super.onDestroy();
        // cancel(true) may interrupt the worker thread. A cancelled task runs onCancelled instead
        // of onPostExecute.
        if(task != null)
            task.cancel(true);
        // Nor does the dialog get dismissed there, so it goes with the fragment.
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
    }

    private class MyReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Runs on the main thread, where refresh reads the visibility hint and starts the
            // task.
            refresh();
        }
    }
    /**
     * Fills one set of maps per run on the worker thread. onPostExecute reads them on the UI
     * thread. A failed parse leaves no maximum temperature, so nothing is shown.
     */
    public class GetDati extends AsyncTask<Void, Void, Void> {
        /**
         * Uses the keys datamax, tempmax, datamin and tempmin. onPostExecute reads tempmax alone
         * to decide whether the reply was usable.
         */
        HashMap<String, String> temperatura = new HashMap<String,String>();
        HashMap<String, String> umidita = new HashMap<String,String>();
        HashMap<String, String> pressione = new HashMap<String,String>();
        HashMap<String, String> pluvio = new HashMap<String,String>();
        /**
         * Holds the maximum wind reading under plain keys and the minimum wind chill reading under
         * wc_ keys, in one map.
         */
        HashMap<String, String> wind = new HashMap<String,String>();
        // The dialog this task showed, if any: only this task dismisses it.
        ProgressDialog dialogo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // act is read when the task starts; the dialog is stored in the shared pDialog field.
            // A dialog already on screen serves this task too.
            if(act && (pDialog == null || !pDialog.isShowing())){
                // Showing progress dialog
                pDialog = new ProgressDialog(getActivity());
                pDialog.setMessage("Recupero informazioni...");
                pDialog.setCancelable(true);
                pDialog.show();
                // dialogo stays null when act is false or a dialog is already showing. In that
                // case this task dismisses nothing, and the earlier task that showed the dialog
                // closes it.
                dialogo = pDialog;
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Taken once, as the fragment may be detached while the request runs. A task that
            // starts detached has no screen to fill.
            final Activity activity = getActivity();
            if (activity == null)
                return null;
            HttpHandler sh = new HttpHandler();
            String tempo="";
            // Used as the position when the fragment has no view, which also gives the 12-hour
            // period.
            Integer controllo=3;
            if (getView() != null) {
                Spinner spinner = getView().findViewById(R.id.spinner);
                // Only the selected index is read from the view on the worker thread, and nothing
                // in the view is changed here.
                controllo = spinner.getSelectedItemPosition();
            }
            // Example: position 4 sends "24HOURS" and position 13 sends "0". Any position outside
            // 0 to 13 falls to the default 12 hours, including -1, which a Spinner returns when
            // nothing is selected.
            switch(controllo){
                case 0:
                    tempo = "1HOURS"; break;
                case 1:
                    tempo = "3HOURS"; break;
                case 2:
                    tempo = "6HOURS"; break;
                case 3:
                    tempo = "12HOURS"; break;
                case 4:
                    tempo = "24HOURS"; break;
                case 5:
                    tempo = "48HOURS"; break;
                case 6:
                    tempo = "3DAY"; break;
                case 7:
                    tempo = "7DAY"; break;
                case 8:
                    tempo = "15DAY"; break;
                case 9:
                    tempo = "30DAY"; break;
                case 10:
                    tempo = "60DAY"; break;
                case 11:
                    tempo = "180DAY"; break;
                case 12:
                    tempo = "365DAY"; break;
                case 13:
                    tempo = "0"; break;
                default:
                    tempo = "12HOURS"; break;
            }
            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(url+"?uid="+android_id+"&page=2&minmax=on&tempo="+tempo);

            // A null reply skips parsing, so every map stays empty.
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // getJSONObject and getString throw JSONException on a missing key. Parsing
                    // stops at the first one, and the catch empties the temperature map, because
                    // onPostExecute checks only tempmax.
                    JSONObject tempEst = jsonObj.getJSONObject("temp_esterna");

                        // Every group in the reply is expected to hold a max and a min object,
                        // each with a data field and a value field.
                        JSONObject max = tempEst.getJSONObject("max");
                        temperatura.put("datamax", max.getString("data"));
                        temperatura.put("tempmax", max.getString("temp"));
                        JSONObject min = tempEst.getJSONObject("min");
                        temperatura.put("datamin", min.getString("data"));
                        temperatura.put("tempmin", min.getString("temp"));

                    JSONObject umi = jsonObj.getJSONObject("umidita");

                    JSONObject umax = umi.getJSONObject("max");
                    umidita.put("datamax", umax.getString("data"));
                    umidita.put("umimax", umax.getString("higro"));
                    JSONObject umin = umi.getJSONObject("min");
                    umidita.put("datamin", umin.getString("data"));
                    umidita.put("umimin", umin.getString("higro"));

                    JSONObject wi = jsonObj.getJSONObject("wind");

                    JSONObject wmax = wi.getJSONObject("max");
                    // The value fields are copied as strings, with no numeric check. The units are
                    // added only when they are displayed.
                    wind.put("data", wmax.getString("data"));
                    wind.put("wind", wmax.getString("wind"));
                    wind.put("direzione", wmax.getString("direzione"));
                    wind.put("gradi", wmax.getString("gradi"));
                    wind.put("rosaventi", wmax.getString("rosaventi"));

                    // The minimum wind chill object also carries the real temperature and the
                    // chill value that go with that reading.
                    JSONObject wc = wi.getJSONObject("minwindchill");

                    wind.put("wc_data", wc.getString("data"));
                    wind.put("wc_wind", wc.getString("wind"));
                    wind.put("wc_direzione", wc.getString("direzione"));
                    wind.put("wc_gradi", wc.getString("gradi"));
                    wind.put("wc_rosaventi", wc.getString("rosaventi"));
                    wind.put("wc_realtemp", wc.getString("realtemp"));
                    wind.put("wc_wchill", wc.getString("wchill"));

                    JSONObject pr = jsonObj.getJSONObject("pressione");

                    JSONObject pmax = pr.getJSONObject("max");
                    pressione.put("datamax", pmax.getString("data"));
                    pressione.put("pressmax", pmax.getString("press"));
                    JSONObject pmin = pr.getJSONObject("min");
                    pressione.put("datamin", pmin.getString("data"));
                    pressione.put("pressmin", pmin.getString("press"));

                    JSONObject pl = jsonObj.getJSONObject("pluviometro");

                    // For rain, only the maximum rate and its time are read.
                    JSONObject plmax = pl.getJSONObject("rainmax");
                    pluvio.put("data", plmax.getString("data"));
                    pluvio.put("rainrate", plmax.getString("rainrate"));

                } catch (final JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    temperatura.clear();
                    // Toasts must be shown on the UI thread. The activity captured at the start is
                    // used, so the toast still appears if the fragment detached during the
                    // request.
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
                // A failed request leaves tempmax unset, so onPostExecute returns without touching
                // the views.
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
            if(dialogo!=null){
                // Only the dialog this task showed is dismissed, so a dialog that belongs to a
                // newer task stays on screen.
                if (dialogo.isShowing()) {
                    dialogo.dismiss();
                }
            }
            // If the fragment is no longer attached, or the pager has let its view go, there is
            // nothing to update.
            if (getActivity() == null || getView() == null){
                return;
            }
            //Controllo per verificare la risposta
            if (temperatura.get("tempmax") == null){
                // A null tempmax means there was no reply or the parse failed, and an empty string
                // is treated the same way. The views then keep whatever they showed before.
                return;
            }
            if (temperatura.get("tempmax").equals("")){
                return;
            }

            // Reaching this point means the whole parse succeeded, because any failure clears
            // temperatura. Every other map therefore holds all of its keys.
            TextView tdatamax   = getView().findViewById(R.id.tdatamax);
            TextView tmax       = getView().findViewById(R.id.tmax);
            TextView tdatamin   = getView().findViewById(R.id.tdatamin);
            TextView tmin       = getView().findViewById(R.id.tmin);

            tdatamax.setText( temperatura.get("datamax"));
            // Values are shown exactly as the server sent them, with a unit suffix added.
            tmax.setText(temperatura.get("tempmax") + " °C");
            tdatamin.setText(temperatura.get("datamin"));
            tmin.setText(temperatura.get("tempmin") +" °C");

            TextView tumidatamax   = getView().findViewById(R.id.tumidatamax);
            TextView tumimax       = getView().findViewById(R.id.tumimax);
            TextView tumidatamin   = getView().findViewById(R.id.tumidatamin);
            TextView tumimin       = getView().findViewById(R.id.tumimin);

            tumidatamax.setText(umidita.get("datamax"));
            tumimax.setText(umidita.get("umimax") + " %");
            tumidatamin.setText(umidita.get("datamin"));
            tumimin.setText(umidita.get("umimin") +" %");

            TextView w_descrizione   = getView().findViewById(R.id.w_descrizione);
            TextView w_data       = getView().findViewById(R.id.w_data);
            TextView w_wind   = getView().findViewById(R.id.w_wind);
            TextView w_direzione       = getView().findViewById(R.id.w_direzione);
            TextView rosaventi       = getView().findViewById(R.id.w_rosaventi);

            w_descrizione.setText("Anemometro");
            w_data.setText(wind.get("data"));
            w_wind.setText(wind.get("wind") + " km/h");
            // Shows the direction text followed by the degrees in brackets.
            w_direzione.setText(wind.get("direzione") +" (" + wind.get("gradi") + "°)");
            rosaventi.setText( wind.get("rosaventi"));

            TextView wc_data   = getView().findViewById(R.id.wc_data);
            TextView wc_velocita       = getView().findViewById(R.id.wc_velocita);
            TextView wc_direz_gradi   = getView().findViewById(R.id.wc_direzione);
            TextView wc_rosaventi       = getView().findViewById(R.id.wc_rosaventi);
            TextView wc_real_temp   = getView().findViewById(R.id.wc_temp_reale);
            TextView wc_chill       = getView().findViewById(R.id.wc_windchill);

            // The wind chill card reuses the wc_ entries of the same wind map.
            wc_data.setText( wind.get("wc_data"));
            wc_velocita.setText( wind.get("wc_wind") + " km/h");
            wc_direz_gradi.setText( wind.get("wc_direzione") +" (" + wind.get("wc_gradi") + "°)");
            wc_rosaventi.setText(wind.get("wc_rosaventi"));
            wc_real_temp.setText(wind.get("wc_realtemp") + " °C");
            wc_chill.setText(wind.get("wc_wchill") +" °C");

            TextView pdescrizione = getView().findViewById(R.id.p_descrizione);
            TextView pdatamax       = getView().findViewById(R.id.p_datamax);
            TextView pmax   = getView().findViewById(R.id.p_pressionemax);
            TextView pdatamin       = getView().findViewById(R.id.p_datamin);
            TextView pmin   = getView().findViewById(R.id.p_pressionemin);

            // The card titles are fixed text set on every update.
            pdescrizione.setText("Pressione Atmosferica");
            pdatamax.setText( pressione.get("datamax"));
            pmax.setText( pressione.get("pressmax") + " hPa");
            pdatamin.setText( pressione.get("datamin"));
            pmin.setText( pressione.get("pressmin") +" hPa");

            TextView pldescrizione = getView().findViewById(R.id.pl_descrizione);
            TextView pldatamax       = getView().findViewById(R.id.pl_datamax);
            TextView plmax   = getView().findViewById(R.id.pl_rainratemax);

            pldescrizione.setText("Pluviometro");
            pldatamax.setText(pluvio.get("data"));
            // The rain rate is the last value written, after which the task holds nothing further.
            plmax.setText(pluvio.get("rainrate") + " mm/h");
        }

    }
}
