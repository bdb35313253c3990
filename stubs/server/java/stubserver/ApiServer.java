// Stand-in for the CarPatrol API server and photo upload (the real ones can't be had): a small working server kept in memory, for runs and tests.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.stream.Collectors;

/**
 * POST /v1/&lt;endpoint&gt; (form-urlencoded) answers {"status":"OK"|"ERROR","data":...};
 * POST /fileUpload.php stores a photo; GET /photos/&lt;name&gt; serves it.
 * State starts from the plain data files in the directory given by the system property
 * {@code stubserver.data} (default {@code stubs/server/data}) and then lives in memory only.
 */
public class ApiServer {

    // ---- data kept in memory; JSON field names are the app's Java field names, transient = server only

    static class Marka { String idMarka, marka; }
    static class Model { String idModel, model; transient String idMarka; }
    static class Nadwozie { String idNadwozie, nadwozie; }

    /** Make/model/body held by ids (nmarka..) and names (marka..), shared by users and reports. */
    static class Car { String marka, model, nadwozie, nmarka, nmodel, nnadwozie; }

    static class UstawieniaPush { int zgodaOc = 1, zgodaPrzeglad = 1, zgodaPowiadomienia = 1, zgodaPush = 1; }

    static class Uzytkownik extends Car {
        String idUser, login, photoUrl, telefon, lokalizacja, rejestracja, oc, przeglad;
        String punktyKarne = "0", maNaklejke = "0", isPremium = "0";
        String zdj1, zdj2, zdj3, zdj4, zdj5, api_key;
        int przeczytane;
        transient String haslo, deviceId, jezyk, uniqueID;
        transient Double lat, lng;
        transient UstawieniaPush push = new UstawieniaPush();
        transient List<PunktyKarne> punkty = new ArrayList<>();   // newest first
        transient Map<String, String> naklejka;                   // sticker order address
    }

    static class PunktyKarne { String iloscPunktow, data, idUser, idZgloszenia; }
    static class ObiektKarny { List<PunktyKarne> listapkt; String pktUzytkownika; }

    static class Zgloszenie extends Car {
        String idZgloszenia, urlZdjecia, opis, urlZdjeciaFull;
        double lat, lng, latZgl, lngZgl, distance;
        String data, miasto, rejestracja, telefon;
        int isPremium, naklejka, rodzaj;
        String zdj1, zdj2, zdj3, zdj4, zdj5;
        transient String owner;
        transient long created;
        transient boolean hasPos, listed, found;
    }

    static class Powiadomienie {
        String idWidzeTo, idZgloszenia, idUser, opis, tajnyNumer;
        int zgodaemail, zgodanumer;
        double lat, lng, latZgl, lngZgl, distance;
        String dataZgl;
        transient boolean hasPos;
    }

    static class Okazja { String idOkazji, urlZdjecia, opis, urlZdjeciaFull; double lat, lng, distance; }
    static class Wiadomosc { String idWiadomosci, kodOdbiorcy, tytul, tresc, data, urlZdjecia; }

    static class ApiError extends RuntimeException { ApiError(String m) { super(m); } }

    static final int PAGE = 10;
    static final Set<String> PHOTO_FIELDS =
            Set.of("photoUrl", "zdj1", "zdj2", "zdj3", "zdj4", "zdj5", "urlZdjecia", "urlZdjeciaFull");

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;

    final List<Marka> marki = new ArrayList<>();
    final List<Model> modele = new ArrayList<>();
    final List<Nadwozie> nadwozia = new ArrayList<>();
    final Map<String, String> makeNames = new HashMap<>(), modelNames = new HashMap<>(), bodyNames = new HashMap<>();
    String regulamin;
    final List<Okazja> okazje = new ArrayList<>();
    final List<Wiadomosc> wiadomosci = new ArrayList<>();
    final Map<String, Uzytkownik> users = new LinkedHashMap<>();
    final Map<String, Zgloszenie> reports = new LinkedHashMap<>();
    final List<Powiadomienie> sightings = new ArrayList<>();
    final Map<String, byte[]> photos = new HashMap<>();
    int userSeq, reportSeq, sightingSeq, pointsSeq, messageSeq, photoSeq;

    private String host;   // Host header of the request being answered (for photo URLs)

    // ---- start / stop

    public static ApiServer start(int port) throws IOException {
        ApiServer s = new ApiServer();
        s.load(Path.of(System.getProperty("stubserver.data", "stubs/server/data")));
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        String base = "http://127.0.0.1:" + s.port();
        System.out.println("CarPatrol stand-in server: -Dcarpatrol.api=" + base + "/v1/  -Dcarpatrol.upload="
                + base + "/fileUpload.php  photos: " + base + "/photos/");
    }

    // ---- data files

    private static List<String[]> lines(Path dir, String file, int fields) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String l : Files.readAllLines(dir.resolve(file), StandardCharsets.UTF_8))
            if (!l.isBlank() && !l.startsWith("#")) out.add(l.split(";", fields));
        return out;
    }

    private void load(Path dir) throws IOException {
        for (String[] f : lines(dir, "marki.txt", 2)) {
            Marka m = new Marka(); m.idMarka = f[0]; m.marka = f[1]; marki.add(m); makeNames.put(f[0], f[1]);
        }
        for (String[] f : lines(dir, "modele.txt", 3)) {
            Model m = new Model(); m.idModel = f[0]; m.idMarka = f[1]; m.model = f[2]; modele.add(m); modelNames.put(f[0], f[2]);
        }
        for (String[] f : lines(dir, "nadwozia.txt", 2)) {
            Nadwozie n = new Nadwozie(); n.idNadwozie = f[0]; n.nadwozie = f[1]; nadwozia.add(n); bodyNames.put(f[0], f[1]);
        }
        regulamin = Files.readString(dir.resolve("regulamin.txt"), StandardCharsets.UTF_8).trim();
        for (String[] f : lines(dir, "okazje.txt", 6)) {
            Okazja o = new Okazja();
            o.idOkazji = f[0]; o.lat = Double.parseDouble(f[1]); o.lng = Double.parseDouble(f[2]);
            o.urlZdjecia = f[3]; o.urlZdjeciaFull = f[4]; o.opis = f[5];
            okazje.add(o);
        }
        for (String[] f : lines(dir, "wiadomosci.txt", 5)) {
            Wiadomosc w = new Wiadomosc();
            w.idWiadomosci = f[0]; w.kodOdbiorcy = f[1]; w.data = f[2]; w.tytul = f[3]; w.tresc = f[4];
            wiadomosci.add(w);
            messageSeq = Math.max(messageSeq, Integer.parseInt(f[0]));
        }
        for (String[] f : lines(dir, "users.txt", 12)) {
            Uzytkownik u = new Uzytkownik();
            u.idUser = f[0]; u.login = f[1]; u.haslo = f[2]; u.isPremium = "0";   // a stand-in grants no premium
            u.telefon = f[4]; u.rejestracja = f[5];
            setCar(u, f[6], f[7], f[8], "1");
            u.lokalizacja = f[9]; u.oc = date(f[10]); u.przeglad = date(f[11]);
            users.put(u.idUser, u);
            userSeq = Math.max(userSeq, Integer.parseInt(f[0]));
        }
        for (String[] f : lines(dir, "reports.txt", 15)) {
            Zgloszenie r = new Zgloszenie();
            r.idZgloszenia = f[0]; r.rodzaj = Integer.parseInt(f[1]); r.owner = f[2];
            r.created = new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(f[3], new ParsePosition(0)).getTime();
            r.data = f[3]; r.found = "1".equals(f[4]);
            r.lat = r.latZgl = Double.parseDouble(f[5]); r.lng = r.lngZgl = Double.parseDouble(f[6]);
            r.hasPos = r.listed = true;
            r.miasto = f[7]; r.rejestracja = f[8]; r.telefon = f[9];
            if (r.rodzaj == 1) setCar(r, f[10], f[11], f[12], "1");
            r.naklejka = "1".equals(f[13]) ? 1 : 0; r.opis = f[14];
            r.isPremium = Integer.parseInt(users.get(r.owner).isPremium);
            reports.put(r.idZgloszenia, r);
            reportSeq = Math.max(reportSeq, Integer.parseInt(f[0]));
        }
    }

    // ---- HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            host = Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("127.0.0.1:" + port());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/photos/") && "GET".equals(ex.getRequestMethod())) {
                byte[] img = photos.get(path.substring("/photos/".length()));
                if (img == null) { send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8)); return; }
                send(ex, 200, "image/jpeg", img);
                return;
            }
            if (!path.equals("/fileUpload.php") && !path.startsWith("/v1/")) {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            JsonObject answer = new JsonObject();
            try {
                JsonElement data;
                if (path.equals("/fileUpload.php")) data = upload(p, body);
                else {
                    p.putAll(form(new String(body, StandardCharsets.UTF_8)));
                    Object result = api(path.substring("/v1/".length()), p, ex.getRequestHeaders().getFirst("Authorization"));
                    data = withPhotoUrls(gson.toJsonTree(result));
                }
                answer.addProperty("status", "OK");
                answer.add("data", data);
            } catch (RuntimeException e) {
                JsonObject msg = new JsonObject();
                msg.addProperty("message", e instanceof ApiError ? e.getMessage() : "Server error: " + e);
                answer.addProperty("status", "ERROR");
                answer.add("data", msg);
            }
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                  kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    /** Photos are stored by file name; answers carry them as http://<host>/photos/<name>. */
    private JsonElement withPhotoUrls(JsonElement e) {
        if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) withPhotoUrls(x);
        if (e.isJsonObject())
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                JsonElement v = f.getValue();
                if (PHOTO_FIELDS.contains(f.getKey()) && v.isJsonPrimitive() && !v.getAsString().startsWith("http"))
                    f.setValue(gson.toJsonTree(photoUrl(v.getAsString())));
                else withPhotoUrls(v);
            }
        return e;
    }

    private String photoUrl(String name) { return "http://" + host + "/photos/" + name; }

    // ---- photo upload

    private JsonElement upload(Map<String, String> p, byte[] body) {
        Uzytkownik u = users.get(p.get("login"));
        if (u == null) throw new ApiError("Unknown user");
        if (body.length == 0) throw new ApiError("Empty photo");
        String name = "p" + (++photoSeq) + "_" + hex(4) + ".jpg";
        photos.put(name, body);
        switch (String.valueOf(p.get("slot"))) {
            case "2" -> u.zdj2 = name;
            case "3" -> u.zdj3 = name;
            case "4" -> u.zdj4 = name;
            case "5" -> u.zdj5 = name;
            default -> u.photoUrl = name;
        }
        Zgloszenie r = reports.get(p.get("nowezgl"));
        if (r != null && r.owner.equals(u.idUser)) r.urlZdjecia = r.urlZdjeciaFull = r.zdj1 = name;
        JsonObject data = new JsonObject();
        data.addProperty("url", photoUrl(name));
        data.addProperty("name", name);
        return data;
    }

    // ---- API

    private Object api(String ep, Map<String, String> p, String auth) {
        Double lat = num(p.get("lat")), lng = num(p.get("lng"));
        switch (ep) {
            case "login": {
                Uzytkownik u = byLogin(p.get("login"));
                if (u == null || !u.haslo.equals(p.get("haslo"))) throw new ApiError("Wrong login or password");
                return logIn(u, p, lat, lng);
            }
            case "register": {
                String login = p.get("login");
                if (login == null || !login.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError("Login is not an e-mail");
                if (empty(p.get("haslo"))) throw new ApiError("Password is empty");
                if (byLogin(login) != null) throw new ApiError("Login already exists");
                Uzytkownik u = new Uzytkownik();
                u.idUser = String.valueOf(++userSeq);
                u.login = login.trim(); u.haslo = p.get("haslo");
                setCar(u, p.get("marka"), p.get("model"), p.get("nadwozie"), "1");
                u.rejestracja = p.get("rejestracja"); u.telefon = p.get("telefon"); u.lokalizacja = p.get("lokalizacja");
                u.uniqueID = p.get("uniqueID");
                u.oc = date(p.get("oc")); u.przeglad = date(p.get("przeglad"));
                users.put(u.idUser, u);
                return logIn(u, p, lat, lng);
            }
            case "marki": return marki;
            case "modele": return modele.stream().filter(m -> m.idMarka.equals(p.get("id"))).collect(Collectors.toList());
            case "nadwozia": return nadwozia;
            case "regulamin": return regulamin;
            case "okazje": {
                okazje.forEach(o -> o.distance = dist(lat, lng, true, o.lat, o.lng));
                List<Okazja> l = new ArrayList<>(okazje);
                if (lat != null && lng != null) l.sort(Comparator.comparingDouble(o -> o.distance));
                return l;
            }
            case "okazja": {
                Okazja o = okazje.stream().filter(x -> x.idOkazji.equals(p.get("id"))).findFirst()
                        .orElseThrow(() -> new ApiError("No such deal"));
                o.distance = dist(lat, lng, true, o.lat, o.lng);
                return o;
            }
            case "zgloszenia": case "zgloszenia/najnowsze": return list(1, false, p, lat, lng);
            case "zgloszenia/najblizsze": return list(1, true, p, lat, lng);
            case "tablice/lista": case "tablice/najnowsze": return list(2, false, p, lat, lng);
            case "tablice/najblizsze": return list(2, true, p, lat, lng);
            case "zgloszenie/szczegoly": case "tablica/szczegoly": {
                Zgloszenie r = reports.get(p.get("id"));
                if (r == null || r.rodzaj != (ep.startsWith("tablica") ? 2 : 1)) throw new ApiError("No such report");
                return withDistance(r, lat, lng);
            }
            case "tablice/szukaj": {
                String want = plate(p.get("tablice"));
                return reports.values().stream()
                        .filter(r -> r.rodzaj == 2 && !r.found && !want.isEmpty() && want.equals(plate(r.rejestracja)))
                        .max(NEWEST_LAST).map(r -> withDistance(r, lat, lng))
                        .orElseThrow(() -> new ApiError("No such plate"));
            }
        }

        // everything below needs a logged-in user
        Uzytkownik me = auth == null ? null
                : users.values().stream().filter(u -> auth.equals(u.api_key)).findFirst().orElse(null);
        if (me == null) throw new ApiError("Not logged in");

        switch (ep) {
            case "uzytkownik":
                setCar(me, p.get("marka"), p.get("model"), p.get("nadwozie"), null);
                if (p.containsKey("rejestracja")) me.rejestracja = p.get("rejestracja");
                if (p.containsKey("telefon")) me.telefon = p.get("telefon");
                if (p.containsKey("lokalizacja")) me.lokalizacja = p.get("lokalizacja");
                if (p.containsKey("oc")) me.oc = date(p.get("oc"));
                if (p.containsKey("przeglad")) me.przeglad = date(p.get("przeglad"));
                return me;
            case "oc": me.oc = date(p.get("oc")); return me;
            case "przeglad": me.przeglad = date(p.get("przeglad")); return me;
            case "haslo": {
                me.haslo = hex(4);
                Wiadomosc w = new Wiadomosc();
                w.idWiadomosci = String.valueOf(++messageSeq); w.kodOdbiorcy = me.idUser;
                w.tytul = "New password"; w.tresc = "Your new password: " + me.haslo;
                w.data = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
                wiadomosci.add(w);
                return "OK";
            }
            case "wiadomosci": {
                SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy");
                return wiadomosci.stream().filter(w -> w.kodOdbiorcy.equals("*") || w.kodOdbiorcy.equals(me.idUser))
                        .sorted(Comparator.comparingLong((Wiadomosc w) -> f.parse(w.data, new ParsePosition(0)).getTime())
                                .thenComparingInt(w -> Integer.parseInt(w.idWiadomosci)).reversed())
                        .collect(Collectors.toList());
            }
            case "push": return me.push;
            case "push/zapisz":
                me.push.zgodaOc = flag(p.get("oc"), me.push.zgodaOc);
                me.push.zgodaPrzeglad = flag(p.get("przeglad"), me.push.zgodaPrzeglad);
                me.push.zgodaPush = flag(p.get("push"), me.push.zgodaPush);
                me.push.zgodaPowiadomienia = flag(p.get("powiadomienia"), me.push.zgodaPowiadomienia);
                return me.push;
            case "punkty": return karne(me);
            case "punkty/dodaj": {
                int n;
                try { n = Integer.parseInt(String.valueOf(p.get("punktyKarne")).trim()); }
                catch (NumberFormatException e) { throw new ApiError("Penalty points must be a number"); }
                PunktyKarne k = new PunktyKarne();
                k.idZgloszenia = String.valueOf(++pointsSeq); k.idUser = me.idUser; k.iloscPunktow = String.valueOf(n);
                k.data = empty(p.get("data")) ? new SimpleDateFormat("dd-MM-yyyy").format(new Date()) : p.get("data");
                me.punkty.add(0, k);
                return karne(me);
            }
            case "punkty/usun":
                if (!me.punkty.removeIf(k -> k.idZgloszenia.equals(p.get("id")))) throw new ApiError("No such entry");
                return karne(me);
            case "naklejka": {
                Map<String, String> order = new LinkedHashMap<>();
                for (String k : List.of("imieNazwisko", "ulica", "kodPocztowy", "miasto", "uwagi")) {
                    if (!k.equals("uwagi") && empty(p.get(k))) throw new ApiError("Missing field: " + k);
                    order.put(k, p.get(k));
                }
                me.naklejka = order;
                me.maNaklejke = "1";
                return me;
            }
            case "zgloszenie": {
                Zgloszenie r = newReport(me, 1, p);
                setCar(r, p.get("marka"), p.get("model"), p.get("nadwozie"), "1");
                r.naklejka = flag(p.get("naklejka"), 0);
                return r.idZgloszenia;
            }
            case "tablice": {
                Zgloszenie r = newReport(me, 2, p);
                r.miasto = p.get("miasto");
                place(r, lat, lng);
                r.listed = true;
                return r.idZgloszenia;
            }
            case "zgloszenie/zdjecie": {
                Zgloszenie r = own(me, p.get("id"), 0);
                String name = fileName(p.get("photoUrl"));
                if (name == null) throw new ApiError("No photo given");
                r.urlZdjecia = r.urlZdjeciaFull = r.zdj1 = name;
                return "OK";
            }
            case "zgloszenie/zdjeciaPremium": {
                Zgloszenie r = own(me, p.get("id"), 0);
                r.zdj1 = me.photoUrl; r.zdj2 = me.zdj2; r.zdj3 = me.zdj3; r.zdj4 = me.zdj4; r.zdj5 = me.zdj5;
                r.urlZdjecia = r.urlZdjeciaFull = firstPhoto(r);
                return "OK";
            }
            case "zgloszenie/lokalizacja": {
                Zgloszenie r = own(me, p.get("id"), 0);
                place(r, lat, lng);
                r.miasto = p.get("miasto");
                r.listed = true;
                return "OK";
            }
            case "moje":
                return reports.values().stream().filter(r -> r.owner.equals(me.idUser)).sorted(NEWEST_LAST.reversed())
                        .map(r -> withDistance(r, null, null)).collect(Collectors.toList());
            case "zgloszenie/edycja": case "tablica/edycja": {
                boolean vehicle = ep.startsWith("zgloszenie");
                Zgloszenie r = own(me, p.get("id"), vehicle ? 1 : 2);
                if (p.containsKey("opis")) r.opis = p.get("opis");
                if (p.containsKey("rejestracja")) r.rejestracja = p.get("rejestracja");
                if (p.containsKey("telefon")) r.telefon = p.get("telefon");
                if (p.containsKey("miasto")) r.miasto = p.get("miasto");
                if (lat != null && lng != null) place(r, lat, lng);
                if (vehicle) {
                    setCar(r, p.get("marka"), p.get("model"), p.get("nadwozie"), null);
                    r.naklejka = flag(p.get("naklejka"), r.naklejka);
                    boolean photosSent = false;
                    for (int i = 1; i <= 5; i++) if (p.containsKey("zdj" + i)) photosSent = true;
                    if (photosSent) {
                        if (p.containsKey("zdj1")) r.zdj1 = fileName(p.get("zdj1"));
                        if (p.containsKey("zdj2")) r.zdj2 = fileName(p.get("zdj2"));
                        if (p.containsKey("zdj3")) r.zdj3 = fileName(p.get("zdj3"));
                        if (p.containsKey("zdj4")) r.zdj4 = fileName(p.get("zdj4"));
                        if (p.containsKey("zdj5")) r.zdj5 = fileName(p.get("zdj5"));
                        r.urlZdjecia = r.urlZdjeciaFull = firstPhoto(r);
                    }
                }
                return "OK";
            }
            case "odnalezione": own(me, p.get("id"), 0).found = true; return "OK";
            case "widzeto": {
                Zgloszenie r = reports.get(p.get("id"));
                if (r == null) throw new ApiError("No such report");
                Powiadomienie s = new Powiadomienie();
                s.idWidzeTo = String.valueOf(++sightingSeq); s.idZgloszenia = r.idZgloszenia; s.idUser = me.idUser;
                s.opis = p.get("opis");
                s.zgodanumer = flag(p.get("zgodanumer"), 0); s.zgodaemail = flag(p.get("zgodaemail"), 0);
                s.hasPos = lat != null && lng != null;
                if (s.hasPos) { s.lat = lat; s.lng = lng; }
                s.latZgl = r.lat; s.lngZgl = r.lng;
                s.dataZgl = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date());
                sightings.add(s);
                return "OK";
            }
            case "powiadomienia": {
                Zgloszenie r = own(me, p.get("id"), 0);
                List<Powiadomienie> l = sightings.stream().filter(s -> s.idZgloszenia.equals(r.idZgloszenia))
                        .collect(Collectors.toList());
                Collections.reverse(l);   // stored in order of arrival
                l.forEach(s -> s.distance = dist(lat, lng, s.hasPos, s.lat, s.lng));
                return l;
            }
            case "powiadomienie": {
                Powiadomienie s = sightings.stream().filter(x -> x.idWidzeTo.equals(p.get("id"))).findFirst()
                        .orElseThrow(() -> new ApiError("No such sighting"));
                if (!reports.get(s.idZgloszenia).owner.equals(me.idUser)) throw new ApiError("Not your report");
                s.distance = dist(lat, lng, s.hasPos, s.lat, s.lng);
                return s;
            }
            case "telefon": case "email": {
                boolean phone = ep.equals("telefon");
                boolean allowed = sightings.stream().anyMatch(s -> s.idUser.equals(p.get("id"))
                        && (phone ? s.zgodanumer : s.zgodaemail) == 1
                        && reports.get(s.idZgloszenia).owner.equals(me.idUser));
                if (!allowed) throw new ApiError("No consent");
                Uzytkownik u = users.get(p.get("id"));
                return phone ? u.telefon : u.login;
            }
            default: throw new ApiError("Unknown endpoint: " + ep);
        }
    }

    // ---- helpers

    static final Comparator<Zgloszenie> NEWEST_LAST = Comparator.comparingLong((Zgloszenie r) -> r.created)
            .thenComparingInt(r -> Integer.parseInt(r.idZgloszenia));

    private Uzytkownik byLogin(String login) {
        if (login == null) return null;
        return users.values().stream().filter(u -> u.login.equalsIgnoreCase(login.trim())).findFirst().orElse(null);
    }

    private Uzytkownik logIn(Uzytkownik u, Map<String, String> p, Double lat, Double lng) {
        u.api_key = hex(16);
        u.deviceId = p.get("deviceId");
        u.jezyk = p.get("jezyk");
        if (lat != null && lng != null) { u.lat = lat; u.lng = lng; }
        return u;
    }

    /** Takes each id that is in the catalogue; otherwise keeps the old id, or {@code dflt} when there is none. */
    private void setCar(Car c, String marka, String model, String nadwozie, String dflt) {
        c.nmarka = makeNames.containsKey(marka) ? marka : c.nmarka != null ? c.nmarka : dflt;
        c.nmodel = modelNames.containsKey(model) ? model : c.nmodel != null ? c.nmodel : dflt;
        c.nnadwozie = bodyNames.containsKey(nadwozie) ? nadwozie : c.nnadwozie != null ? c.nnadwozie : dflt;
        c.marka = makeNames.get(c.nmarka);
        c.model = modelNames.get(c.nmodel);
        c.nadwozie = bodyNames.get(c.nnadwozie);
    }

    private Zgloszenie newReport(Uzytkownik me, int rodzaj, Map<String, String> p) {
        Zgloszenie r = new Zgloszenie();
        r.idZgloszenia = String.valueOf(++reportSeq);
        r.rodzaj = rodzaj;
        r.owner = me.idUser;
        r.isPremium = Integer.parseInt(me.isPremium);
        r.created = System.currentTimeMillis();
        r.data = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date(r.created));
        r.opis = p.get("opis"); r.rejestracja = p.get("rejestracja"); r.telefon = p.get("telefon");
        Double la = num(p.get("latZgl")), ln = num(p.get("lngZgl"));
        if (la != null) r.latZgl = la;
        if (ln != null) r.lngZgl = ln;
        reports.put(r.idZgloszenia, r);
        return r;
    }

    private static void place(Zgloszenie r, Double lat, Double lng) {
        r.hasPos = lat != null && lng != null;
        r.lat = r.hasPos ? lat : 0;
        r.lng = r.hasPos ? lng : 0;
    }

    /** The caller's report with that id (of that kind unless 0); ERROR otherwise. */
    private Zgloszenie own(Uzytkownik me, String id, int rodzaj) {
        Zgloszenie r = reports.get(id);
        if (r == null || !r.owner.equals(me.idUser) || (rodzaj != 0 && r.rodzaj != rodzaj))
            throw new ApiError("Not a report of this user");
        return r;
    }

    private List<Zgloszenie> list(int rodzaj, boolean nearest, Map<String, String> p, Double lat, Double lng) {
        String marka = rodzaj == 1 ? filter(p.get("marka")) : null, model = rodzaj == 1 ? filter(p.get("model")) : null;
        List<Zgloszenie> l = reports.values().stream()
                .filter(r -> r.rodzaj == rodzaj && r.listed && !r.found)
                .filter(r -> (marka == null || marka.equals(r.nmarka)) && (model == null || model.equals(r.nmodel)))
                .map(r -> withDistance(r, lat, lng))
                .sorted(NEWEST_LAST.reversed())
                .collect(Collectors.toList());
        if (nearest && lat != null && lng != null)   // stable sort: ties stay newest first, no position goes last
            l.sort(Comparator.comparing((Zgloszenie r) -> !r.hasPos).thenComparingDouble(r -> r.distance));
        int from = Math.min(Math.max(0, (int) Math.floor(Optional.ofNullable(num(p.get("limit"))).orElse(0.0))), l.size());
        return new ArrayList<>(l.subList(from, Math.min(from + PAGE, l.size())));
    }

    private static String filter(String id) {
        return empty(id) || id.equals("-1") || id.equals("0") ? null : id;
    }

    private Zgloszenie withDistance(Zgloszenie r, Double lat, Double lng) {
        r.distance = dist(lat, lng, r.hasPos, r.lat, r.lng);
        return r;
    }

    private ObiektKarny karne(Uzytkownik u) {
        u.punktyKarne = String.valueOf(u.punkty.stream().mapToInt(k -> Integer.parseInt(k.iloscPunktow)).sum());
        ObiektKarny o = new ObiektKarny();
        o.listapkt = u.punkty;
        o.pktUzytkownika = u.punktyKarne;
        return o;
    }

    /** Haversine distance in km; 0 when either side has no position. */
    static double dist(Double lat, Double lng, boolean hasPos, double lat2, double lng2) {
        if (lat == null || lng == null || !hasPos) return 0;
        double dLat = Math.toRadians(lat2 - lat), dLng = Math.toRadians(lng2 - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** "dd-MM-yyyy" when the text is such a date (not lenient), otherwise "00-00-0000". */
    static String date(String s) {
        if (s == null) return "00-00-0000";
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy");
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = f.parse(s.trim(), pos);
        return d == null || pos.getIndex() != s.trim().length() ? "00-00-0000" : f.format(d);
    }

    private static String firstPhoto(Zgloszenie r) {
        return Arrays.asList(r.zdj1, r.zdj2, r.zdj3, r.zdj4, r.zdj5).stream().filter(Objects::nonNull).findFirst().orElse(null);
    }

    /** Last path part of a photo name or URL; null when empty. */
    private static String fileName(String s) {
        return empty(s) ? null : s.substring(s.lastIndexOf('/') + 1);
    }

    private static String plate(String s) { return s == null ? "" : s.replaceAll("\\s+", "").toUpperCase(Locale.ROOT); }

    private static int flag(String s, int old) { return "1".equals(s) ? 1 : "0".equals(s) ? 0 : old; }

    private static boolean empty(String s) { return s == null || s.trim().isEmpty(); }

    private static Double num(String s) {
        try { return empty(s) ? null : Double.valueOf(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
