/*
 * Stand-in for the app's PHP back end (login.php, tables.php, alphabet.php, vocas.php,
 * sentences.php, study_save.php, voice_save.php, voice_s_save.php, check.php, upload.php),
 * which can't be had. A small program on the JDK's com.sun.net.httpserver and Gson.
 *
 * It answers from stubs/server/data.json (users, programs, books, lessons and every list the
 * screens ask for) and from what it has been sent since it started: saved scores, voice
 * attempts and uploaded recordings, all kept in memory. Data values that start with "/" are
 * paths on this server and are answered as http://<Host header><path>. The picture, sound,
 * video and letter names the data holds are served from the placeholder files in
 * stubs/server/media/; other names get a 404. Both paths are relative to the working
 * directory, which must be the project root.
 *
 * Start it:  mvn -q -DskipTests test-compile exec:java -Dexec.mainClass=standin.StandInServer
 *                -Dexec.classpathScope=test -Dexec.args=8080
 * From tests: StandInServer.start(port).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer implements HttpHandler {

    static final Path DATA = Paths.get("stubs", "server", "data.json");
    static final Path MEDIA = Paths.get("stubs", "server", "media");
    /** Folders where the app makes a URL of a name in the data, and the extension each serves. */
    static final Map<String, String> NAMED_DIRS = Map.of("/Alphabet/", ".jpg", "/ABCPicture/", ".jpg",
            "/ABCPicture_2013/", ".jpg", "/ABCPicture_2016/", ".jpg",
            "/App_Movie/EZABCMovie/", ".mp4", "/App_Movie/Phonics_video/", ".mp4");
    static final Map<String, String> TYPES = Map.of(".jpg", "image/jpeg", ".png", "image/png",
            ".mp3", "audio/mpeg", ".mp4", "video/mp4");
    static final List<String> ORDER_COLUMNS = List.of("OrderNo", "OrderNo2", "OrderNo3");
    /** How the recording screens name a file: UserNo-kids-ProgramNo-LessonNo-(V|S)-OrderNo.mp3 */
    static final Pattern RECORDING = Pattern.compile("(.+)-kids-(\\d+)-(\\d+)-([VS])-(\\d+)\\.mp3");
    static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9._-]{0,150}");
    static final String JSON = "application/json; charset=utf-8";
    static final int MAX_UPLOAD = 20 * 1024 * 1024;
    private static final Map<Integer, StandInServer> RUNNING = new HashMap<>();

    record Save(String user, int program, int book, int lesson, int step, int score, LocalDate day) {}
    record Voice(String user, int program, int lesson, int order, String expected, String heard) {}
    record Upload(String user, byte[] bytes, LocalDate day) {}

    @SuppressWarnings("serial")
    static class BadRequest extends RuntimeException {
        BadRequest(String message) { super(message); }
    }

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final Set<String> names = new HashSet<>();       // every text value in the programs
    private final List<Save> saves = new ArrayList<>();
    private final List<Voice> voices = new ArrayList<>();
    private final Map<String, Upload> uploads = new TreeMap<>();
    private HttpServer http;

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        if (start(port) == null) System.exit(1);
        System.out.println("Stand-in back end on http://localhost:" + port + "/ (Ctrl-C stops it)");
        new CountDownLatch(1).await();
    }

    /** Starts a server on the port, or returns the one this JVM already runs there.
     *  Returns null, with a note on stderr, when another process holds the port. */
    public static synchronized StandInServer start(int port) {
        StandInServer server = RUNNING.get(port);
        if (server != null) return server;
        server = new StandInServer();
        try {
            server.http = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (BindException e) {
            System.err.println("stand-in: port " + port + " is in use by another process");
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.http.createContext("/", server);
        server.http.setExecutor(Executors.newCachedThreadPool());
        server.http.start();
        RUNNING.put(port, server);
        return server;
    }

    StandInServer() {
        if (!Files.exists(DATA)) {
            throw new IllegalStateException(DATA.toAbsolutePath() + " not found: run from the project root");
        }
        try (Reader in = Files.newBufferedReader(DATA, UTF_8)) {
            data = gson.fromJson(in, JsonObject.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        collectNames(data.get("programs"));
    }

    private void collectNames(JsonElement e) {
        if (e.isJsonArray()) e.getAsJsonArray().forEach(this::collectNames);
        else if (e.isJsonObject()) e.getAsJsonObject().entrySet().forEach(f -> collectNames(f.getValue()));
        else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) names.add(e.getAsString());
    }

    // ------------------------------------------------------------------------------- HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            host = "http://" + (host != null ? host : "localhost:" + http.getAddress().getPort());
            JsonObject answer;
            try {
                synchronized (this) {
                    answer = switch (path) {
                        case "/login.php" -> login(query(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
                        case "/tables.php" -> tables(q);
                        case "/alphabet.php" -> alphabet(q, host);
                        case "/vocas.php" -> vocas(q, host);
                        case "/sentences.php" -> sentences(q, host);
                        case "/study_save.php" -> studySave(q);
                        case "/voice_save.php" -> voiceSave(q, false);
                        case "/voice_s_save.php" -> voiceSave(q, true);
                        case "/check.php" -> check(q, host);
                        case "/upload.php" -> upload(ex);
                        default -> null;
                    };
                }
            } catch (BadRequest e) {
                send(ex, 400, JSON, gson.toJson(message(e.getMessage())).getBytes(UTF_8));
                return;
            }
            if (answer != null) send(ex, 200, JSON, gson.toJson(answer).getBytes(UTF_8));
            else serveFile(ex, path);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return q;
    }

    static String str(Map<String, String> q, String name) {
        return q.getOrDefault(name, "");
    }

    static int num(Map<String, String> q, String name) {
        try {
            return Integer.parseInt(str(q, name).trim());
        } catch (NumberFormatException e) {
            throw new BadRequest(name + " must be a whole number");
        }
    }

    static JsonObject message(String text) {
        JsonObject a = new JsonObject();
        a.addProperty("message", text);
        return a;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** An uploaded recording under /upload/, or the placeholder for a media name the data holds. */
    void serveFile(HttpExchange ex, String path) throws IOException {
        String file = path.substring(path.lastIndexOf('/') + 1);
        String ext = file.lastIndexOf('.') < 0 ? "" : file.substring(file.lastIndexOf('.'));
        String base = file.substring(0, file.length() - ext.length());
        if (path.startsWith("/upload/")) {
            Upload up;
            synchronized (this) {
                up = uploads.get(file);
            }
            if (up != null && path.equals("/upload/" + file)) {
                send(ex, 200, ext.equals(".mp3") ? "audio/mpeg" : "application/octet-stream", up.bytes());
                return;
            }
        } else if (TYPES.containsKey(ext) && (names.contains(path) || NAMED_DIRS.entrySet().stream().anyMatch(d ->
                path.equals(d.getKey() + file) && ext.equals(d.getValue()) && (names.contains(file) || names.contains(base))))) {
            send(ex, 200, TYPES.get(ext), Files.readAllBytes(MEDIA.resolve("placeholder" + ext)));
            return;
        }
        send(ex, 404, "text/plain", ("not found: " + path).getBytes(UTF_8));
    }

    // ------------------------------------------------------------------------------- the data

    static List<JsonObject> objects(JsonObject parent, String key) {
        List<JsonObject> list = new ArrayList<>();
        if (parent != null && parent.has(key)) parent.getAsJsonArray(key).forEach(e -> list.add(e.getAsJsonObject()));
        return list;
    }

    static String text(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }

    JsonObject user(String key, String value) {
        return objects(data, "users").stream().filter(u -> text(u, key).equals(value)).findFirst().orElse(null);
    }

    /** The pupils whose Teacher is the given UserNo, not the teacher himself. */
    List<JsonObject> pupilsOf(String teacher) {
        return objects(data, "users").stream()
                .filter(u -> text(u, "Teacher").equals(teacher) && !text(u, "UserNo").equals(teacher)).toList();
    }

    List<JsonObject> books(int program) {
        return objects(data, "programs").stream().filter(p -> p.get("ProgramNo").getAsInt() == program)
                .findFirst().map(p -> objects(p, "books")).orElse(List.of());
    }

    /** All lessons of a program over all its books by LessonNo (lesson numbers run on across books). */
    List<JsonObject> lessons(int program) {
        List<JsonObject> all = new ArrayList<>();
        books(program).forEach(b -> all.addAll(objects(b, "lessons")));
        all.sort(Comparator.comparingInt(l -> l.get("LessonNo").getAsInt()));
        return all;
    }

    JsonObject lesson(int program, int lessonNo) {
        return lessons(program).stream().filter(l -> l.get("LessonNo").getAsInt() == lessonNo).findFirst().orElse(null);
    }

    /** A list of a lesson as the screens get it: copied, sorted by the named column (null: as stored),
     *  "/" paths made full URLs, PageNo set to the lesson asked for. "same_as" lends another lesson's lists. */
    List<JsonObject> rows(int program, JsonObject lesson, String key, String order, String host) {
        if (order != null && !ORDER_COLUMNS.contains(order)) throw new BadRequest("OrderNo must be one of " + ORDER_COLUMNS);
        List<JsonObject> rows = new ArrayList<>();
        if (lesson == null) return rows;
        int lessonNo = lesson.get("LessonNo").getAsInt();
        JsonObject source = lesson.has("same_as") ? lesson(program, lesson.get("same_as").getAsInt()) : lesson;
        for (JsonObject row : objects(source, key)) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> f : row.entrySet()) {
                JsonElement v = f.getValue();
                boolean path = v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() && v.getAsString().startsWith("/");
                copy.add(f.getKey(), path ? new JsonPrimitive(host + v.getAsString()) : v);
            }
            if (copy.has("PageNo")) copy.addProperty("PageNo", lessonNo);
            rows.add(copy);
        }
        if (order != null) rows.sort(Comparator.comparingInt(r -> r.has(order) ? r.get(order).getAsInt() : 0));
        return rows;
    }

    // ------------------------------------------------------------------------------- endpoints

    JsonObject login(Map<String, String> q) {
        JsonObject u = user("user_id", str(q, "user_id"));
        String reason = !text(data, "api_key").equals(str(q, "api_key")) ? "wrong api key"
                : u == null ? "no such user id"
                : !text(u, "user_pw").equals(str(q, "user_pw")) ? "wrong password"
                : LocalDate.parse(text(u, "Ex_Date")).isBefore(LocalDate.now()) ? "expired on " + text(u, "Ex_Date")
                : "success";
        JsonObject a = message(reason);
        if (reason.equals("success")) {
            for (String key : List.of("usn", "UserNo", "Teacher", "StudentName", "Academy", "ProgramNo", "Program",
                    "BookNo", "Ex_Date")) {
                a.add(key, u.get(key));
            }
        }
        return a;
    }

    /** Table rows of a book: S1..S7 = the user's latest score of steps 1..7 as text, "" when none;
     *  vDate = the day of the user's latest save in that lesson, "" when none. */
    JsonObject tables(Map<String, String> q) {
        int program = num(q, "ProgramNo"), bookNo = num(q, "BookNo");
        String user = str(q, "UserNo");
        boolean keyOk = text(data, "api_key").equals(str(q, "api_key"));
        JsonArray results = new JsonArray();
        for (JsonObject book : books(program)) {
            if (!keyOk || book.get("BookNo").getAsInt() != bookNo) continue;
            for (JsonObject l : objects(book, "lessons")) {
                int lessonNo = l.get("LessonNo").getAsInt();
                JsonObject row = new JsonObject();
                row.addProperty("LessonNo", lessonNo);
                row.addProperty("vTitle", text(l, "vTitle"));
                String[] cells = {"", "", "", "", "", "", "", "", ""};   // vDate, S1..S7
                for (Save s : saves) {
                    if (s.user().equals(user) && s.program() == program && s.lesson() == lessonNo) {
                        cells[0] = s.day().toString();
                        if (s.step() <= 7) cells[s.step()] = String.valueOf(s.score());
                    }
                }
                row.addProperty("vDate", cells[0]);
                for (int step = 1; step <= 7; step++) row.addProperty("S" + step, cells[step]);
                results.add(row);
            }
        }
        JsonObject a = new JsonObject();
        a.add("results", results);
        return a;
    }

    JsonObject alphabet(Map<String, String> q, String host) {
        String mode = str(q, "mode");
        if (!mode.matches("alphabet[1-5]")) throw new BadRequest("mode must be alphabet1 to alphabet5");
        int program = num(q, "ProgramNo");
        JsonObject a = new JsonObject();
        a.add("results", array(rows(program, lesson(program, num(q, "PageNo")), mode, str(q, "OrderNo"), host)));
        a.add("letter", new JsonArray());
        return a;
    }

    /** "Program" (Vowel, Blend, Consonant, Group or empty) is not needed: lists are keyed by ProgramNo.
     *  "letter" holds the letter tiles of the words answered, in the order the data lists them. */
    JsonObject vocas(Map<String, String> q, String host) {
        int program = num(q, "ProgramNo");
        JsonObject lesson = lesson(program, num(q, "PageNo"));
        List<JsonObject> words = rows(program, lesson, "vocas", str(q, "OrderNo"), host);
        Set<String> shown = new HashSet<>();
        words.forEach(w -> shown.add(text(w, "Word")));
        List<JsonObject> letters = rows(program, lesson, "letter", null, host);
        letters.removeIf(l -> !shown.contains(text(l, "Word")));
        JsonObject a = new JsonObject();
        a.add("results", array(words));
        a.add("letter", array(letters));
        return a;
    }

    /** "message" is the title of the lesson answered. OrderNo=NEXT comes from SentenceListening, which
     *  has already counted PageNo on past the lesson it played: it answers the lesson at that place
     *  in the program (past the last lesson it wraps round to the first), sorted by OrderNo. */
    JsonObject sentences(Map<String, String> q, String host) {
        int program = num(q, "ProgramNo"), page = num(q, "PageNo");
        String order = str(q, "OrderNo");
        JsonObject lesson;
        if (order.equals("NEXT")) {
            List<JsonObject> all = lessons(program);
            lesson = all.isEmpty() ? null : all.get(Math.floorMod(page - 1, all.size()));
            order = "OrderNo";
        } else {
            lesson = lesson(program, page);
        }
        JsonObject a = new JsonObject();
        a.add("results", array(rows(program, lesson, "sentences", order, host)));
        a.addProperty("message", lesson == null ? "no such lesson" : text(lesson, "vTitle"));
        return a;
    }

    JsonObject studySave(Map<String, String> q) {
        String user = str(q, "UserNo");
        int program = num(q, "ProgramNo"), book = num(q, "BookNo"), lesson = num(q, "LessonNo");
        int step = num(q, "step"), score = num(q, "score");
        if (user("UserNo", user) == null) return message("no such user");
        if (lesson(program, lesson) == null) return message("no such lesson");
        if (step < 1 || step > 10 || score < 0 || score > 100) {
            return message("step must be 1 to 10 and score 0 to 100");
        }
        saves.add(new Save(user, program, book, lesson, step, score, LocalDate.now()));
        return message("success");
    }

    JsonObject voiceSave(Map<String, String> q, boolean sentence) {
        String user = str(q, "UserNo");
        if (user("UserNo", user) == null) return message("no such user");
        voices.add(new Voice(user, num(q, "ProgramNo"), num(q, "LessonNo"), sentence ? num(q, "OrderNo") : 0,
                str(q, "word1"), str(q, "word2")));
        return message("success");
    }

    static JsonObject checkRow(String user, int autoNo, String title, int program, int lesson, String date,
                               String vscore, String sscore) {
        JsonObject r = new JsonObject();
        r.addProperty("UserNo", user);
        r.addProperty("AutoNo", autoNo);
        r.addProperty("vTitle", title);
        r.addProperty("ProgramNo", program);
        r.addProperty("LessonNo", lesson);
        r.addProperty("vDate", date);
        r.addProperty("vscore", vscore);
        r.addProperty("sscore", sscore);
        return r;
    }

    JsonObject check(Map<String, String> q, String host) {
        String mode = str(q, "mode"), user = str(q, "UserNo");
        LocalDate day = LocalDate.now();
        List<JsonObject> results = new ArrayList<>();
        switch (mode) {
            case "master" -> {   // the teacher's pupils, with the day of their latest save
                for (JsonObject pupil : pupilsOf(str(q, "Teacher"))) {
                    String no = text(pupil, "UserNo"), last = "";
                    for (Save s : saves) last = s.user().equals(no) ? s.day().toString() : last;
                    results.add(checkRow(no, pupil.get("usn").getAsInt(), text(pupil, "StudentName"),
                            pupil.get("ProgramNo").getAsInt(), 0, last, "", ""));
                }
            }
            case "detail" -> {   // the lessons saved on today + step, best word-step and sentence-step score
                day = day.plusDays(num(q, "step"));
                Map<String, int[]> lessons = new LinkedHashMap<>();   // {program, lesson, word best, sentence best}
                for (Save s : saves) {
                    if (!s.user().equals(user) || !s.day().equals(day)) continue;
                    int[] l = lessons.computeIfAbsent(s.program() + "-" + s.lesson(),
                            k -> new int[] {s.program(), s.lesson(), -1, -1});
                    int column = s.step() <= 5 || s.program() == 41 ? 2 : 3;
                    l[column] = Math.max(l[column], s.score());
                }
                for (int[] l : lessons.values()) {
                    results.add(checkRow(user, results.size() + 1, text(lesson(l[0], l[1]), "vTitle"), l[0], l[1],
                            day.toString(), l[2] < 0 ? "" : String.valueOf(l[2]), l[3] < 0 ? "" : String.valueOf(l[3])));
                }
            }
            case "voca", "sen" -> {   // recordings of the lesson uploaded by the user or by his pupils
                int program = num(q, "ProgramNo"), lesson = num(q, "LessonNo");
                Set<String> whose = new HashSet<>(Set.of(user));
                pupilsOf(user).forEach(p -> whose.add(text(p, "UserNo")));
                for (Map.Entry<String, Upload> up : uploads.entrySet()) {
                    Matcher m = RECORDING.matcher(up.getKey());
                    if (m.matches() && whose.contains(m.group(1)) && Integer.parseInt(m.group(2)) == program
                            && Integer.parseInt(m.group(3)) == lesson && m.group(4).equals(mode.equals("voca") ? "V" : "S")) {
                        results.add(checkRow(m.group(1), Integer.parseInt(m.group(5)), up.getKey(), program, lesson, up.getValue().day().toString(),
                                up.getValue().bytes().length == 0 ? "NONE" : host + "/upload/" + up.getKey(), ""));   // an empty recording has no sound
                    }
                }
            }
            default -> throw new BadRequest("mode must be master, detail, voca or sen");
        }
        JsonObject a = new JsonObject();
        a.addProperty("today", day.toString());
        a.addProperty("total_results", results.size());
        a.add("results", array(results));
        return a;
    }

    /** A multipart/form-data POST whose file part is named uploaded_file; stored under its file name. */
    JsonObject upload(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) throw new BadRequest("upload.php takes a POST");
        Matcher b = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))")
                .matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!b.find()) throw new BadRequest("expected multipart/form-data");
        byte[] body = ex.getRequestBody().readNBytes(MAX_UPLOAD + 1);
        if (body.length > MAX_UPLOAD) return message("file too large");
        byte[] delimiter = ("\r\n--" + (b.group(1) != null ? b.group(1) : b.group(2))).getBytes(ISO_8859_1);
        int at = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (at >= 0) {
            int head = at + delimiter.length - 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), head);
            int next = headEnd < 0 ? -1 : indexOf(body, delimiter, headEnd + 4);
            if (next < 0) break;
            String headers = new String(body, head, headEnd - head, UTF_8);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (headers.matches("(?is).*[;\\s]name=\"uploaded_file\".*") && file.find()) {
                String name = file.group(1).substring(file.group(1).replace('\\', '/').lastIndexOf('/') + 1);
                if (!SAFE_NAME.matcher(name).matches()) return message("bad file name: " + name);
                Matcher m = RECORDING.matcher(name);
                byte[] bytes = Arrays.copyOfRange(body, headEnd + 4, next);
                uploads.put(name, new Upload(m.matches() ? m.group(1) : "", bytes, LocalDate.now()));
                return message("success");
            }
            at = next + 2;
        }
        return message("no file part named uploaded_file");
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
