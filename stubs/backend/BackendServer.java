package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the app's HTTP backend: a small server on 127.0.0.1 serving every endpoint the app
 * calls, with its state in memory, seeded from seed.json. Every reply is computed from that state
 * and the request. The host and the tests use the static methods.
 */
public final class BackendServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final long MINUTE = 60 * 1000L, DAY = 24 * 60 * MINUTE;
    private static final String[] ACCOUNT = {"email", "address", "state", "district", "sub_district", "pincode"};
    private static final String[] STUDENT = {"name", "dob", "gender", "school_name", "school_address"};
    private static final String[] VIDEO = {"id", "title", "duration", "subscription_required", "is_download", "is_video",
            "download_string"};
    private static final String[] COLOURS = {"short_title", "primary_color", "secondary_color"};
    /** A lesson's renditions: height and width; each is one 1 s MPEG-TS segment, <height>p.ts beside the seed. */
    private static final int[][] RENDITIONS = {{360, 640}, {720, 1280}};
    private static final String PLAYLIST = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n"
            + "#EXTINF:1.0,\nsegment.ts\n#EXT-X-ENDLIST\n";
    private static final String PLAN_NEEDED = "This lesson needs an active plan of its course";
    private static final SecureRandom random = new SecureRandom();

    private static String base;
    private static File images;
    private static final Map<Integer, JSONObject> courses = new LinkedHashMap<>(), subjects = new LinkedHashMap<>(),
            chapters = new LinkedHashMap<>(), videos = new LinkedHashMap<>(), plans = new LinkedHashMap<>();
    private static JSONArray sliders, lives;
    private static final Map<String, User> users = new HashMap<>(), tokens = new HashMap<>(),
            refreshTokens = new HashMap<>();
    private static final Map<Integer, Student> students = new HashMap<>();
    private static final Map<String, String> otps = new HashMap<>(), sms = new HashMap<>();
    private static final Set<String> mentorKeys = new HashSet<>();
    private static final Map<String, Order> orders = new HashMap<>();
    private static final Map<String, byte[]> downloads = new HashMap<>();
    private static final byte[][] segments = new byte[RENDITIONS.length][];
    private static String master = "#EXTM3U\n";
    private static int nextStudentId = 1;

    /** Starts the server once per JVM on a free loopback port and returns its base URL. */
    public static synchronized String start() {
        if (base != null) return base;
        try {
            load(new File(System.getProperty("smartup.seed", "stubs/backend/seed.json")));
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            server.createContext("/", BackendServer::handle);
            server.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
                Thread thread = new Thread(runnable, "backend");
                thread.setDaemon(true);
                return thread;
            }));
            // Started from a daemon thread, so the server's dispatcher thread is a daemon too and
            // does not keep the JVM alive.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            base = "http://127.0.0.1:" + server.getAddress().getPort();
        } catch (IOException | JSONException | InterruptedException e) {
            throw new IllegalStateException("The backend stand-in did not start", e);
        }
        return base;
    }

    /** The text of the last SMS sent to the phone, or null. */
    public static synchronized String lastSms(String phone) {
        return sms.get(phone);
    }

    public static synchronized void addMentorKey(String key) {
        mentorKeys.add(key);
    }

    private static void load(File file) throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        images = new File(file.getAbsoluteFile().getParentFile(), "images");
        for (int i = 0; i < RENDITIONS.length; i++) {
            segments[i] = Files.readAllBytes(new File(images.getParentFile(), RENDITIONS[i][0] + "p.ts").toPath());
            // The bandwidth of a 1 s segment is its size in bits.
            master += "#EXT-X-STREAM-INF:BANDWIDTH=" + segments[i].length * 8 + ",RESOLUTION=" + RENDITIONS[i][1] + "x"
                    + RENDITIONS[i][0] + "\n" + RENDITIONS[i][0] + "/index.m3u8\n";
        }
        index(courses, seed.getJSONArray("courses"));
        index(subjects, seed.getJSONArray("subjects"));
        index(chapters, seed.getJSONArray("chapters"));
        index(videos, seed.getJSONArray("videos"));
        index(plans, seed.getJSONArray("plans"));
        sliders = seed.getJSONArray("sliders");
        lives = seed.getJSONArray("lives");
        JSONArray seededUsers = seed.getJSONArray("users");
        for (int i = 0; i < seededUsers.length(); i++) {
            JSONObject seeded = seededUsers.getJSONObject(i);
            User user = new User(seeded.getString("phone"));
            user.completed = seeded.getBoolean("completed");
            read(user.account, ACCOUNT, seeded.getJSONObject("account"));
            JSONArray list = seeded.getJSONArray("students");
            for (int j = 0; j < list.length(); j++) {
                JSONObject s = list.getJSONObject(j);
                Student student = new Student(s.getInt("id"), user);
                read(student.fields, STUDENT, s);
                student.course = s.has("primary_course") ? s.getInt("primary_course") : null;
            }
            list = seeded.getJSONArray("subscriptions");
            for (int j = 0; j < list.length(); j++) {
                JSONObject s = list.getJSONObject(j);
                long start = System.currentTimeMillis() - s.getInt("start_days_ago") * DAY;
                user.subs.add(new Sub(plans.get(s.getInt("plan")), start));
            }
        }
    }

    private static void index(Map<Integer, JSONObject> map, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) map.put(array.getJSONObject(i).getInt("id"), array.getJSONObject(i));
    }

    private static void read(Map<String, String> target, String[] keys, JSONObject from) throws JSONException {
        for (String key : keys) target.put(key, from.isNull(key) ? null : from.getString(key));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = form(exchange);
        Reply reply;
        try {
            synchronized (BackendServer.class) {
                reply = path.startsWith("/api/") ? json(api(path, params, user(exchange))) : media(path);
            }
        } catch (Unauthorized e) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Token realm=\"api\"");
            reply = new Reply(401, JSON, "{\"detail\":\"Invalid token.\"}".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, JSON, "{\"error\":true}".getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static Reply json(Object reply) throws JSONException {
        if (reply == null) return new Reply(404, JSON, fail("Not found").toString().getBytes(StandardCharsets.UTF_8));
        return new Reply(200, JSON, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** /media/hls/<lesson>/index.m3u8 is the master playlist, <lesson>/<height>/ a rendition's playlist and segment. */
    private static Reply media(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        String[] parts = path.split("/");
        if (path.startsWith("/media/hls/") && parts.length > 4 && videos.containsKey(num(parts[3]))) {
            if (parts.length == 5 && name.equals("index.m3u8")) return playlist(master);
            for (int i = 0; i < RENDITIONS.length; i++)
                if (parts.length == 6 && parts[4].equals(String.valueOf(RENDITIONS[i][0]))) {
                    if (name.equals("index.m3u8")) return playlist(PLAYLIST);
                    if (name.equals("segment.ts")) return new Reply(200, "video/mp2t", segments[i]);
                }
        }
        if (path.startsWith("/media/download/") && downloads.containsKey(name))
            return new Reply(200, "video/mp4", downloads.get(name));
        // Images are found by file name, whatever the prefix (URL_ROOT or URL_FILE_ROOT).
        File image = new File(images, name);
        if (name.endsWith(".png") && image.isFile())
            return new Reply(200, "image/png", Files.readAllBytes(image.toPath()));
        return new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static Reply playlist(String text) {
        return new Reply(200, "application/vnd.apple.mpegurl", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(bytes.toByteArray(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** The user of the request's token; null without one; 401 for an unknown one. */
    private static User user(HttpExchange exchange) throws Unauthorized {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header == null ? "" : header.replaceFirst("^Token\\b", "").trim();
        if (token.isEmpty()) return null;
        User user = tokens.get(token);
        if (user == null) throw new Unauthorized();
        return user;
    }

    private static User need(User user) throws Unauthorized {
        if (user == null) throw new Unauthorized();
        return user;
    }

    private static Object api(String path, Map<String, String> p, User user) throws Exception {
        switch (path) {
            case "/api/v1/otp/login/":
            case "/api/v1/otp/resend/":
                return sendOtp(p.get("phone"), path.endsWith("resend/"));
            case "/api/v1/otp/login/verify/":
                return login(p.get("phone"), p.get("otp"));
            case "/api/token/refresh/": {
                User owner = refreshTokens.get(p.get("refresh"));
                if (owner == null) throw new Unauthorized();
                return new JSONObject().put("access", newToken(owner));
            }
            case "/api/v1/courses/":
                return courseGroups();
            case "/api/v1/course/subjects/":
                return home(find(courses, p.get("course_id")), user);
            case "/api/v1/single/subject/":
                return subject(find(subjects, p.get("subject_id")), user);
            case "/api/v1/course/sub/status/":
                return status(user, num(p.get("course_id")));
            case "/api/v1/set/syllabus/": {
                Student student = need(user).primary;
                JSONObject course = find(courses, p.get("course_id"));
                if (course == null) return fail("Unknown course");
                student.course = course.getInt("id");
                return ok();
            }
            case "/api/v1/get/stream/": {
                JSONObject video = find(videos, p.get("video_id"));
                if (video == null) return fail("Unknown video");
                if (!allowed(user, video)) return fail(PLAN_NEEDED);
                return ok().put("adaptive_url", base + "/media/hls/" + video.getInt("id") + "/index.m3u8");
            }
            case "/api/v1/get/download/url/":
                return download(find(videos, p.get("video_id")), user);
            case "/api/v1/add/timeline/": {
                Student student = need(user).primary;
                JSONObject video = find(videos, p.get("video"));
                if (video == null) return fail("Unknown video");
                addTimeline(student, video.getString("title"), 0);
                return ok();
            }
            case "/api/v1/update/student/": {
                Student student = own(need(user), p.get("student_id"));
                if (student == null) return fail("Unknown student");
                edit(student, p);
                return ok().put("profile_complete", percent(user)).put("student", student(student));
            }
            case "/api/v1/update/account/":
                put(need(user).account, ACCOUNT, p);
                return ok().put("profile_complete", percent(user)).put("user", account(user));
            case "/api/v1/create/student/": {
                Student student = new Student(nextStudentId, need(user));
                edit(student, p);
                return ok().put("student", student(student));
            }
            case "/api/v1/complete/profile/new/": {
                String id = p.get("student_id");
                Student student = id == null || id.isEmpty() ? need(user).primary : own(need(user), id);
                if (student == null) return fail("Unknown student");
                put(user.account, ACCOUNT, p);
                edit(student, p);
                user.completed = true;
                return ok().put("profile_complete", percent(user)).put("profile_completed", true)
                        .put("user", account(user)).put("student", student(student));
            }
            case "/api/v1/live/classes/":
                return liveClasses(num(p.get("course_id")), p.get("route"));
            case "/api/v1/user/subscriptions/":
                return userSubscriptions(user);
            case "/api/v1/chapter/quiz/": {
                JSONObject chapter = find(chapters, p.get("chapter_id"));
                if (chapter == null || !chapter.has("quiz")) return fail("No quiz");
                return copy(ok(), chapter.getJSONObject("quiz"), "qualifying_score", "duration", "questions")
                        .put("current_chapter_id", chapter.getInt("id"));
            }
            case "/api/v1/chapter/quiz/answer/":
                return answerQuiz(need(user).primary, find(chapters, p.get("chapter_id")), p.get("answers"));
            case "/api/v1/subscriptions/": {
                JSONObject course = find(courses, p.get("course_id"));
                if (course == null) return fail("Unknown course");
                JSONArray list = new JSONArray();
                for (JSONObject plan : plans.values())
                    if (plan.getInt("course") == course.getInt("id"))
                        list.put(copy(new JSONObject(), plan, "id", "title", "small_details")
                                .put("price", money(plan.getDouble("price"))));
                return ok().put("subscriptions", list);
            }
            case "/api/v1/subscription/details/": {
                JSONObject plan = find(plans, p.get("sub_id"));
                if (plan == null) return fail("Unknown plan");
                return copy(status(user, plan.getInt("course")), plan, "title", "details", "price", "tax_percentage")
                        .put("tax", tax(plan)).put("free", plan.getDouble("price") == 0);
            }
            case "/api/v1/subscription/free/": {
                User owner = need(user);
                JSONObject plan = find(plans, p.get("sub_id"));
                if (plan == null || plan.getDouble("price") != 0) return fail("Not a free plan");
                for (Sub sub : owner.subs) if (sub.plan == plan) return fail("Plan already taken");
                owner.subs.add(new Sub(plan, System.currentTimeMillis()));
                return ok();
            }
            case "/api/v1/pay/order/": {
                User owner = need(user);
                JSONObject plan = find(plans, p.get("sub_id"));
                if (plan == null || plan.getDouble("price") == 0) return fail("Not a paid plan");
                String orderId = "order_" + randomHex(8);
                orders.put(orderId, new Order(owner, plan));
                return ok().put("order_id", orderId).put("amount", money(plan.getDouble("price") + tax(plan)));
            }
            case "/api/v1/verify/pay/order/": {
                User owner = need(user);
                String orderId = p.get("order_id");
                Order order = orders.get(orderId);
                if (order == null || order.user != owner
                        || !PaymentGateway.sign(orderId + "|" + p.get("payment_id")).equals(p.get("signature")))
                    return fail("Payment not verified");
                orders.remove(orderId);
                owner.subs.add(new Sub(order.plan, System.currentTimeMillis()));
                return ok();
            }
            case "/api/v1/sub/key/": {
                User owner = need(user);
                JSONObject plan = find(plans, p.get("sub_id"));
                if (plan == null || !mentorKeys.remove(p.get("key"))) return fail("Invalid mentor key");
                owner.subs.add(new Sub(plan, System.currentTimeMillis()));
                return ok();
            }
            case "/api/v1/user/students/": {
                JSONArray list = new JSONArray();
                for (Student student : need(user).students) list.put(student(student).put("primary", student == user.primary));
                return ok().put("students", list);
            }
            case "/api/v1/set/primary/student/": {
                Student student = own(need(user), p.get("student_id"));
                if (student == null) return fail("Unknown student");
                user.primary = student;
                return ok().put("profile_complete", percent(user)).put("student", student(student));
            }
            case "/api/v1/profile/timeline/": {
                List<JSONObject> entries = need(user).primary.timeline;
                JSONArray list = new JSONArray();
                for (int i = entries.size() - 1; i >= 0; i--) list.put(entries.get(i));
                return ok().put("timeline", list);
            }
            default:
                return null;
        }
    }

    private static JSONObject sendOtp(String phone, boolean resend) throws JSONException {
        if (phone == null || !phone.matches("\\d{10,13}")) return fail("Invalid phone number");
        if (resend && !otps.containsKey(phone)) return fail("No OTP to resend");
        String otp = String.format(Locale.US, "%06d", random.nextInt(1000000));
        String text = "<#> Your SmartUp OTP is " + otp;
        otps.put(phone, otp);
        sms.put(phone, text);
        System.out.println("SMS to " + phone + ": " + text);
        return ok().put("message", "OTP sent");
    }

    private static JSONObject login(String phone, String otp) throws JSONException {
        if (otp == null || !otp.equals(otps.get(phone))) return fail("Invalid OTP");
        otps.remove(phone);
        User user = users.get(phone);
        if (user == null) {
            user = new User(phone);
            new Student(nextStudentId, user);
        }
        String refresh = randomHex(20);
        refreshTokens.put(refresh, user);
        return ok().put("token", newToken(user)).put("refresh", refresh).put("profile_complete", percent(user))
                .put("profile_completed", user.completed).put("user", account(user)).put("student", student(user.primary));
    }

    private static String newToken(User user) {
        String token = randomHex(20);
        tokens.put(token, user);
        return token;
    }

    /** Courses grouped by class, each group in the order of its first course. */
    private static JSONArray courseGroups() throws JSONException {
        JSONArray groups = new JSONArray();
        Map<String, JSONArray> byGroup = new HashMap<>();
        for (JSONObject course : courses.values()) {
            String group = course.getString("group");
            if (!byGroup.containsKey(group)) {
                byGroup.put(group, new JSONArray());
                groups.put(new JSONObject().put("title", group).put("courses", byGroup.get(group)));
            }
            JSONObject item = copy(new JSONObject(), course, "id", "title");
            if (course.has("board")) item.put("board_name", course.getString("board"));
            if (course.has("stream")) item.put("stream_name", course.getString("stream"));
            byGroup.get(group).put(item);
        }
        return groups;
    }

    private static JSONObject home(JSONObject course, User user) throws JSONException {
        if (course == null) return fail("Unknown course");
        int id = course.getInt("id");
        JSONArray list = new JSONArray(), banner = new JSONArray(), featured = new JSONArray();
        for (JSONObject subject : subjects.values()) {
            if (subject.getInt("course") != id) continue;
            list.put(copy(new JSONObject(), subject, "id", "title", "header", "primary_color"));
            for (JSONObject chapter : children(chapters, "subject", subject.getInt("id"))) {
                if (!featured(chapter)) continue;
                for (JSONObject video : children(videos, "chapter", chapter.getInt("id")))
                    featured.put(copy(video(video), subject, COLOURS));
            }
        }
        for (int i = 0; i < sliders.length(); i++) {
            JSONObject slider = sliders.getJSONObject(i);
            if (slider.getInt("course") == id) {
                banner.put(new JSONObject().put("img", base + slider.getString("img"))
                        .put("subject_id", slider.getInt("subject")));
            }
        }
        return status(user, id).put("subjects", list).put("sliders", banner).put("featured", featured);
    }

    private static JSONObject subject(JSONObject subject, User user) throws JSONException {
        if (subject == null) return fail("Unknown subject");
        JSONArray content = new JSONArray();
        int topics = 0, lessons = 0, attended = 0;
        for (JSONObject chapter : children(chapters, "subject", subject.getInt("id"))) {
            JSONArray list = new JSONArray();
            for (JSONObject video : children(videos, "chapter", chapter.getInt("id"))) list.put(video(video));
            if (!featured(chapter)) topics++;
            lessons += list.length();
            if (user != null && user.primary.quizzes.contains(chapter.getInt("id"))) attended++;
            content.put(copy(new JSONObject(), chapter, "id", "title").put("no_videos", String.valueOf(list.length()))
                    .put("is_quiz", chapter.has("quiz")).put("videos", list));
        }
        return copy(status(user, subject.getInt("course")), subject, COLOURS).put("attended", attended)
                .put("no_chapters", String.valueOf(topics)).put("no_videos", String.valueOf(lessons)).put("content", content);
    }

    private static List<JSONObject> children(Map<Integer, JSONObject> map, String parentKey, int parentId) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject item : map.values()) if (item.getInt(parentKey) == parentId) list.add(item);
        return list;
    }

    private static boolean featured(JSONObject chapter) throws JSONException {
        String title = chapter.getString("title");
        return title.equalsIgnoreCase("Featured videos") || title.equalsIgnoreCase("Featured classes");
    }

    private static JSONObject video(JSONObject video) throws JSONException {
        return copy(new JSONObject(), video, VIDEO).put("thumb", base + video.getString("thumb"))
                .put("login_required", video.getBoolean("subscription_required"));
    }

    /** The user's latest subscription to the course: whether there is one, its type and whether it ended. */
    private static JSONObject status(User user, int course) throws JSONException {
        Sub last = null;
        if (user != null)
            for (Sub sub : user.subs)
                if (sub.plan.getInt("course") == course && (last == null || sub.end > last.end)) last = sub;
        return ok().put("subscription", last != null).put("subscription_type", last == null ? 0 : last.plan.getInt("type"))
                .put("expired", last != null && last.end <= System.currentTimeMillis());
    }

    /** A free lesson, or a premium one while the user has an active plan of its course. */
    private static boolean allowed(User user, JSONObject video) throws JSONException {
        int course = subjects.get(chapters.get(video.getInt("chapter")).getInt("subject")).getInt("course");
        JSONObject status = status(user, course);
        return !video.getBoolean("subscription_required") || status.getBoolean("subscription") && !status.getBoolean("expired");
    }

    private static JSONObject userSubscriptions(User user) throws JSONException {
        JSONArray list = new JSONArray();
        if (user != null)
            for (Sub sub : user.subs) {
                long left = sub.end - System.currentTimeMillis();
                String title = courses.get(sub.plan.getInt("course")).getString("title") + " " + sub.plan.getString("title");
                list.put(new JSONObject().put("title", title)
                        .put("type", sub.plan.getInt("type")).put("trial_days", left > 0 ? (int) ((left + DAY - 1) / DAY) : 0)
                        .put("expired", left <= 0));
            }
        return ok().put("subscriptions", list);
    }

    /** Route 1: not ended and scheduled today or earlier; 2: not ended, after today; 3: ended. */
    private static JSONObject liveClasses(int course, String route) throws JSONException {
        long now = System.currentTimeMillis();
        String today = time(now).substring(0, 10);
        JSONArray list = new JSONArray();
        for (int i = 0; i < lives.length(); i++) {
            JSONObject live = lives.getJSONObject(i);
            long at = now + live.getInt("minutes") * MINUTE;
            boolean ended = live.getBoolean("ended"), later = time(at).substring(0, 10).compareTo(today) > 0;
            boolean shown = "1".equals(route) ? !ended && !later
                    : "2".equals(route) ? !ended && later : "3".equals(route) && ended;
            if (live.getInt("course") == course && shown)
                list.put(copy(new JSONObject(), live, "title", "chapter", "subject", "youtube_id", "ended", "details")
                        .put("thumb_image", base + live.getString("thumb")).put("scheduled", time(at)));
        }
        return ok().put("server_time", time(now)).put("lives", list);
    }

    private static JSONObject answerQuiz(Student student, JSONObject chapter, String answerText) throws JSONException {
        if (chapter == null || !chapter.has("quiz")) return fail("No quiz");
        JSONObject quiz = chapter.getJSONObject("quiz"), answers;
        try {
            answers = new JSONObject(String.valueOf(answerText));
        } catch (JSONException e) {
            return fail("Invalid answers");
        }
        JSONArray questions = quiz.getJSONArray("questions");
        int scored = 0;
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i);
            if (question.getString("right_answer").equals(answers.optString(question.getString("id")))) scored++;
        }
        addTimeline(student, chapter.getString("title") + " Quiz", 1);
        student.quizzes.add(chapter.getInt("id"));
        return ok().put("total_score", questions.length()).put("scored", scored)
                .put("qualified", scored >= quiz.getInt("qualifying_score"));
    }

    /** Encrypts the lesson's 360p segment under a fresh key and IV and keeps the bytes at a fresh address. */
    private static JSONObject download(JSONObject video, User user) throws Exception {
        if (video == null) return fail("Unknown video");
        if (!allowed(user, video)) return fail(PLAN_NEEDED);
        byte[] key = new byte[16], iv = new byte[16];
        random.nextBytes(key);
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        String name = randomHex(8) + ".mp4";
        downloads.put(name, cipher.doFinal(segments[0]));
        return new JSONObject().put("download_url", base + "/media/download/" + name).put("key", hex(key)).put("iv", hex(iv));
    }

    private static void addTimeline(Student student, String title, int type) throws JSONException {
        student.timeline.add(new JSONObject().put("title", title).put("created", time(System.currentTimeMillis()))
                .put("type", type));
    }

    /** Sets the student's fields and course from those params that are present. */
    private static void edit(Student student, Map<String, String> p) {
        put(student.fields, STUDENT, p);
        String course = p.containsKey("primary_course") ? p.get("primary_course") : p.get("course");
        if (course != null) student.course = courses.containsKey(num(course)) ? num(course) : null;
    }

    private static void put(Map<String, String> target, String[] keys, Map<String, String> p) {
        for (String key : keys) if (p.containsKey(key)) target.put(key, p.get(key));
    }

    private static Student own(User user, String id) {
        Student student = students.get(num(id));
        return student != null && student.user == user ? student : null;
    }

    /** Share of the filled account fields, primary student fields and course, in percent. */
    private static int percent(User user) {
        int filled = user.primary.course == null ? 0 : 1;
        for (String key : ACCOUNT) if (!empty(user.account.get(key))) filled++;
        for (String key : STUDENT) if (!empty(user.primary.fields.get(key))) filled++;
        return filled * 100 / (ACCOUNT.length + STUDENT.length + 1);
    }

    private static JSONObject account(User user) throws JSONException {
        JSONObject account = new JSONObject().put("phone", user.phone);
        for (String key : ACCOUNT) account.put(key, orNull(user.account.get(key)));
        return account;
    }

    private static JSONObject student(Student student) throws JSONException {
        JSONObject json = new JSONObject().put("id", student.id);
        for (String key : STUDENT) json.put(key, orNull(student.fields.get(key)));
        Object title = student.course == null ? JSONObject.NULL : courses.get(student.course).getString("title");
        return json.put("primary_course", orNull(student.course)).put("primary_course_title", title);
    }

    private static double tax(JSONObject plan) throws JSONException {
        return Math.round(plan.getDouble("price") * plan.getDouble("tax_percentage")) / 100.0;
    }

    private static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(millis);
    }

    /** Copies the keys that the seed item has; a key it lacks is left out of the reply too. */
    private static JSONObject copy(JSONObject to, JSONObject from, String... keys) throws JSONException {
        for (String key : keys) if (from.has(key)) to.put(key, from.get(key));
        return to;
    }

    private static JSONObject find(Map<Integer, JSONObject> map, String id) {
        return map.get(num(id));
    }

    private static int num(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static boolean empty(String text) {
        return text == null || text.isEmpty();
    }

    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("error", false);
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("error", true).put("message", message);
    }

    static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return hex(data);
    }

    static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) text.append(String.format("%02x", b));
        return text.toString();
    }

    private static final class User {
        final String phone;
        final Map<String, String> account = new HashMap<>();
        final List<Student> students = new ArrayList<>();
        final List<Sub> subs = new ArrayList<>();
        Student primary;
        boolean completed;

        User(String phone) {
            this.phone = phone;
            users.put(phone, this);
        }
    }

    private static final class Student {
        final int id;
        final User user;
        final Map<String, String> fields = new HashMap<>();
        final List<JSONObject> timeline = new ArrayList<>();
        /** Chapters whose quiz this student answered. */
        final Set<Integer> quizzes = new HashSet<>();
        Integer course;

        Student(int id, User user) {
            this.id = id;
            this.user = user;
            user.students.add(this);
            if (user.primary == null) user.primary = this;
            students.put(id, this);
            nextStudentId = Math.max(nextStudentId, id + 1);
        }
    }

    private static final class Sub {
        final JSONObject plan;
        final long end;

        Sub(JSONObject plan, long start) throws JSONException {
            this.plan = plan;
            this.end = start + plan.getInt("validity_days") * DAY;
        }
    }

    private static final class Order {
        final User user;
        final JSONObject plan;

        Order(User user, JSONObject plan) {
            this.user = user;
            this.plan = plan;
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static final class Unauthorized extends Exception {
    }
}
