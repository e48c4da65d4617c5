/*
 * Shows the recent history of one weather sensor as a line chart, built from JSON that a web
 * service returns. onCreate turns the "id" intent extra into a screen title and a base request
 * address, then sets up the chart's axes and its touch and selection listeners. When the spinner
 * reports a selection, setData starts a GetDati task. The task reads the spinner position to pick
 * a day count, downloads and parses the records in the background, and then, on the UI thread,
 * turns them into chart entries, x-axis labels held in the shared xEntrys list, and max and min
 * limit lines. The id field steers every stage: axis formatting, which JSON key is parsed, styling
 * and units. The options menu toggles drawing styles on whatever data is loaded.
 */
package com.fenvatro.stazionemeteorologica;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraficiActivity extends AppCompatActivity{


    /**
     * The single chart. onCreate configures it, GetDati clears and refills it, and the menu
     * handlers restyle it.
     */
    private LineChart mChart;            //grafico
    private Typeface mTfLight;
    /**
     * The log tag is MainActivity's simple name, so this screen's log lines appear under that tag.
     */
    private String TAG = MainActivity.class.getSimpleName();
    private ProgressDialog pDialog;
    /**
     * Appended as-is right after the day count in the request address. Left at "", it adds nothing
     * to the query.
     */
    private String android_id="";  // se passo l'android id da visualizzare al server
    /**
     * Holds the most recently started GetDati. Starting a new one replaces this reference without
     * stopping the earlier task.
     */
    private AsyncTask<Void, Void, Void> task;  // per disegnare graficaementre ancora carica
    /**
     * Date labels indexed like the entries' x values. onPostExecute clears and refills this list,
     * and the x-axis IndexAxisValueFormatter is built from it, so label i names entry i.
     */
    final ArrayList<String> xEntrys = new ArrayList<>(); //etichette asse X


    /**
     * Base address ending in "day=". doInBackground appends the day count and the page parameter.
     * It stays "" when id matches none of the known sensors.
     */
    private String url ="";    // mi dice che url sto passando
    /**
     * Sensor key from the intent. The formatter, selection listener, parser and styling each
     * compare against it, and an id outside the listed keys falls through every branch.
     */
    private String id ="";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set decor fullscreen, hide status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        // The intent must carry an "id" extra, because contentEquals is called on it right away.
        id = getIntent().getStringExtra("id");
        Log.i(TAG, "onCreate: id: "+id);

        // These checks are independent ifs on distinct keys, so at most one matches. An unknown id
        // leaves the default title and an empty url.
        if (id.contentEquals("temperatura")) {
            setTitle("Grafico Temperatura");
            url = "https://meteo-station.example/MeteoHUB/grafici_app.php?sensor=temp&day=";
        }
        if (id.contentEquals("umidita")) {
            setTitle("Grafico Umidità");
            url = "https://meteo-station.example/MeteoHUB/grafici_app.php?sensor=humi&day=";
        }
        if (id.contentEquals("wind")) {
            setTitle("Grafico Vento");
            url = "https://meteo-station.example/MeteoHUB/grafici_app.php?sensor=wind&day=";
        }
        if (id.contentEquals("pressione")) {
            setTitle("Grafico Pressione");
            url = "https://meteo-station.example/MeteoHUB/grafici_app.php?sensor=press&day=";
        }
        if (id.contentEquals("temp0")) {
            setTitle("Grafico Temp. Piano Terra");
            url = "https://meteo-station.example/MeteoHUB/grafici_app.php?sensor=temp0&day=";
        }
        if (id.contentEquals("temp1")) {
            setTitle("Grafico Temp. Piano Primo");
            url = "https://meteo-station.example/MeteoHUB/grafici_app.php?sensor=temp1&day=";
        }
        if (id.contentEquals("temp2")) {
            setTitle("Grafico Temp. Sottotetto");
            url = "https://meteo-station.example/MeteoHUB/grafici_app.php?sensor=temp2&day=";
        }
        if (id.contentEquals("umi0")) {
            setTitle("Grafico Umidità Piano Terra");
            url = "https://meteo-station.example/MeteoHUB/grafici_app.php?sensor=umi0&day=";
        }
        if (id.contentEquals("umi1")) {
            setTitle("Grafico Umidità Piano Primo");
            url = "https://meteo-station.example/MeteoHUB/grafici_app.php?sensor=umi1&day=";
        }
        if (id.contentEquals("umi2")) {
            setTitle("Grafico Umidità Sottotetto");
            url = "https://meteo-station.example/MeteoHUB/grafici_app.php?sensor=umi2&day=";
        }
        if (id.contentEquals("rain")) {
            setTitle("Grafico Pioggia");
            url = "https://meteo-station.example/MeteoHUB/grafici_app.php?sensor=rain&day=";
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }



        // The layout is inflated only after the title and action bar setup, and before any
        // findViewById call, which would find nothing without it.
        setContentView(R.layout.activity_grafici);


        Spinner spinner = findViewById(R.id.spinnerGraph);
        // Position 1 maps to a 2-day request in doInBackground. The selection is set before the
        // listener is attached, and Android reports the initial selection to the listener once the
        // spinner is laid out, which starts the first load.
        spinner.setSelection(1); //selezione predefinita dello spinner


        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { //inizio spinner
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                // Each selection change starts a new download for the chosen period. No task is
                // started anywhere else.
                setData();
                Log.i(TAG, "Spin selezionato!");

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });


        // Light font from the app assets, used for both axes' labels and for the data value text.
        mTfLight = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf");

        final TextView txtValue = findViewById(R.id.txtValue);

        mChart = findViewById(R.id.chart1);          // find nome grafico
        // Offsets are left, top, right, bottom in pixels. Pressure and wind get a wider left
        // margin (150) for longer labels like "1013 hPa", temperature and humidity get 100, and
        // rain sets none, so the library sizes its offsets itself. The 220 at the bottom leaves
        // room for the rotated date labels.
        if ( (id.contentEquals("temperatura")) || (id.contentEquals("temp0")) || (id.contentEquals("temp1"))|| (id.contentEquals("temp2")) )
             mChart.setViewPortOffsets(100f, 0f, 30f, 220f); // regola larghezza grafico
        if ((id.contentEquals("umidita")) || (id.contentEquals("umi0")) || (id.contentEquals("umi1"))|| (id.contentEquals("umi2")) )
            mChart.setViewPortOffsets(100f, 0f, 30f, 220f); // regola larghezza grafico
        if ( id.contentEquals("pressione") )
            mChart.setViewPortOffsets(150f, 0f, 30f, 220f); // regola larghezza grafico
        if ( id.contentEquals("wind") )
            mChart.setViewPortOffsets(150f, 0f, 30f, 220f); // regola larghezza grafico


        mChart.setBackgroundColor(Color.WHITE); //colore sfondo  ( colore sfondo griglia = drawgridbackground)
        mChart.getDescription().setEnabled(false);           // disabilito desciprtion grafico
        // Shown while onPreExecute's clear leaves the chart empty, and still shown if a load
        // returns no records.
        mChart.setNoDataText("Caricamento in corso...");               //testo da mostrare quando non ci sono dati a grafico
        mChart.setTouchEnabled(true);                       // parametri di trascinata
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);
        mChart.setPinchZoom(false);
        mChart.setDrawGridBackground(true);                 // disegna colore sfondo griglia
        // Touches up to 500 dp from a value can still highlight it, so a tap anywhere near the
        // line selects the nearest point.
        mChart.setMaxHighlightDistance(500);

        XAxis x = mChart.getXAxis();
        x.setPosition(XAxis.XAxisPosition.BOTTOM);

        x.setTypeface(mTfLight);
        x.setTextSize(10f);
        x.setTextColor(Color.WHITE);
        x.setDrawAxisLine(false);
        x.setDrawGridLines(false);  //griglie centrali
        x.setTextColor(Color.BLACK);
        x.setCenterAxisLabels(false);
        // X values are entry indices 0, 1, 2…, so a granularity of 1 keeps labels on whole indices
        // that IndexAxisValueFormatter can map to a date.
        x.setGranularity(1f); // only intervals of 1 day
        x.setLabelCount(15);  // numero di vlori asse x
        // Dates are tilted 60 degrees so up to 15 labels fit across the width. This works together
        // with the 220 px bottom offset.
        x.setLabelRotationAngle(-60f);





        YAxis leftAxis = mChart.getAxisLeft();

        // Formats each left-axis label by sensor type. For example, temperature 21.46 becomes
        // "21.5 °c", humidity 64.7 becomes "65 %", and pressure 1013.2 becomes "1013 hPa".
        // String.format uses the default locale, so the decimal separator may be a comma.
        leftAxis.setValueFormatter(new IAxisValueFormatter() {
             @Override
             public String getFormattedValue(float value, AxisBase axis) {

                 String st="";  //ora passo anche uno stringa da mettere in formattazione asse y

                 if ( (id.contentEquals("temperatura")) || (id.contentEquals("temp0")) || (id.contentEquals("temp1")) || (id.contentEquals("temp2")) ) {
                     st = String.format("%.1f", value) + " °c";
                 }

                 if ( (id.contentEquals("umidita")) || (id.contentEquals("umi0")) || (id.contentEquals("umi1")) || (id.contentEquals("umi2")) ) {
                     st = String.format("%.0f", value) + " %";
                 }

                 if ( id.contentEquals("pressione") )
                     st = String.format("%.0f", value) + " hPa";

                 if ( id.contentEquals("wind") )
                     st = String.format("%.0f", value) + " km/h";

                 if ( id.contentEquals("rain") )
                     st = String.format("%.1f", value) + " mm";


                 // For an id outside the known keys, the label is the empty string.
                 return st;
             }
         });



        // Only the left axis shows values. The right axis is turned off entirely.
        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);
        mChart.getAxisRight().setDrawLabels(false);




        leftAxis.setTypeface(mTfLight);
        // A label count of 12 that is not forced, so the library may pick nearby rounder steps.
        // Granularity 0.5 below keeps the step from falling under half a unit.
        leftAxis.setLabelCount(12, false);     //quante righe di valori asse y
        leftAxis.setTextColor(Color.BLACK);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setDrawGridLines(true); //griglie centrali
        leftAxis.setAxisLineColor(Color.DKGRAY);
        leftAxis.setGranularity(0.5f); // intervalli minimi di 0.5


        mChart.getXAxis().setEnabled(true);
        mChart.getLegend().setEnabled(true);   // mostrare o no la legenda blu a grafico



        // Every gesture callback is empty, so registering this listener changes no chart behavior.
        mChart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {
            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
            }
        });





        // Seleziono il valore
        mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            // Writes the selected point into txtValue as "Data: <date> - <quantity>: <value>
            // <unit>", with bold parts rendered through Html.fromHtml. The date comes from the
            // x-axis formatter, so it matches the label under that index.
            @Override
            public void onValueSelected(Entry e, Highlight h) {

                float x  = e.getX();
                float y  = e.getY();


                // The returned point is discarded, so this call has no effect on the text that
                // follows.
                mChart.getTransformer(YAxis.AxisDependency.LEFT).getValuesByTouchPoint(x, y);

                // Temperature, pressure, wind and rain show the raw float (e.g. 21.4), while
                // humidity is rounded with %.0f (e.g. 64.7 shows as 65).
                if ( (id.contentEquals("temperatura")) || (id.contentEquals("temp0")) || (id.contentEquals("temp1")) || (id.contentEquals("temp2")) ) {
                    String stringa = mChart.getXAxis().getValueFormatter().getFormattedValue(e.getX(), mChart.getXAxis()); //riesco a ottenere il riferimento del label esplicito
                    txtValue.setText(Html.fromHtml("Data: <b>"+stringa+"</b>" + " - Temperatura: <b>" + e.getY() + " °c</b>"));
                }

                if ( (id.contentEquals("umidita")) || (id.contentEquals("umi0")) || (id.contentEquals("umi1")) || (id.contentEquals("umi2")) ) {
                    txtValue.setText(Html.fromHtml("Data: <b>" + mChart.getXAxis().getValueFormatter().getFormattedValue(e.getX(), mChart.getXAxis()) + "</b>" + " - Umidità: <b>" + String.format("%.0f", e.getY()) + " %</b>"));
                }

                if ( (id.contentEquals("pressione")) )
                    txtValue.setText(Html.fromHtml("Data: <b>"+mChart.getXAxis().getValueFormatter().getFormattedValue(e.getX(), mChart.getXAxis())+"</b>" + " - Pressione: <b>" + e.getY() + " hPa</b>"));

                if ( (id.contentEquals("wind")) )
                    txtValue.setText(Html.fromHtml("Data: <b>"+mChart.getXAxis().getValueFormatter().getFormattedValue(e.getX(), mChart.getXAxis())+"</b>" + " - Vento: <b>" + e.getY() + " km/h</b>"));

                if ( (id.contentEquals("rain")) )
                    txtValue.setText(Html.fromHtml("Data: <b>"+mChart.getXAxis().getValueFormatter().getFormattedValue(e.getX(), mChart.getXAxis())+"</b>" + " - Pioggia: <b>" + e.getY() + " mm</b>"));

            }

            @Override
            public void onNothingSelected() {
            }
        });



        mChart.invalidate(); // refresh
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Inflates the line menu whose item ids onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.line, menu);
        return true;
    }



    /**
     * Returns true for every item, including ids the switch does not handle. Each toggle ends with
     * invalidate so the change is redrawn.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:   //freccia indietro actionbar
                onBackPressed();
                return true;

            // The data-set toggles below each need loaded data and return early with the null
            // check. Pinch, autoscale, animation and save work on the chart without that check.
            case R.id.actionToggleValues: {
                // While a load runs, or after one that found nothing, the chart has no data.
                if (mChart.getData() == null)
                    break;
                // Flips value labels on each data set independently. Since only one set is ever
                // added, this amounts to a single toggle.
                for (IDataSet set : mChart.getData().getDataSets())
                    set.setDrawValues(!set.isDrawValuesEnabled());

                mChart.invalidate();
                break;
            }
            case R.id.actionToggleHighlight: {
                if(mChart.getData() != null) {
                    mChart.getData().setHighlightEnabled(!mChart.getData().isHighlightEnabled());
                    mChart.invalidate();
                }
                break;
            }
            case R.id.actionToggleFilled: {
                if (mChart.getData() == null)
                    break;

                List<ILineDataSet> sets = mChart.getData()
                        .getDataSets();

                for (ILineDataSet iSet : sets) {

                    // The cast holds because GetDati only ever adds LineDataSet instances.
                    LineDataSet set = (LineDataSet) iSet;
                    if (set.isDrawFilledEnabled())
                        set.setDrawFilled(false);
                    else
                        set.setDrawFilled(true);
                }
                mChart.invalidate();
                break;
            }
            case R.id.actionToggleCircles: {
                if (mChart.getData() == null)
                    break;
                List<ILineDataSet> sets = mChart.getData()
                        .getDataSets();

                for (ILineDataSet iSet : sets) {

                    LineDataSet set = (LineDataSet) iSet;
                    if (set.isDrawCirclesEnabled())
                        set.setDrawCircles(false);
                    else
                        set.setDrawCircles(true);
                }
                mChart.invalidate();
                break;
            }
            // Goes back to LINEAR only from CUBIC_BEZIER. From any other mode it switches to
            // CUBIC_BEZIER, so on a temperature chart drawn as HORIZONTAL_BEZIER, the first tap
            // gives CUBIC_BEZIER and the second gives LINEAR. The horizontal-cubic and stepped
            // toggles follow the same pattern with their own modes.
            case R.id.actionToggleCubic: {
                if (mChart.getData() == null)
                    break;
                List<ILineDataSet> sets = mChart.getData()
                        .getDataSets();

                for (ILineDataSet iSet : sets) {

                    LineDataSet set = (LineDataSet) iSet;
                    set.setMode(set.getMode() == LineDataSet.Mode.CUBIC_BEZIER
                            ? LineDataSet.Mode.LINEAR
                            : LineDataSet.Mode.CUBIC_BEZIER);
                }
                mChart.invalidate();
                break;
            }
            case R.id.actionToggleHorizontalCubic: {
                if (mChart.getData() == null)
                    break;
                List<ILineDataSet> sets = mChart.getData()
                        .getDataSets();

                for (ILineDataSet iSet : sets) {

                    LineDataSet set = (LineDataSet) iSet;
                    set.setMode(set.getMode() == LineDataSet.Mode.HORIZONTAL_BEZIER
                            ? LineDataSet.Mode.LINEAR
                            : LineDataSet.Mode.HORIZONTAL_BEZIER);
                }
                mChart.invalidate();
                break;
            }
            case R.id.actionToggleStepped: {
                if (mChart.getData() == null)
                    break;
                List<ILineDataSet> sets = mChart.getData()
                        .getDataSets();

                for (ILineDataSet iSet : sets) {

                    LineDataSet set = (LineDataSet) iSet;
                    set.setMode(set.getMode() == LineDataSet.Mode.STEPPED
                            ? LineDataSet.Mode.LINEAR
                            : LineDataSet.Mode.STEPPED);
                }
                mChart.invalidate();
                break;
            }




            case R.id.actionTogglePinch: {
                if (mChart.isPinchZoomEnabled())
                    mChart.setPinchZoom(false);
                else
                    mChart.setPinchZoom(true);

                mChart.invalidate();
                break;
            }
            case R.id.actionToggleAutoScaleMinMax: {
                mChart.setAutoScaleMinMaxEnabled(!mChart.isAutoScaleMinMaxEnabled());
                // Autoscale changes how the axis range is computed, so the chart is told its data
                // changed instead of only being redrawn.
                mChart.notifyDataSetChanged();
                break;
            }
            // The three animation items replay the chart's entry animation over 3000 ms on the
            // chosen axes.
            case R.id.animateX: {
                mChart.animateX(3000);
                break;
            }
            case R.id.animateY: {
                mChart.animateY(3000);
                break;
            }
            case R.id.animateXY: {
                mChart.animateXY(3000, 3000);
                break;
            }
            // The file name is "title" plus the current time in milliseconds, so repeated saves
            // get distinct names. The Toast reports the boolean that saveToPath returns.
            case R.id.actionSave: {
                if (mChart.saveToPath("title" + System.currentTimeMillis(), ""))
                    Toast.makeText(getApplicationContext(), "Saving SUCCESSFUL!",
                            Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getApplicationContext(), "Saving FAILED!",
                            Toast.LENGTH_SHORT).show();
                break;
            }
        }
        return true;
    }








    /**
     * The only way a load starts. Each call builds a new GetDati, and execute() on the default
     * executor runs the tasks one after another in start order.
     */
    private void setData() {
        task = new GetDati();
        task.execute();
    }


    /**
     * One download-and-draw cycle. onPreExecute empties the chart, doInBackground fills datiarray
     * from the service, and onPostExecute builds the chart from it on the UI thread.
     */
    public class GetDati extends AsyncTask<Void, Void, Void> {

        // Each task parses into a list of its own, so a newer task never changes the one being
        // drawn.
        ArrayList<HashMap<String, String>> datiarray = new ArrayList<>();  //costruisce il parsing dati

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing drops the chart's data, so the no-data text shows while loading and
            // onPostExecute usually rebuilds the data set from scratch.
            mChart.clear();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();

            // The period is read from the spinner when the task runs, not when it was created.
            Spinner spinner = findViewById(R.id.spinnerGraph);
            int ult = spinner.getSelectedItemPosition();
            String ultgiorni="2";

            // Maps spinner position to a day count: 0→1, 1→2, 2→3, 3→7, 4→15, 5→30, 6→60. Any
            // other position falls back to 2.
            switch ( ult ) {
                case 0:
                    ultgiorni = "1"; //ultime 24 ore
                    break;
                case 1:
                    ultgiorni = "2";
                    break;
                case 2:
                    ultgiorni = "3";
                    break;
                case 3:
                    ultgiorni = "7";
                    break;
                case 4:
                    ultgiorni = "15";
                    break;
                case 5:
                    ultgiorni = "30";
                    break;
                case 6:
                    ultgiorni = "60";
                    break;
                default:
                    ultgiorni = "2";
            }
            // For spinner position 3, this gives url + "7" + android_id + "&page=6", so the day
            // parameter is 7.
            String urltemp = url + ultgiorni + android_id + "&page=6";  //metto link da cui fare connessione



            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(urltemp);

            Log.e(TAG, "Response from url: " + jsonStr);



            // Ensures the list starts empty before parsing, so a failed response leaves nothing
            // for onPostExecute to draw.
            datiarray.clear();


            // A null response shows the R.string.error_server toast through runOnUiThread, since
            // Toasts need the UI thread, and leaves the list empty.
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr); //  da stringa a json

                    // The response must be an object holding a "dati" array. If the key is
                    // missing, a JSONException is thrown before any record is added.
                    JSONArray jsonArray = jsonObj.getJSONArray("dati"); //  array di parti da dati (Json Array)


                    // Every record becomes a map with "d" holding the date and "t" holding the
                    // value, whichever JSON field the value came from, so onPostExecute reads the
                    // same two keys for every sensor.
                    for (int i = 0; i < jsonArray.length(); i++) { // tutta la parte dati
                        JSONObject c = jsonArray.getJSONObject(i);

                        // tmp hash map for single record
                        HashMap<String, String> dati = new HashMap<>();


                        // Temperature and humidity sensors both send their value under "t".
                        // Pressure, wind and rain use "p", "w" and "m".
                        if ( (id.contentEquals("temperatura")) || (id.contentEquals("temp0")) || (id.contentEquals("temp1")) || (id.contentEquals("temp2")) ) {
                            // adding each child node to HashMap key => value
                            dati.put("d", c.getString("d")); //data
                            dati.put("t", c.getString("t")); //temperatura
                        }

                        if ( (id.contentEquals("umidita")) || (id.contentEquals("umi0")) || (id.contentEquals("umi1")) || (id.contentEquals("umi2")) ) {
                            // adding each child node to HashMap key => value
                            dati.put("d", c.getString("d")); //data
                            dati.put("t", c.getString("t")); //umidita
                        }

                        if ( id.contentEquals("pressione") ) {
                            // adding each child node to HashMap key => value
                            dati.put("d", c.getString("d")); //data
                            dati.put("t", c.getString("p")); //pressione
                        }

                        if ( id.contentEquals("wind") ) {
                            // adding each child node to HashMap key => value
                            dati.put("d", c.getString("d")); //data
                            dati.put("t", c.getString("w")); //vento
                        }

                        if ( id.contentEquals("rain") ) {
                            // adding each child node to HashMap key => value
                            dati.put("d", c.getString("d")); //data
                            dati.put("t", c.getString("m")); //pioggia
                        }


                        // A map is added even when no branch matched. Its missing "t" then fails
                        // in Float.parseFloat during onPostExecute.
                        datiarray.add(dati);

                        }



                } catch (final JSONException e) {
                    // Records parsed before the failing one stay in datiarray, so a response that
                    // breaks partway still draws its first records.
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(),
                                    "Json parsing error: " + e.getMessage(),
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });

                }
            } else {
                Log.e(TAG, "Couldn't get json from server.");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(),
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

            // An empty list leaves the chart cleared, showing the no-data text and no limit lines.
            if (datiarray.size() != 0)  {  // se contatore popola lista posso proseguire




            // Entry z gets x = z and y = the float value of its "t" string, e.g. the third record
            // with "t" = "18.3" becomes (2, 18.3). Every "t" must parse as a float.
            ArrayList<Entry> yValues = new ArrayList<>();
            xEntrys.clear();

            for (int z = 0; z < datiarray.size(); z++) {  // copio la lista dentro a yvalues per farlo disegnare a grafico

                HashMap<String, String> cr = datiarray.get(z);
                yValues.add(new Entry(z, Float.parseFloat(cr.get("t"))) );

                // Pushed at the same index as the entry, so xEntrys.get(z) is the date for x = z.
                xEntrys.add(cr.get("d"));

           }




            LineDataSet set1;

            // Reuses the existing first data set when the chart still holds data. This branch
            // swaps values only, without new labels, styling or limit lines.
            if (mChart.getData() != null &&
                    mChart.getData().getDataSetCount() > 0) {
                set1 = (LineDataSet)mChart.getData().getDataSetByIndex(0);
                set1.setValues(yValues);


                mChart.getData().notifyDataChanged();
                mChart.notifyDataSetChanged();


            } else {


                // The spinner's visible text is appended to the legend label, e.g. "Temperatura: "
                // followed by the selected period.
                Spinner spinner = findViewById(R.id.spinnerGraph);

                // create a dataset and give it a type
                set1 = new LineDataSet(yValues, "");


                // Styling is chosen per sensor group. Rain matches no branch here and keeps the
                // empty label plus the library's default mode and line color.
                if ( (id.contentEquals("temperatura")) || (id.contentEquals("temp0")) || (id.contentEquals("temp1")) || (id.contentEquals("temp2")) ) {
                    set1.setLabel("Temperatura: " + spinner.getSelectedItem()); // questo è lo scritto legenda
                    set1.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER); // line shape (linear, step, curvato, horizontal cubic bezier, cubic bezier)
                    set1.setFillColor(R.drawable.fade_red);
                    set1.setColor(Color.BLUE);
                    set1.setFillDrawable(ContextCompat.getDrawable(getApplication(), R.drawable.fade_red));
                }

                if ( (id.contentEquals("umidita")) || (id.contentEquals("umi0")) || (id.contentEquals("umi1")) || (id.contentEquals("umi2")) ) {
                    set1.setLabel("Umidità: " + spinner.getSelectedItem()); // questo è lo scritto legenda
                    set1.setMode(LineDataSet.Mode.CUBIC_BEZIER); // line shape (linear, step, curvato, horizontal cubic bezier, cubic bezier)
                    set1.setFillColor(R.drawable.fade_red);
                    set1.setColor(Color.argb(220, 0, 0, 255));
                    set1.setFillDrawable(ContextCompat.getDrawable(getApplication(), R.drawable.fade_blu));
                }

                if ( (id.contentEquals("pressione")) ) {
                    set1.setLabel("Pressione: " + spinner.getSelectedItem()); // questo è lo scritto legenda
                    set1.setMode(LineDataSet.Mode.CUBIC_BEZIER); // line shape (linear, step, curvato, horizontal cubic bezier, cubic bezier)
                    set1.setFillColor(R.drawable.fade_red);
                    set1.setColor(Color.argb(220, 0, 0, 255));
                    set1.setFillDrawable(ContextCompat.getDrawable(getApplication(), R.drawable.fade_green));
                }

                // Wind uses steps and gets no setFillColor call, only the blue fade drawable.
                if ( (id.contentEquals("wind")) ) {
                    set1.setLabel("Vento: " + spinner.getSelectedItem()); // questo è lo scritto legenda
                    set1.setMode(LineDataSet.Mode.STEPPED); // line shape (linear, step, curvato, horizontal cubic bezier, cubic bezier)
                    set1.setColor(Color.argb(200, 0, 0, 200));
                    set1.setFillDrawable(ContextCompat.getDrawable(getApplication(), R.drawable.fade_blu));
                }



                // The intensity matters only while a set is in CUBIC_BEZIER mode, so it applies to
                // humidity and pressure, or after the cubic toggle.
                set1.setCubicIntensity(0.2f);

                set1.setDrawFilled(true);           // abilita ombreggiatura grafico

                set1.setDrawCircles(false);     // disegna i punti di grafico
                set1.setLineWidth(1.5f);
                set1.setCircleRadius(1.1f);
                set1.setCircleColor(Color.WHITE);
                set1.setHighLightColor(Color.MAGENTA);

                set1.setDrawFilled(true);

                set1.setFillAlpha(100);

                set1.setDrawHorizontalHighlightIndicator(true);
                // The fill is drawn down to y = 0 instead of to the axis bottom. When a series
                // lies above zero, this works with the zero line set below.
                set1.setFillFormatter(new IFillFormatter() {
                    @Override
                    public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                        return 0;
                    }
                });

                // create a data object with the datasets
                LineData data = new LineData(set1);

                // Value text settings only show if values are later turned on with the menu
                // toggle, since drawing values starts off.
                data.setValueTypeface(mTfLight);
                data.setValueTextSize(9f);

                data.setDrawValues(false);  // setta valori scritti sotto cerchietti

                // Binds x-axis labels to the freshly filled xEntrys, so x = 0 displays the first
                // record's date.
                mChart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(xEntrys));  //configurazione asse X
                mChart.getAxisLeft().setZeroLineWidth(1.5f);

                mChart.getAxisLeft().setDrawZeroLine(true);


                // set data
                mChart.setData(data);
                // Clears lines from earlier loads so each load shows only its own max and min
                // lines.
                mChart.getAxisLeft().removeAllLimitLines();


                // Unit suffix used in the limit-line labels. It matches the units in the y-axis
                // formatter, and the default leaves it empty.
                String strUnita="";
                switch (id) {
                    case "temperatura":
                            strUnita = " °c";
                        break;
                    case "temp0":
                            strUnita = " °c";
                        break;
                    case "temp1":
                            strUnita = " °c";
                        break;
                    case "temp2":
                            strUnita = " °c";
                        break;
                    case "umidita":
                            strUnita = " %";
                        break;
                    case "umi0":
                            strUnita = " %";
                        break;
                    case "umi1":
                            strUnita = " %";
                        break;
                    case "umi2":
                            strUnita = " %";
                        break;
                    case "pressione":
                            strUnita = " hPa";
                        break;
                    case "wind":
                            strUnita = " km/h";
                        break;
                    case "rain":
                            strUnita = " mm";
                        break;
                    default:
                            break;
                }


                mChart.animateX(1000);

                // getYMax reads the highest value in the loaded data. For humidity the label is
                // rounded: 87.6 gives "Max: 88 %". Other sensors print the float as-is: 23.4 gives
                // "Max: 23.4 °c".
                Float d =mChart.getYMax(); // valore massimo del grafico
                        if ( (id.contentEquals("umidita")) || (id.contentEquals("umi0")) || (id.contentEquals("umi1")) || (id.contentEquals("umi2")) ) {
                            LimitLine ll1 = new LimitLine(d,"Max: "+String.format("%.0f",d) + strUnita);
                            ll1.setLineColor(Color.RED);

                            mChart.getAxisLeft().addLimitLine(ll1);
                        } else {
                            LimitLine ll1 = new LimitLine(d, "Max: " + d + strUnita);
                            ll1.setLineColor(Color.RED);
                            mChart.getAxisLeft().addLimitLine(ll1);
                        }


                        // Wind and rain pin the axis minimum to 0 and get no min line. Every other
                        // sensor gets a blue min line, labeled the same way as the max line.
                        if ( (id.contentEquals("wind")) || (id.contentEquals("rain")) ) {  //se vento o pioggia il valore minore del grafico sarà per forza 0 (no numeri negativi)
                            mChart.getAxisLeft().setAxisMinimum(0f);
                        } else {
                            Float d1 = mChart.getYMin(); // valore minimo del grafico
                            if ((id.contentEquals("umidita")) || (id.contentEquals("umi0")) || (id.contentEquals("umi1")) || (id.contentEquals("umi2"))) {
                                LimitLine ll = new LimitLine(d1, "Min: " + String.format("%.0f", d1) + strUnita);
                                ll.setLineColor(Color.BLUE);
                                mChart.getAxisLeft().addLimitLine(ll);
                                mChart.getAxisLeft().setDrawLimitLinesBehindData(false);
                            } else {
                                LimitLine ll = new LimitLine(d1, "Min: " + d1 + strUnita);
                                ll.setLineColor(Color.BLUE);
                                mChart.getAxisLeft().addLimitLine(ll);
                                mChart.getAxisLeft().setDrawLimitLinesBehindData(false);
                            }
                        }


                // Redraws once with the new data, formatter and limit lines, while the animateX
                // call above plays over the next second.
                mChart.invalidate();

            }

            }
        }
    }

}
