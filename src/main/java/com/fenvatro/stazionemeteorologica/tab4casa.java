/*
 * Lists indoor temperature and humidity for three floors, and opens a chart for the row that is
 * tapped. A new GetDati task runs on each resume, on each local "REFRESH_CASA" broadcast and after
 * each swipe. It sends the device id and a stored key to the export endpoint and turns the reply
 * into one row of Spanned fields per floor. onPostExecute then swaps that list in and rebuilds the
 * list adapter. The act flag decides whether a task shows a progress dialog, and pDialog holds the
 * dialog currently on screen.
 */
package com.fenvatro.stazionemeteorologica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class tab4casa  extends  Fragment {

    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressDialog pDialog;
    private String TAG = MainActivity.class.getSimpleName();
    /**
     * Filled in onCreateView and sent as the uid parameter of each request.
     */
    private String android_id ="";
    /**
     * True makes the next task show a progress dialog. onResume and refresh on a visible tab set
     * it, and a swipe clears it.
     */
    private boolean act;
    private AsyncTask<Void, Void, Void> task;
    private static String url = "https://meteo-station.example/MeteoHUB/export_casa.php";
    /**
     * The list the adapter shows. It is replaced as a whole and never edited in place.
     */
    ArrayList<HashMap<String, Spanned>> datiList;
    /**
     * Taken from the latest inflated view. onPostExecute sets a new adapter on it.
     */
    ListView lv;
    MyReceiver r;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate our own layout with cards
        View v = inflater.inflate(R.layout.tab4casa, container, false);
        // Created once per view. Each GetDati fills a list of its own, which replaces this one on
        // the UI thread, and the adapter is then rebuilt over it.
        datiList = new ArrayList<HashMap<String, Spanned>>();
        lv = v.findViewById(R.id.listcasa);
        android_id = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, final int position, long id) {
                // The row position is added to the chart id. Tapping the row at position 1 and
                // picking the second item sends "umi1" to GraficiActivity. After a full parse,
                // rows follow the floor order of the loop.
                final CharSequence[] items = {"Temperatura", "Umidità"};//Itemi dell'alertDialog
                //Inizializzo l builder per la mia alertDialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getView().getContext());
                builder.setTitle("Quale grafico vuoi visualizzare?");
                builder.setIcon(R.drawable.ic_action_name);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int item) {
                        // item is the index of the choice in the items array, so 0 opens the
                        // temperature chart and 1 opens the humidity chart.
                        if(item==0)
                        {
                            Intent intent = new Intent(getView().getContext(), GraficiActivity.class);
                            intent.putExtra("id","temp"+position);
                            startActivity(intent);
                        }
                        if(item==1)
                        {
                            Intent intent = new Intent(getView().getContext(), GraficiActivity.class);
                            intent.putExtra("id","umi"+position);
                            startActivity(intent);
                        }
                    }
                });
                builder.show();
            }
        });
        swipeRefreshLayout = v.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                // Handler used to delay the refresh indicator stop.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reload without progress dialog, then stop the refresh indicator
                        act =false;
                        aggiornadati();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 1000);

            }
        });
        return v;
 }
    /**
     * Called by the receiver. Only a tab reported visible shows a dialog while it reloads.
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
        // A new task each time, because an AsyncTask instance can run only once.
        task = new tab4casa.GetDati();
        task.execute();
    }
    @Override
    public void onPause()
    {
        super.onPause();
        // Undoes the registration from onResume, so broadcasts sent while the fragment is paused
        // are not received.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(r);
    }

    @Override
    public void onResume() {
        super.onResume();
        r = new MyReceiver();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(r, new IntentFilter(
                "REFRESH_CASA"));
        // Every resume reloads with a dialog, whatever the visibility hint says.
        act=true;
        aggiornadati();
    }

    @Override
    public void onDestroy(){
        Log.d(this.getClass().getName(), "[onDestroy]");
        super.onDestroy();
        // Only the latest task is cancelled. A cancelled task runs onCancelled instead of
        // onPostExecute.
        if(task != null)
            task.cancel(true);
        // A cancelled task does not reach onPostExecute, so the dialog goes with the fragment.
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
    }

    private class MyReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Runs on the main thread and starts a reload through refresh.
            refresh();
        }
    }
    public class GetDati extends AsyncTask<Void, Void, Void> {
        // The rows this task read, or null when no reply came; the shown list is left alone here.
        ArrayList<HashMap<String, Spanned>> righe;
        // The dialog this task showed, if any: only this task dismisses it.
        ProgressDialog dialogo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A dialog already on screen serves this task too.
            if(act && (pDialog == null || !pDialog.isShowing())) {
                // Showing progress dialog
                pDialog = new ProgressDialog(getActivity());
                pDialog.setMessage("Recupero informazioni...");
                pDialog.setCancelable(true);
                pDialog.show();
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
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
            // The stored key is sent as the key parameter, appended without URL encoding along
            // with uid and page=4.
            String key = sharedPref.getString("key", "");
            String jsonStr = sh.makeServiceCall(url+"?uid="+android_id+"&page=4&key="+key);

            // Logs the whole reply, or null, at error level.
            Log.e(TAG, "Response from url: " + jsonStr);

            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // A new list for each refill, so repeated refreshes do not accumulate rows. If
                    // parsing fails midway, it keeps the rows parsed so far.
                    righe = new ArrayList<HashMap<String, Spanned>>();
                        // The loop covers i from 1 to 3, and each case sets sensori before it is
                        // used, so it is never null below.
                        JSONObject sensori = null;
                        // One pass per floor, reading temp_PT, temp_P1 and temp_PS in that order,
                        // each with a nested temp object.
                        for(int i=1; i<4;i++) {

                            HashMap<String, Spanned> riga = new HashMap<String, Spanned>();
                            switch (i){

                                case 1: sensori = jsonObj.getJSONObject("temp_PT");
                                    sensori = sensori.getJSONObject("temp");
                                    riga.put("descrizione",Html.fromHtml("Piano Terra"));
                                    break;
                                case 2: sensori = jsonObj.getJSONObject("temp_P1");
                                    sensori = sensori.getJSONObject("temp");
                                    riga.put("descrizione",Html.fromHtml("Piano Primo"));
                                    break;
                                case 3: sensori = jsonObj.getJSONObject("temp_PS");
                                    sensori = sensori.getJSONObject("temp");
                                    riga.put("descrizione",Html.fromHtml("Piano Sottotetto"));
                                    break;
                            }

                            // Every field goes through Html.fromHtml so the adapter can show
                            // styled text.
                            riga.put("data", Html.fromHtml(sensori.getString("data")));
                            riga.put("type", Html.fromHtml(sensori.getString("type")));
                            riga.put("sensor", Html.fromHtml(sensori.getString("sensor")));
                            riga.put("temp", Html.fromHtml(sensori.getString("temp") + "°C"));

                                // When the server sends "----" the humidex key is left out, and
                                // SimpleAdapter then shows empty text in that row's humidex view.
                                if (!sensori.getString("humidex").equals("----"))
                                    riga.put("humidex",Html.fromHtml("&nbsp&nbsp" +
                                            "[ "+sensori.getString("humidex") +
                                            "<small>°c</small> ]"+"&nbsp"));

                            // The humidity value gets a percent sign and no other check.
                            riga.put("higro", Html.fromHtml(sensori.getString("higro")+ " %"));

                            // A row is added only after all of its fields were read, so a failure
                            // leaves out the whole floor.
                            righe.add(riga);//array con i componenti
                    }
                    } catch (final JSONException e) {
                    // righe is already set, so the rows parsed before the error still replace the
                    // shown list.
                    Log.e(TAG, "Json parsing error T4: " + e.getMessage());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity.getApplicationContext(),
                                    "Json parsing error T4: " + e.getMessage(),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }

            } else {
                // righe stays null, so onPostExecute keeps the rows already shown.
                Log.e(TAG, "Couldn't get json from server.");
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
                // Only the dialog this task showed is closed.
                if (dialogo.isShowing()) {
                    dialogo.dismiss();
                }
            }
            // Only attachment is checked. lv and datiList belong to the latest view.
            if (getActivity() == null){
                return;
            }
            // A null list means there was no reply, and the adapter is then rebuilt over the
            // previous rows.
            if (righe != null)
                datiList = righe;
            // The from keys and to ids are paired by index, for example descrizione to sensore and
            // temp to stato. The sensor field stored in each row is not shown.
            final SimpleAdapter adapter = new SimpleAdapter(
                    getContext(),
                    datiList,
                    R.layout.list_item,
                    new String[]{"descrizione",
                            "data",
                            "type",
                            "temp",
                            "humidex",
                            "higro",

                    },
                    new int[]{
                            R.id.sensore,
                            R.id.data,
                            R.id.t_sensor,
                            R.id.stato,
                            R.id.t_humidex,
                            R.id.t_higro});
            // setAdapter then replaces the rows with those in datiList.
            lv.requestLayout();
            lv.setAdapter(adapter);

        }

    }
}
