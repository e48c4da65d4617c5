package com.fenvatro.stazionemeteorologica;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes the GET requests of the tabs, the charts, the status and the widget. The system property
 * meteohub.server (such as http://127.0.0.1:8080) sends them to that server, with their path and
 * query.
 */
public class HttpHandler {

    private String TAG = HttpHandler.class.getSimpleName();

    /**
     * Returns the body of the answer, or null when no answer comes.
     */
    public String makeServiceCall(String reqUrl) {
        try {
            URL url = new URL(reqUrl);
            String server = System.getProperty("meteohub.server");
            if (server != null && !server.isEmpty())
                url = new URL(server + url.getFile());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
        return null;
    }
}
