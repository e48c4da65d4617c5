/*
 * Fetches the outdoor temperature and humidity and redraws the home-screen temperature widget.
 * doInBackground sends the request with the device's ANDROID_ID and copies the nested temp and
 * higro values into the shared map temperatura. onPostExecute builds a RemoteViews from that map
 * and the widget preferences (value layout, optional title, optional timestamp) and pushes it. It
 * then hands the same RemoteViews to aggiornaSkin, which applies visibility, colours and click
 * intents and pushes it again.
 */
package com.fenvatro.stazionemeteorologica;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class aggiornaDatiWidget extends AsyncTask<String, String, HashMap<String, String>> {

    /**
     * Used for preferences, the content resolver, the widget manager and the PendingIntents; it is
     * held for the life of the task.
     */
    private Context context;
    private String TAG = aggiornaDatiWidget.class.getSimpleName();
    /**
     * Filled by doInBackground and read by onPostExecute, which reads this field rather than its
     * result argument. After a failed fetch "temp" is absent, so the value text is not set.
     */
    private HashMap<String, String> temperatura = new HashMap<>();

    private static String url = "https://meteo-station.example/MeteoHUB/export_widget.php";

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    aggiornaDatiWidget (Context context)
    {
        super();
        this.context = context;
    }

    @Override
    protected HashMap<String, String> doInBackground(String... arg0) {
        HttpHandler sh = new HttpHandler();

        // The device's ANDROID_ID is appended to the query string of the request.
        String aid = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // effettua la chiamata al server
        String jsonStr = sh.makeServiceCall(url+"?uid=1" + aid + "&page=5");

        if (jsonStr != null) {
            try {

                JSONObject jsonObj = new JSONObject(jsonStr);

                // Expects the path temp_esterna.temp.{temp,higro}. Any missing key throws a
                // JSONException, which is logged, and the method returns null.
                JSONObject jsonTemp = jsonObj.getJSONObject("temp_esterna");

                JSONObject jsonObj2 = jsonTemp.getJSONObject("temp");

                String temp = jsonObj2.getString("temp");
                temperatura.put("temp", temp);

                String higro = jsonObj2.getString("higro");
                temperatura.put("higro", higro);

                return temperatura;
            } catch (JSONException e) {
                Log.e(TAG, "Error:" + e.getMessage());
                return null;
            }
        } else {
            Log.e(TAG, "Error: impossoibile collegarsi al server!");
            return null;
        }

    }

    @Override
    public void onPostExecute(HashMap<String, String> result) {
        super.onPostExecute(result);

        Log.i(TAG, "AGGIORNA DATI");

        CharSequence widgetText = null;

        ComponentName thisWidget = new ComponentName(context,widget_temp.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_temp);

        if (temperatura.get("temp") != null) {
            // "1" shows both values, "2" only the temperature, "3" only the humidity, and a
            // missing or other value behaves like "1". For example, temp "21.4" and higro "60"
            // give "21.4°c - 60%".
            switch (myPrefs.getString("pref_widget_visual", "")) {
                case "1":
                    widgetText =
                            temperatura.get("temp") + "°c" + " - " + temperatura.get("higro") + "%";
                    break;

                case "2":
                    widgetText = temperatura.get("temp") + "°c";
                    break;

                case "3":
                    widgetText = temperatura.get("higro") + "%";
                    break;

                default:
                    widgetText =
                            temperatura.get("temp") + "°c" + " - " + temperatura.get("higro") + "%";
                    break;

            }

            views.setTextViewText(R.id.appwidget_text, widgetText);

        }

        // An empty saved title falls back to the default text.
        if (myPrefs.getBoolean("widget_titolo", true)) {
            String titolo = myPrefs.getString("txt_widget_titolo", "Meteo Lioni");
            if (titolo.equals(""))
                titolo = "Meteo Lioni";
            views.setTextViewText(R.id.appwidget_titolo, titolo);

            // un titolo specifico sblocca la modalità privata
            if ("1bf74c482fc37125d8be51d39d836b54".equals(MD5(titolo))) {
                    // Only the MD5 hex of the title is compared. On a match, the title is stored
                    // under "key", "privata" is set (StatoActivity then lists every sensor), and
                    // the saved title is reset. apply writes in the background, and this run's
                    // views still show the typed title.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("key", titolo);
                    edit.putBoolean("privata", true);
                    edit.putString("txt_widget_titolo","Meteo Lioni");
                    edit.apply();
                 }

        }

        // Two-digit day, month and year, followed by 24-hour time with seconds.
        String now = DateFormat.format("dd/MM/yy - HH:mm:ss", new Date()).toString();

        if (myPrefs.getBoolean("widget_ora", true)) {
            views.setTextViewText(R.id.appwidget_data, now);
        }

        // The text is pushed first; aggiornaSkin then styles and pushes the same RemoteViews
        // object.
        appWidgetManager.updateAppWidget(thisWidget, views);

        aggiornaSkin(views);
    }

    /**
     * Returns the lowercase hex MD5 of the string's default-charset bytes, or null if MD5 is
     * unavailable. OR-ing with 0x100 forces three hex digits, and substring(1,3) keeps the last
     * two, so byte 0x0A becomes "10a" and then "0a".
     */
    public String MD5(String md5) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    public void aggiornaSkin(RemoteViews views) {

        Log.i(TAG, "AGGIORNA SKIN");

        ComponentName thisWidget = new ComponentName(context,widget_temp.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (myPrefs.getBoolean("widget_titolo", true)) {
            views.setInt(R.id.appwidget_titolo, "setVisibility", View.VISIBLE);
        } else {
            views.setInt(R.id.appwidget_titolo, "setVisibility", View.GONE);
        }

        if (myPrefs.getBoolean("widget_ora", true)) {
            views.setInt(R.id.appwidget_data, "setVisibility", View.VISIBLE);
        } else {
            views.setInt(R.id.appwidget_data, "setVisibility", View.GONE);
        }

        // The defaults are opaque white text and a background of black at 0x80 alpha, which is
        // about half transparent.
        int color =  myPrefs.getInt("widget_color_text", Color.parseColor("#FFFFFFFF"));
        views.setTextColor(R.id.appwidget_titolo, color );
        views.setTextColor(R.id.appwidget_data, color );
        views.setTextColor(R.id.appwidget_text, color );

        views.setInt(R.id.relativeLayoutWidget, "setBackgroundColor",
                myPrefs.getInt("widget_color_background", Color.parseColor("#80000000")));

        // Pushes the colours before the click intents are attached; the full set is pushed again
        // at the end.
        appWidgetManager.updateAppWidget(thisWidget, views);

        // These widget_temp intents go on the same three views that receive the activity intent
        // below, and RemoteViews applies its actions in order, so the later calls decide the
        // click.
        views.setOnClickPendingIntent(R.id.appwidget_text,
                widget_temp.buildButtonPendingIntent(context.getApplicationContext()));
        views.setOnClickPendingIntent(R.id.appwidget_data,
                widget_temp.buildButtonPendingIntent(context.getApplicationContext()));
        views.setOnClickPendingIntent(R.id.relativeLayoutWidget,
                widget_temp.buildButtonPendingIntent(context.getApplicationContext()));


        Intent intent = new Intent(context.getApplicationContext(), SplashActivity.class);
        // With request code 0 and no flags, an equal intent reuses the existing PendingIntent.
        PendingIntent pendingSync = PendingIntent.getActivity(context, 0, intent, 0);

        views.setOnClickPendingIntent(R.id.appwidget_text, pendingSync);
        views.setOnClickPendingIntent(R.id.appwidget_data, pendingSync);
        views.setOnClickPendingIntent(R.id.relativeLayoutWidget, pendingSync);

        widget_temp.pushWidgetUpdate(context.getApplicationContext(), views);

        appWidgetManager.updateAppWidget(thisWidget, views);
    }
}
