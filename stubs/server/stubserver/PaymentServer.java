// Stand-in for the payment service's server (its one endpoint, android_ver2.php), which can't be
// had here: a small working replacement that keeps its state in memory for the life of the
// process, seeded from partners.tsv at each start. See the README.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentServer {

    /** The seed file, relative to the project's folder. */
    public static final String SEED = "stubs/server/partners.tsv";

    static class Partner {
        String id, nev, email, jelszo, mobil, kep;
        long egyenleg;
    }

    /** A payment from vasarlo (the payer) to elado (the payee); pending until rendezve. */
    static class Tranzakcio {
        int id;
        Partner elado, vasarlo;
        long osszeg;
        String leiras, datum;
        boolean utalas, rendezve, jelezve;
    }

    private final List<Partner> partners = new ArrayList<>();
    private final List<Tranzakcio> tranzakciok = new ArrayList<>();
    private int utolsoId;
    private final int newestVersion;
    private final String updateUrl;
    private final HttpServer server;

    /** Serves on 127.0.0.1:port; apps whose version is below newestVersion are sent updateUrl. */
    public PaymentServer(int port, int newestVersion, String updateUrl) throws IOException {
        this.newestVersion = newestVersion;
        this.updateUrl = updateUrl;
        for (String line : Files.readAllLines(Paths.get(SEED), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            Partner p = new Partner();
            p.id = f[0]; p.nev = f[1]; p.email = f[2]; p.jelszo = f[3]; p.mobil = f[4];
            p.egyenleg = Long.parseLong(f[5]);
            p.kep = f[6];
            partners.add(p);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::exchange);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: port [newest version, default 31] [update URL]. */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        int newest = args.length > 1 ? Integer.parseInt(args[1]) : 31;
        String url = args.length > 2 ? args[2] : "http://127.0.0.1:" + port + "/braronex.apk";
        new PaymentServer(port, newest, url);
        System.out.println("Payment stand-in on http://127.0.0.1:" + port + "/android_ver2.php");
    }

    private void exchange(HttpExchange ex) throws IOException {
        byte[] reply = "OK".getBytes(StandardCharsets.UTF_8);
        if (ex.getRequestMethod().equals("POST")) {
            String body = read(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                String json = "";
                for (String field : body.split("&")) {
                    if (field.startsWith("json=")) json = URLDecoder.decode(field.substring(5), "UTF-8");
                }
                body = json;
            }
            JSONObject answer;
            try {
                answer = answer(new JSONObject(body));
            } catch (JSONException | RuntimeException e) {
                answer = reply(false, 1, "Hibás kérés", null);
            }
            reply = answer.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(200, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static JSONObject reply(boolean success, int error, String message, JSONObject adatok) {
        JSONObject r = new JSONObject();
        try {
            r.put("success", success).put("error", error).put("message", message);
            if (adatok != null) r.put("adatok", adatok);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return r;
    }

    private static JSONObject hiba(String message) {
        return reply(true, 1, message, null);
    }

    private static JSONObject ok(String message, JSONObject adatok) {
        return reply(true, 0, message, adatok);
    }

    synchronized JSONObject answer(JSONObject request) throws JSONException {
        JSONObject head = request.getJSONObject("head");
        JSONObject data = request.getJSONObject("data");
        String version = head.optString("version");
        if (version.matches("\\d+") && Integer.parseInt(version) < newestVersion) {
            return ok("van", new JSONObject().put("url", updateUrl));
        }
        switch (head.getString("cmdid")) {
            case "1": return belepes(data);
            case "2": return tranzakciok(data);
            case "3": return elfogadas(data);
            case "4": return varakozo(data);
            case "6": return rendezes(data);
            case "7": return utalas(data);
            case "8": return vasarloQr(data);
            case "9": return egyenleg(data);
            case "10": return eladas(data);
            case "11": return tranzakcioQr(data);
            default: return hiba("Ismeretlen parancs");
        }
    }

    private JSONObject belepes(JSONObject data) throws JSONException {
        Partner p = null;
        for (Partner q : partners) {
            if (q.email.equals(data.optString("email")) && q.jelszo.equals(data.optString("jelszo"))) p = q;
        }
        if (p == null) return hiba("Hibás e-mail cím vagy jelszó");
        JSONArray utalasok = new JSONArray();
        for (Tranzakcio t : tranzakciok) {
            if (t.utalas && t.elado == p && !t.jelezve) {
                t.jelezve = true;
                utalasok.put(new JSONObject().put("vasarlas_id", t.id).put("datum", t.datum)
                        .put("osszeg", String.valueOf(t.osszeg)).put("nev", t.vasarlo.nev));
            }
        }
        return ok("belephet", new JSONObject().put("partner_id", Integer.parseInt(p.id))
                .put("partner_nev", p.nev).put("akt_egyenleg", String.valueOf(p.egyenleg))
                .put("utalas_db", utalasok.length()).put("utalas_adat", utalasok));
    }

    private JSONObject egyenleg(JSONObject data) throws JSONException {
        Partner p = partner(data.optString("partner_id"));
        if (p == null) return hiba("Ismeretlen partner");
        int utalas_db = 0;
        for (Tranzakcio t : tranzakciok) {
            if (t.utalas && t.elado == p && !t.jelezve) utalas_db++;
        }
        return ok("OK", new JSONObject().put("akt_egyenleg", String.valueOf(p.egyenleg)).put("utalas_db", utalas_db));
    }

    /** The partner's settled transactions, newest first, count of them from start. */
    private JSONObject tranzakciok(JSONObject data) throws JSONException {
        Partner p = partner(data.optString("partner_id"));
        if (p == null) return hiba("Ismeretlen partner");
        int start = data.getInt("start"), count = data.getInt("count"), seen = 0;
        JSONArray sorok = new JSONArray();
        for (int i = tranzakciok.size() - 1; i >= 0 && sorok.length() < count; i--) {
            Tranzakcio t = tranzakciok.get(i);
            if (!t.rendezve || (t.elado != p && t.vasarlo != p) || seen++ < start) continue;
            boolean bejovo = t.elado == p;
            sorok.put(new JSONObject().put("irany", bejovo ? 1 : 0).put("osszeg", String.valueOf(t.osszeg))
                    .put("datum", t.datum).put("leiras", t.leiras).put("tipus", t.utalas ? "1" : "0")
                    .put("mobil", (bejovo ? t.vasarlo : t.elado).mobil));
        }
        return ok("OK", new JSONObject().put("tranzakciok_db", sorok.length()).put("tranzakciok_adat", sorok));
    }

    private JSONObject utalas(JSONObject data) throws JSONException {
        Partner fizeto = partner(data.optString("partner"));
        Partner cimzett = null;
        for (Partner q : partners) {
            if (q.mobil.equals(data.optString("tel"))) cimzett = q;
        }
        if (fizeto == null) return hiba("Ismeretlen partner");
        if (cimzett == null) return hiba("Nincs ilyen telefonszámú partner");
        Tranzakcio t = uj(cimzett, fizeto, data);
        if (t == null) return hiba("Hibás összeg");
        t.utalas = true;
        return rendez(t);
    }

    private JSONObject eladas(JSONObject data) throws JSONException {
        Partner elado = partner(data.optString("elado"));
        if (elado == null) return hiba("Ismeretlen partner");
        Tranzakcio t = uj(elado, null, data);
        if (t == null) return hiba("Hibás összeg");
        return ok("OK", new JSONObject().put("tr_id", String.valueOf(t.id)));
    }

    private JSONObject elfogadas(JSONObject data) throws JSONException {
        Partner elado = partner(data.optString("elado")), vasarlo = partner(data.optString("vasarlo"));
        if (elado == null || vasarlo == null) return hiba("Ismeretlen partner");
        if (uj(elado, vasarlo, data) == null) return hiba("Hibás összeg");
        return ok("OK", new JSONObject());
    }

    private JSONObject varakozo(JSONObject data) throws JSONException {
        Partner vasarlo = partner(data.optString("vasarlo"));
        if (vasarlo == null) return hiba("Ismeretlen partner");
        int vasarlas_db = 0;
        for (Tranzakcio t : tranzakciok) {
            if (!t.rendezve && t.vasarlo == vasarlo) vasarlas_db++;
        }
        return ok("OK", new JSONObject().put("vasarlas_db", vasarlas_db));
    }

    private JSONObject vasarloQr(JSONObject data) throws JSONException {
        Date now = new Date();
        String ora = new SimpleDateFormat("H", Locale.US).format(now);
        String nap = new SimpleDateFormat("yyyyMMddH", Locale.US).format(now);
        for (Partner p : partners) {
            if (md5(nap + md5(p.id + ora) + p.id).equals(data.optString("vasarloQR"))) {
                return ok("OK", new JSONObject().put("vasarlo_id", p.id).put("kep", p.kep));
            }
        }
        return hiba("Ismeretlen QR kód");
    }

    private JSONObject tranzakcioQr(JSONObject data) throws JSONException {
        String nap = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        for (Tranzakcio t : tranzakciok) {
            if (!t.rendezve && md5(nap + md5(t.id + nap) + t.id).equals(data.optString("TranzakcioQR"))) {
                return ok("OK", new JSONObject().put("tranzakcio_id", t.id).put("osszeg", String.valueOf(t.osszeg))
                        .put("leiras", t.leiras).put("kep", t.elado.kep));
            }
        }
        return hiba("Ismeretlen QR kód");
    }

    /** Accepting moves the amount from the buyer to the seller, rejecting drops the purchase. */
    private JSONObject rendezes(JSONObject data) throws JSONException {
        Partner vasarlo = partner(data.optString("vasarlo_id"));
        Tranzakcio t = null;
        for (Tranzakcio q : tranzakciok) {
            if (!q.rendezve && q.id == data.optInt("tranzakcio_id")) t = q;
        }
        if (vasarlo == null) return hiba("Ismeretlen partner");
        if (t == null || (t.vasarlo != null && t.vasarlo != vasarlo)) return hiba("Nincs ilyen függő vásárlás");
        if (!data.getBoolean("elfogad")) {
            tranzakciok.remove(t);
            return ok("OK", new JSONObject());
        }
        t.vasarlo = vasarlo;
        return rendez(t);
    }

    private JSONObject rendez(Tranzakcio t) throws JSONException {
        if (t.vasarlo.egyenleg < t.osszeg) {
            if (t.utalas) tranzakciok.remove(t);
            return hiba("Nincs elég fedezet");
        }
        t.vasarlo.egyenleg -= t.osszeg;
        t.elado.egyenleg += t.osszeg;
        t.rendezve = true;
        t.datum = most();
        return ok("OK", new JSONObject());
    }

    /** A new pending transaction, or null when the amount is not a positive whole number. */
    private Tranzakcio uj(Partner elado, Partner vasarlo, JSONObject data) {
        String osszeg = data.optString("osszeg");
        if (!osszeg.matches("\\d{1,15}") || Long.parseLong(osszeg) == 0) return null;
        Tranzakcio t = new Tranzakcio();
        t.id = ++utolsoId;
        t.elado = elado;
        t.vasarlo = vasarlo;
        t.osszeg = Long.parseLong(osszeg);
        t.leiras = data.optString("leiras");
        t.datum = most();
        tranzakciok.add(t);
        return t;
    }

    private Partner partner(String id) {
        for (Partner p : partners) {
            if (p.id.equals(id)) return p;
        }
        return null;
    }

    private static String most() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
