// Stand-in for the weather station's server (the MeteoHUB/*.php pages the app reads), which can't be
// had here: every answer is computed from a readings file. Its clock is the time of the newest reading.
// Start: java stubs/server/ServerStazione.java stubs/server/letture.csv 8080  (listens on 127.0.0.1)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ServerStazione {

    /** One line of the readings file: time, sensor, model and one or two values. */
    static class Lettura {
        LocalDateTime data;
        String sensore, modello;
        double v1, v2;
    }

    static final DateTimeFormatter LETTURA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    static final DateTimeFormatter ETICHETTA = DateTimeFormatter.ofPattern("dd/MM HH:mm");
    static final String[] PUNTI = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSO", "SO", "OSO", "O", "ONO", "NO", "NNO"};
    static final String[] VENTI = {"Tramontana", "Grecale", "Levante", "Scirocco", "Ostro", "Libeccio", "Ponente", "Maestrale"};
    static final String[] SENSORI = {"temp_esterna", "pressione", "wind", "rain", "temp_pt", "temp_p1", "temp_ps"};

    static List<Lettura> letture = new ArrayList<>();
    static LocalDateTime orologio;

    public static void main(String[] args) throws Exception {
        for (String riga : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            if (riga.trim().isEmpty() || riga.startsWith("#"))
                continue;
            String[] c = riga.split(",");
            Lettura l = new Lettura();
            l.data = LocalDateTime.parse(c[0].trim(), LETTURA);
            l.sensore = c[1].trim();
            l.modello = c[2].trim();
            l.v1 = Double.parseDouble(c[3]);
            l.v2 = c.length > 4 ? Double.parseDouble(c[4]) : 0;
            letture.add(l);
        }
        letture.sort(Comparator.comparing(l -> l.data));
        orologio = letture.get(letture.size() - 1).data;

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        pagina(server, "export_home.php", q -> home());
        pagina(server, "export.php", q -> "on".equals(q.get("minmax")) ? minmax(q.get("tempo")) : home());
        pagina(server, "export_casa.php", q -> casa());
        pagina(server, "stato.php", q -> stato());
        pagina(server, "export_widget.php", q -> widget());
        pagina(server, "grafici_app.php", q -> grafico(q.get("sensor"), q.get("day")));
        server.start();
        System.out.println("Server della stazione su http://127.0.0.1:" + args[1] + " - orologio " + orologio.format(DATA));
    }

    static void pagina(HttpServer server, String nome, Function<Map<String, String>, Map<String, Object>> risposta) {
        server.createContext("/MeteoHUB/" + nome, (HttpExchange ex) -> {
            Map<String, String> q = new LinkedHashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null)
                for (String coppia : query.split("&")) {
                    String[] kv = coppia.split("=", 2);
                    q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            byte[] corpo = json(risposta.apply(q)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, corpo.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(corpo);
            }
        });
    }

    // ---- The pages ----

    /** The readings now: export_home.php and export.php (which reads more of the same fields). */
    static Map<String, Object> home() {
        return mappa("temp_esterna", mappa("temp", temperatura(ultima("temp_esterna"))), "wind", mappa("windnow", ventoAttuale()),
                "pressione", mappa("press", pressione()), "pluviometro", pioggia());
    }

    static Map<String, Object> casa() {
        return mappa("temp_PT", mappa("temp", temperatura(ultima("temp_pt"))),
                "temp_P1", mappa("temp", temperatura(ultima("temp_p1"))),
                "temp_PS", mappa("temp", temperatura(ultima("temp_ps"))));
    }

    static Map<String, Object> widget() {
        Lettura t = ultima("temp_esterna");
        return mappa("temp_esterna", mappa("temp", mappa("temp", uno(t.v1), "higro", zero(t.v2))));
    }

    static Map<String, Object> stato() {
        List<Object> righe = new ArrayList<>();
        for (String s : SENSORI) {
            Lettura l = ultima(s);
            if (l != null)
                righe.add(mappa("sensor", s, "data", l.data.format(DATA), "modello", l.modello,
                        "tempo", String.valueOf(Duration.between(l.data, orologio).toMinutes())));
        }
        return mappa("stato", righe);
    }

    /** The readings of the last N days (N: the leading digits of day) as label and value. */
    static Map<String, Object> grafico(String sensor, String day) {
        Matcher m = Pattern.compile("^\\d+").matcher(day == null ? "" : day);
        int giorni = m.find() ? Integer.parseInt(m.group()) : 1;
        String[] piani = {"temp_pt", "temp_p1", "temp_ps"};
        String sensore = null, chiave = "t";
        ToDoubleFunction<Lettura> valore = l -> l.v1;
        if ("temp".equals(sensor) || "humi".equals(sensor))
            sensore = "temp_esterna";
        else if (sensor != null && sensor.matches("(temp|umi)[012]"))
            sensore = piani[sensor.charAt(sensor.length() - 1) - '0'];
        else if ("press".equals(sensor)) {
            sensore = "pressione";
            chiave = "p";
        } else if ("wind".equals(sensor)) {
            sensore = "wind";
            chiave = "w";
        } else if ("rain".equals(sensor)) {
            sensore = "rain";
            chiave = "m";
            valore = l -> l.v2;
        }
        if (sensor != null && (sensor.equals("humi") || sensor.startsWith("umi")))
            valore = l -> l.v2;
        List<Object> dati = new ArrayList<>();
        for (Lettura l : entro(sensore, Duration.ofDays(giorni)))
            dati.add(mappa("d", l.data.format(ETICHETTA), chiave, Math.round(valore.applyAsDouble(l) * 10) / 10.0));
        return mappa("dati", dati);
    }

    /** The highest and lowest readings within tempo (such as 12HOURS or 7DAY; 0 for all) before the clock. */
    static Map<String, Object> minmax(String tempo) {
        Matcher m = Pattern.compile("(\\d+)(HOURS|DAY)").matcher(tempo == null ? "" : tempo);
        Duration finestra = !m.matches() ? null
                : m.group(2).equals("HOURS") ? Duration.ofHours(Long.parseLong(m.group(1))) : Duration.ofDays(Long.parseLong(m.group(1)));
        List<Lettura> temp = entro("temp_esterna", finestra), letturevento = entro("wind", finestra);
        Lettura tmax = estremo(temp, l -> l.v1, true), tmin = estremo(temp, l -> l.v1, false);
        Lettura umax = estremo(temp, l -> l.v2, true), umin = estremo(temp, l -> l.v2, false);
        Lettura pmax = estremo(entro("pressione", finestra), l -> l.v1, true);
        Lettura pmin = estremo(entro("pressione", finestra), l -> l.v1, false);
        Lettura rmax = estremo(entro("rain", finestra), l -> l.v1, true);
        Lettura wmax = estremo(letturevento, l -> l.v1, true);

        // The lowest wind chill among the wind readings where it applies, with the temperature of the time.
        Map<String, Object> freddo = mappa("data", "-", "wind", "-", "direzione", "-", "gradi", "-", "rosaventi", "-", "realtemp", "-", "wchill", "-");
        double minimo = Double.MAX_VALUE;
        for (Lettura w : letturevento) {
            Lettura t = primaDi("temp_esterna", w.data);
            Double wc = t == null ? null : windchill(t.v1, w.v1);
            if (wc == null || wc >= minimo)
                continue;
            minimo = wc;
            freddo = vento(w);
            freddo.put("realtemp", uno(t.v1));
            freddo.put("wchill", uno(minimo));
        }
        return mappa("temp_esterna", mappa("max", valore(tmax, "temp", l -> uno(l.v1)), "min", valore(tmin, "temp", l -> uno(l.v1))),
                "umidita", mappa("max", valore(umax, "higro", l -> zero(l.v2)), "min", valore(umin, "higro", l -> zero(l.v2))),
                "wind", mappa("max", wmax == null ? mappa("data", "-", "wind", "-", "direzione", "-", "gradi", "-", "rosaventi", "-") : vento(wmax),
                        "minwindchill", freddo),
                "pressione", mappa("max", valore(pmax, "press", l -> uno(l.v1)), "min", valore(pmin, "press", l -> uno(l.v1))),
                "pluviometro", mappa("rainmax", valore(rmax, "rainrate", l -> uno(l.v1))));
    }

    // ---- The parts of the answers ----

    static Map<String, Object> temperatura(Lettura l) {
        double t = l.v1, rh = l.v2;
        return mappa("data", l.data.format(DATA), "type", "Termoigrometro", "sensor", l.modello, "temp", uno(t),
                "higro", zero(rh), "humidex", t >= 20 ? uno(humidex(t, rh)) : "----", "dewpoint", uno(rugiada(t, rh)));
    }

    static Map<String, Object> ventoAttuale() {
        Lettura w = ultima("wind"), t = primaDi("temp_esterna", w.data);
        Map<String, Object> attuale = vento(w);
        attuale.put("sensor", w.modello);
        attuale.put("avg", uno(entro("wind", Duration.ofHours(1)).stream().mapToDouble(l -> l.v1).average().orElse(w.v1)));
        Double wc = t == null ? null : windchill(t.v1, w.v1);
        attuale.put("wchill", wc == null ? "-" : uno(wc));
        return attuale;
    }

    static Map<String, Object> vento(Lettura w) {
        return mappa("data", w.data.format(DATA), "wind", uno(w.v1), "direzione", PUNTI[(int) Math.round(w.v2 / 22.5) % 16],
                "gradi", zero(w.v2), "rosaventi", VENTI[(int) Math.round(w.v2 / 45) % 8]);
    }

    static Map<String, Object> pressione() {
        Lettura p = ultima("pressione");
        return mappa("data", p.data.format(DATA), "sensor", p.modello, "press", uno(p.v1));
    }

    /** The rain rate now, the mm fallen in each window, and the days with rain in the clock's month. */
    static Map<String, Object> pioggia() {
        Lettura r = ultima("rain");
        Map<String, Object> storia = new LinkedHashMap<>();
        String[] nomi = {"-1h", "-3h", "-6h", "-12h", "-24h", "-48h", "-3d", "-7d", "-15d", "-1m", "-2m", "tot"};
        Duration[] finestre = {Duration.ofHours(1), Duration.ofHours(3), Duration.ofHours(6), Duration.ofHours(12), Duration.ofHours(24),
                Duration.ofHours(48), Duration.ofDays(3), Duration.ofDays(7), Duration.ofDays(15), Duration.ofDays(30), Duration.ofDays(60), null};
        for (int i = 0; i < nomi.length; i++)
            storia.put(nomi[i], uno(entro("rain", finestre[i]).stream().mapToDouble(l -> l.v2).sum()));
        long giorni = letture.stream().filter(l -> l.sensore.equals("rain") && l.v2 > 0
                && l.data.getYear() == orologio.getYear() && l.data.getMonth() == orologio.getMonth())
                .map(l -> l.data.toLocalDate()).distinct().count();
        return mappa("rainrate", mappa("data", r.data.format(DATA), "sensor", r.modello, "rainrate", uno(r.v1)),
                "history", storia, "dayrain", mappa("dayrain", String.valueOf(giorni)));
    }

    static Map<String, Object> valore(Lettura l, String chiave, Function<Lettura, String> valore) {
        return l == null ? mappa("data", "-", chiave, "-") : mappa("data", l.data.format(DATA), chiave, valore.apply(l));
    }

    // ---- The rules ----

    /** The dew point by the Magnus formula. */
    static double rugiada(double t, double rh) {
        double g = 17.27 * t / (237.7 + t) + Math.log(Math.max(rh, 1) / 100);
        return 237.7 * g / (17.27 - g);
    }

    static double humidex(double t, double rh) {
        double e = 6.11 * Math.exp(5417.7530 * (1 / 273.16 - 1 / (273.15 + rugiada(t, rh))));
        return t + 0.5555 * (e - 10);
    }

    /** The wind chill, or null where it doesn't apply (above 10 °C, or wind up to 4.8 km/h). */
    static Double windchill(double t, double v) {
        if (t > 10 || v <= 4.8)
            return null;
        double p = Math.pow(v, 0.16);
        return 13.12 + 0.6215 * t - 11.37 * p + 0.3965 * t * p;
    }

    // ---- The readings ----

    static Lettura ultima(String sensore) {
        Lettura ultima = null;
        for (Lettura l : letture)
            if (l.sensore.equals(sensore))
                ultima = l;
        return ultima;
    }

    /** The newest reading of the sensor at or before the time. */
    static Lettura primaDi(String sensore, LocalDateTime data) {
        Lettura prima = null;
        for (Lettura l : letture)
            if (l.sensore.equals(sensore) && !l.data.isAfter(data))
                prima = l;
        return prima;
    }

    /** The sensor's readings within the window before the clock; all of them when it is null. */
    static List<Lettura> entro(String sensore, Duration finestra) {
        return letture.stream().filter(l -> l.sensore.equals(sensore)
                && (finestra == null || !l.data.isBefore(orologio.minus(finestra)))).collect(Collectors.toList());
    }

    static Lettura estremo(List<Lettura> elenco, ToDoubleFunction<Lettura> valore, boolean massimo) {
        Lettura scelta = null;
        for (Lettura l : elenco)
            if (scelta == null || (massimo ? valore.applyAsDouble(l) > valore.applyAsDouble(scelta) : valore.applyAsDouble(l) < valore.applyAsDouble(scelta)))
                scelta = l;
        return scelta;
    }

    // ---- JSON ----

    static String uno(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }

    static String zero(double v) {
        return String.format(Locale.ROOT, "%.0f", v);
    }

    static Map<String, Object> mappa(Object... coppie) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < coppie.length; i += 2)
            m.put((String) coppie[i], coppie[i + 1]);
        return m;
    }

    static String json(Object o) {
        if (o instanceof Map)
            return ((Map<?, ?>) o).entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        if (o instanceof List)
            return ((List<?>) o).stream().map(ServerStazione::json).collect(Collectors.joining(",", "[", "]"));
        if (o instanceof Number)
            return o.toString();
        return "\"" + String.valueOf(o).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
