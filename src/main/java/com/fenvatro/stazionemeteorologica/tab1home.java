/*
 * Shows the weather station's current readings on a home tab. It fetches one JSON reply from a web
 * service, fills the temperature, humidity, wind, pressure and rain cards, and turns a compass
 * arrow to the wind bearing. aggiornadati starts a GetDati task, which downloads and parses in the
 * background and writes the views in onPostExecute. A task starts on resume, on swipe refresh, and
 * on each local "REFRESH_HOME" broadcast received while the fragment is resumed. Each caller sets
 * the shared act flag just before starting, and that flag decides whether the task shows a
 * blocking progress dialog.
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
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class tab1home extends Fragment {

    /**
     * Logs from this fragment are written under MainActivity's simple name, so they share that
     * activity's tag.
     */
    private String TAG = MainActivity.class.getSimpleName();
    /**
     * The most recently shown progress dialog, shared by every task. onPreExecute checks it so a
     * second dialog is not stacked on a visible one, and onDestroy dismisses it.
     */
    private ProgressDialog pDialog;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set immediately before each task starts and read in that task's onPreExecute: true shows the
     * progress dialog, false does not.
     */
    private boolean act;
    /**
     * Sent as the uid query parameter of every request and filled in onCreateView before any task
     * can run.
     */
    private String android_id = "";
    private static String url = "https://meteo-station.example/MeteoHUB/export_home.php";
    /**
     * Holds only the latest task started by aggiornadati, so onDestroy can cancel just that one.
     */
    private AsyncTask<Void, Void, Void> task;
    /**
     * Angle in degrees where the last compass animation left the arrow, starting at 0.
     * bussolavento animates from this value and then stores the new bearing in it.
     */
    private float rotazione_prec = 0;
    /**
     * Registered in onResume and unregistered in onPause; a fresh instance is created on every
     * resume.
     */
    MyReceiver r;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tab1home, container, false);

        //set android id as unique id
        android_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        //REFRESH
        swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        // The spinner runs through a fixed 1000 ms delay, then a task starts with act false. The
        // spinner is switched off right after the task starts, not when it finishes.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                ( new Handler()).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // act must be set before aggiornadati, because the new task reads it in
                        // onPreExecute on this same thread.
                        act=false;
                        aggiornadati();
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 1000);
            }
        });

        //CLICK LISTENER TEMPERATURA
        final ConstraintLayout tempclick = view.findViewById(R.id.linearLayout5);
        tempclick.bringToFront();
        tempclick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog passes the item's position as scelta: 0 opens the temperature chart
                // and 1 opens the humidity chart. These are the only two positions the list can
                // produce.
                CharSequence[] ListaItem = { "Temperatura", "Umidità" };
                AlertDialog.Builder ad = new AlertDialog.Builder(getView().getContext());
                ad.setTitle("Quale grafico vuoi visualizzare?");
                ad.setIcon(R.drawable.ic_action_name);
                DialogInterface.OnClickListener risposta = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int scelta) {
                        Intent intento;
                        if (scelta == 0) {
                            intento = new Intent(getView().getContext(), GraficiActivity.class);
                            intento.putExtra("id", "temperatura");
                            startActivity(intento);
                        }
                        if (scelta == 1) {
                            intento = new Intent(getView().getContext(), GraficiActivity.class);
                            intento.putExtra("id", "umidita");
                            startActivity(intento);
                        }
                    }
                };
                ad.setItems(ListaItem, risposta);
                ad.show();
            }
        });

        //CLICK LISTENER PRESSIONE
        final ConstraintLayout cardpress = view.findViewById(R.id.linearLayout);
        cardpress.bringToFront();
        cardpress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "id" extra tells GraficiActivity which chart to open. Each card passes its
                // own key: pressione here, then wind and rain below.
                Intent in1 = new Intent(getView().getContext(), GraficiActivity.class);
                in1.putExtra("id", "pressione");
                startActivity(in1);
            }
        });

        //CLICK LISTENER WIND
        final ConstraintLayout clickvento = view.findViewById(R.id.linearLayout4);
        clickvento.bringToFront();
        clickvento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intento = new Intent(getView().getContext(), GraficiActivity.class);
                intento.putExtra("id", "wind");
                startActivity(intento);
            }
        });

        //CLICK LISTENER RANGE PLUVIOMETRO
        final ConstraintLayout clickpluvio = view.findViewById(R.id.linearLayout2);
        clickpluvio.bringToFront();
        clickpluvio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intento = new Intent(getView().getContext(), GraficiActivity.class);
                intento.putExtra("id", "rain");
                startActivity(intento);
            }
        });

        // Applied here and again in onResume, so a change to the description preference shows when
        // the user returns to the page.
        set_visibility(view);

        return view;
    }

    /**
     * Reads pref_home_descrizione, which is true when unset, and shows or hides all nine caption
     * labels together. The given view must contain those ids, otherwise findViewById returns null
     * and setVisibility throws.
     */
    public void set_visibility(View view)
    {
        TextView lbltemp = view.findViewById(R.id.homelbltemp);
        TextView lblumi = view.findViewById(R.id.homelblumi);
        TextView lblvel = view.findViewById(R.id.homelblvel);
        TextView lbldir = view.findViewById(R.id.homelbldir);
        TextView lblnomeven = view.findViewById(R.id.homelblnomeven);
        TextView lblpress = view.findViewById(R.id.homelblpress);
        TextView lblrainrate = view.findViewById(R.id.homelblrainrate);
        TextView lbltemp24h = view.findViewById(R.id.homelbltemp24h);
        TextView lbldayrain = view.findViewById(R.id.homelbldayrain);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());

        boolean descr = sharedPrefs.getBoolean("pref_home_descrizione", true);
        if(!descr)
        {
            lbltemp.setVisibility(View.GONE);
            lblumi.setVisibility(View.GONE);
            lblvel.setVisibility(View.GONE);
            lbldir.setVisibility(View.GONE);
            lblnomeven.setVisibility(View.GONE);
            lblpress.setVisibility(View.GONE);
            lblrainrate.setVisibility(View.GONE);
            lbltemp24h.setVisibility(View.GONE);
            lbldayrain.setVisibility(View.GONE);

        }
        else
        {
            lbltemp.setVisibility(View.VISIBLE);
            lblumi.setVisibility(View.VISIBLE);
            lblvel.setVisibility(View.VISIBLE);
            lbldir.setVisibility(View.VISIBLE);
            lblnomeven.setVisibility(View.VISIBLE);
            lblpress.setVisibility(View.VISIBLE);
            lblrainrate.setVisibility(View.VISIBLE);
            lbltemp24h.setVisibility(View.VISIBLE);
            lbldayrain.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Called by the broadcast receiver. The progress dialog is shown only when getUserVisibleHint
     * reports the fragment as visible to the user, so a refresh on a hidden pager tab stays
     * silent.
     */
    public void refresh()
    {
        if(getUserVisibleHint())
            act=true;
            else
            act=false;
        aggiornadati();
        Log.i(TAG, "Refresh - Act: "+act);
    }

    /**
     * JSON
     * */
    public class GetDati extends AsyncTask<Void, Void, Void> {

        /**
         * Filled in doInBackground and read in onPostExecute. Each task has its own maps, so
         * overlapping tasks never mix results. Every value is stored as the string getString
         * returns, including numbers.
         */
        HashMap<String, String> temperatura = new HashMap<>();
        HashMap<String, String> pressione = new HashMap<>();
        HashMap<String, String> pluvio = new HashMap<>();
        HashMap<String, String> wind = new HashMap<>();
        // The dialog this task showed, if any: only this task dismisses it.
        ProgressDialog dialogo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // act decides whether the blocking progress dialog is shown. Swipe refresh sets it to
            // false because the swipe spinner already shows activity. A dialog already on screen
            // serves this task too.
            if(act && (pDialog == null || !pDialog.isShowing()))
            {
                // Showing progress dialog
                pDialog = new ProgressDialog(getActivity());
                pDialog.setMessage("Recupero informazioni...");
                pDialog.setCancelable(true);
                pDialog.show();
                dialogo = pDialog;
                Log.i(TAG,"SHOW DIALOG");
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
            String jsonStr = sh.makeServiceCall(url+"?uid="+android_id+"&page=1");

            Log.e(TAG, "Response from url: " + jsonStr);

            // A null reply leads only to a toast with R.string.error_server. The maps stay empty,
            // so onPostExecute stops at the temperature check.
            if (jsonStr != null) {
                try {
                    // Each getJSONObject and getString throws JSONException when its key is
                    // missing, so the first absent field ends the parse at that point.
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    JSONObject x;

                    //TEMPERATURE
                    x = jsonObj.getJSONObject("temp_esterna").getJSONObject("temp");
                    temperatura.put("temp", x.getString("temp"));
                    temperatura.put("higro", x.getString("higro"));
                    temperatura.put("humidex", x.getString("humidex"));

                    //WIND
                    x = jsonObj.getJSONObject("wind").getJSONObject("windnow");
                    wind.put("wind", x.getString("wind"));
                    wind.put("direzione", x.getString("direzione"));
                    wind.put("gradi", x.getString("gradi"));
                    wind.put("rosaventi", x.getString("rosaventi"));
                    wind.put("wchill", x.getString("wchill"));

                    //PRESS
                    x = jsonObj.getJSONObject("pressione").getJSONObject("press");
                    pressione.put("press", x.getString("press"));

                    //PLUVIO
                    x = jsonObj.getJSONObject("pluviometro").getJSONObject("rainrate");
                    pluvio.put("rainrate", x.getString("rainrate"));

                    x = jsonObj.getJSONObject("pluviometro").getJSONObject("history");
                    pluvio.put("-24h", x.getString("-24h"));

                    x = jsonObj.getJSONObject("pluviometro").getJSONObject("dayrain");
                    pluvio.put("dayrain", x.getString("dayrain"));



                } catch (final JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    // A reply cut short shows nothing: the check in onPostExecute keeps the last
                    // values on screen.
                    temperatura.clear();
                    // Toasts must be posted on the main thread. The activity captured at the start
                    // is used instead of getActivity(), which may have become null by now.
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
            if (dialogo != null) {
                if (dialogo.isShowing()) {
                    dialogo.dismiss();
                }
            }
            // The fragment may be detached, or the pager may have let its view go, by the time the
            // task finishes.
            if(getActivity() ==null || getView() == null)
                return;

            //se non ci sono dati dal server
            //salta l'update -> evito crash!
            if(temperatura.get("temp") == null)
                return;
            if(temperatura.get("temp").equals(""))
                return;

            TextView txttemp = getView().findViewById(R.id.stato);
            TextView txtsens = getView().findViewById(R.id.sensore);
            TextView txtumi = getView().findViewById(R.id.t_higro);
            txtsens.setText("Temperatura e Umidità");
            // The server string is inserted unchanged. For example, temp "21.4" renders as a bold
            // 21.4 followed by a smaller °C.
            txttemp.setText(Html.fromHtml("<b>"+temperatura.get("temp")+"</b><small>°C</small>"));
            txtumi.setText(Html.fromHtml("<b>"+temperatura.get("higro")+"</b><small> %</small>"));



            //controllo percepita caldo e freddo
            String humidex = temperatura.get("humidex");

            //WIDGET VENTO
            //Scrivo diversi tipi di velocità e direzione vento nei Tag
            TextView w_descrizione = getView().findViewById(R.id.w_descrizione);
            TextView w_vel = getView().findViewById(R.id.w_wind);
            TextView w_dir = getView().findViewById(R.id.w_direzione);
            TextView w_ros = getView().findViewById(R.id.w_rosaventi) ;
            TextView tpercepita = getView().findViewById(R.id.tpercepita);
            TextView lblpercepita = getView().findViewById(R.id.lblpercepita);

            w_descrizione.setText("Direzione e velocità del vento");
            w_vel.setText(Html.fromHtml("<b>"+wind.get("wind")+"</b><small> km/h</small>"));
            w_dir.setText(wind.get("direzione") + " (" + wind.get("gradi") + "°)");
            w_ros.setText(wind.get("rosaventi"));

            //controllo percepita caldo e freddo
            String wchill = wind.get("wchill");

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getView().getContext());

            boolean percepita_pref = sharedPrefs.getBoolean("pref_home_percepita", true);
            Log.d(TAG, "Pref: "+percepita_pref);

            // Traces: wchill "3" with humidex "----" shows the cold colour and 3°C; wchill "-"
            // with humidex "31" shows the hot colour and 31°C. When both have values, the humidex
            // block runs second and its text and colour win. When both hold these placeholders,
            // both views are hidden.
            if(percepita_pref)
            {
                // Neither wchill nor humidex can be null here. temperatura still holding "temp"
                // means the parse finished, because any parse error clears that map, and a
                // finished parse put every key.
                if(!wchill.equals("-"))          //freddo
                {
                    lblpercepita.setText("Percepita");
                    lblpercepita.setTextColor(Color.parseColor("#1a53ff"));
                    tpercepita.setTextColor(Color.parseColor("#1a53ff"));
                    tpercepita.setText(Html.fromHtml("&nbsp[ "+wchill+"<small>°C</small> ]&nbsp"));
                }
                if(!humidex.equals("----"))     //caldo
                {
                    lblpercepita.setText("Percepita");
                    lblpercepita.setTextColor(Color.parseColor("#aa0000"));
                    tpercepita.setTextColor(Color.parseColor("#aa0000"));
                    tpercepita.setText(Html.fromHtml("&nbsp[ " + humidex + "<small>°C</small> ]&nbsp"));
                }
                if(humidex.equals("----") && wchill.equals("-")) {
                    lblpercepita.setVisibility(View.GONE);
                    tpercepita.setVisibility(View.GONE);
                }
                else
                {
                    lblpercepita.setVisibility(View.VISIBLE);
                    tpercepita.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                lblpercepita.setVisibility(View.GONE);
                tpercepita.setVisibility(View.GONE);
            }



            //WIDGET PRESSIONE
            TextView p_descrizione = getView().findViewById(R.id.p_descrizione);
            TextView p_pressione = getView().findViewById(R.id.p_pressione);
            p_descrizione.setText("Pressione Atmosferica");
            // Unit text is appended locally; only the number comes from the reply.
            p_pressione.setText(Html.fromHtml("<b>"+pressione.get("press")+"</b><small> hPa</small>"));


            //WIDGET PLUVIOMETRO
            TextView pl_descrizione = getView().findViewById(R.id.pl_descrizione);
            TextView pl_rainrate = getView().findViewById(R.id.pl_rainrate);
            TextView pl_history = getView().findViewById(R.id.pl_history);
            TextView pl_dayrain = getView().findViewById(R.id.pl_dayrain);
            pl_descrizione.setText("Pioggia");
            pl_rainrate.setText(Html.fromHtml("<b>"+pluvio.get("rainrate")+"</b><small><small> mm/h</small></small>"));
            pl_history.setText(Html.fromHtml("<b>"+pluvio.get("-24h")+"</b><small><small> mm&nbsp&nbsp&nbsp</small></small>"));
            // Read from pluvio under the same keys doInBackground stored, including "-24h". The
            // wind bearing passed to bussolavento next must parse as a float, or Float.valueOf
            // throws NumberFormatException.
            pl_dayrain.setText(Html.fromHtml("<b>"+pluvio.get("dayrain")+"</b><small><small> giorni</small></small>"));

            //BUSSOLA WIND
            bussolavento(Float.valueOf(wind.get("gradi")));
        }

    }

    /**
     * A new task is built on every call, because an AsyncTask instance can be executed only once.
     */
    public void aggiornadati() {
        task = new GetDati();       //executing the Async task
        task.execute();
    }

    //stoppa la ricezione dei refresh quando la pagina va in pausa
    public void onPause()
    {
        super.onPause();
        // Matches the registration in onResume, so broadcasts sent while the page is paused start
        // no task.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(r);
    }

    //Riaggiorna quando si torna alla pagina
    public void onResume()
    {
        super.onResume();
        r = new MyReceiver();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(r, new IntentFilter("REFRESH_HOME"));
        // A refresh on resume shows the progress dialog, unlike a swipe refresh.
        act = true;
        aggiornadati();

        // The search starts from the window's top view, which contains this fragment's layout, so
        // the caption labels are found there.
        set_visibility(getView().getRootView());
    }

    //cancella la task al momento della distruzione del fragment
    @Override
    public void onDestroy() {
        Log.d(TAG, "[onDestroy]");
        super.onDestroy();
        if (task != null) {
            // cancel(true) also asks to interrupt the background thread if the request is still
            // running.
            task.cancel(true);
        }
        // A cancelled task does not reach onPostExecute, so the dialog goes with the fragment.
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
    }

private class MyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
         // LocalBroadcastManager delivers on the main thread, so starting an AsyncTask from here
         // is allowed.
         refresh();
    }
}

    /**
     * Turns the arrow from rotazione_prec to the bearing gr along the shorter way around, over
     * 1500 ms at constant speed, pivoting on the image centre. setFillAfter keeps the final angle
     * after the animation ends. The next animation starts from rotazione_prec, so that value must
     * describe where the arrow is actually pointing.
     */
    private void bussolavento(float gr)
    {
        ImageView freccia = getView().findViewById(R.id.imgfreccia);

        Log.i(TAG, "Grad iniziali: "+ rotazione_prec + " - Gradi finali: "+ gr);

        //partendo da 0 verso gradi > 180, parto da 360
        if(rotazione_prec == 0)
            if(gr > 180)
                rotazione_prec=360;

        //correggo 359,0 -> 0 (in modo che non senso antiorario)
        if(rotazione_prec - gr > 180)
        {
            float tot = 360 - rotazione_prec + gr;
            float nuovo_grad = tot + rotazione_prec;
            RotateAnimation ra = new RotateAnimation(rotazione_prec, nuovo_grad,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            ra.setFillEnabled(true);
            ra.setFillAfter(true);
            ra.setInterpolator(new LinearInterpolator());
            ra.setDuration(1500);

            freccia.startAnimation(ra);
        }
        else {
            //quando cambio più di 180° da rotazione curr

            if (gr - rotazione_prec > 180)          //caso senso antiorario
                rotazione_prec += 360;

            RotateAnimation ra = new RotateAnimation(rotazione_prec, gr,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            ra.setFillEnabled(true);
            ra.setFillAfter(true);
            ra.setInterpolator(new LinearInterpolator());
            ra.setDuration(1500);

            freccia.startAnimation(ra);
        }

        // Stores gr rather than the animation's end value. 370 and 10 are the same orientation, so
        // the next turn still starts where the arrow stands.
        rotazione_prec = gr;
    }
}
