/*
 * Stand-in for the app's own server (the one behind NetConfig.getUrlDomain()): notices, mails,
 * resource bundles, server time, the game login and friendliness. It registers its paths on the
 * shared StubServer, checks the sign each request carries, and keeps users, sessions,
 * friendliness totals, notices, mails (with each user's read/deleted state), bundles and the
 * files they point to in memory. A test or run puts the users, notices, mails, bundles and files
 * in; every answer is worked out from that state.
 */
package stub.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import cn.dradaria.redmagickyi.network.NetConfig;

public final class AppServer {

    public static final int OK = 0;
    public static final int BAD_SIGN = 1001;
    public static final int BAD_PARAM = 1002;
    public static final int TOKEN_INVALID = 4003;
    public static final int LOGIN_EXPIRED = 4102;
    public static final int DAY_LIMIT = 7001;
    public static final int PART_LIMIT = 7002;
    public static final int FIRST_EXISTS = 7004;

    /** Reports counted per user and day, in all and per body part (the limits the app applies offline). */
    public static final int TIMES_PER_DAY = 15;
    public static final int TIMES_PER_PART = 4;
    /** Totals above LEVELS[i] reach level i + 1 (the app's PreferenceHelper.LEVEL_THRESHOLDS). */
    private static final int[] LEVELS = {0, 5, 20, 35, 75, 125, 230, 370, 575, 905};

    private static AppServer instance;

    private final StubServer server;
    private final Gson gson = new Gson();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, User> sessions = new ConcurrentHashMap<>();
    private final Map<String, Integer> actionValues = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> notices = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> mails = new CopyOnWriteArrayList<>();
    private final List<Map<String, Object>> bundles = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final AtomicInteger nextSession = new AtomicInteger(1);
    private final Map<String, String> lastRange = new ConcurrentHashMap<>();
    private final Map<String, Integer> refusals = new ConcurrentHashMap<>();
    /** Bytes a file reply sends per second; 0 sends at once (lets a test pause a download midway). */
    private volatile int bytesPerSecond;
    /** How long each API reply waits before it is worked out (lets a test cancel requests in flight). */
    private volatile long replyDelayMillis;
    private volatile AccountServer accounts;

    /** A user of the game server, known by its system-account token, access token or login code. */
    public static final class User {
        final String id;
        final String systemToken;
        final String ivSeed;
        final String accessToken;
        final String loginCode;
        String nickname;
        String mobile;
        volatile boolean expired;
        volatile Integer total;
        String day = "";
        int dayTimes;
        final Map<String, Integer> partTimes = new HashMap<>();
        final Map<Integer, Integer> mailStatus = new ConcurrentHashMap<>();

        User(String id, String systemToken, String ivSeed, String accessToken, String loginCode) {
            this.id = id;
            this.systemToken = systemToken;
            this.ivSeed = ivSeed;
            this.accessToken = accessToken;
            this.loginCode = loginCode;
            this.nickname = id;
        }
    }

    private AppServer(StubServer server) {
        this.server = server;
        route("/user/login_by_token", this::loginByToken);
        route("/user/login_by_access_token", this::loginByAccessToken);
        route("/user/login_by_code", this::loginByCode);
        route("/user/query_friendliness", this::queryFriendliness);
        route("/user/friendliness_first_sync", this::firstSync);
        route("/user/report_friendliness", this::report);
        route("/system/get_time", (ex, p) -> reply(ex, OK, map("server_time", System.currentTimeMillis())));
        route("/notice/list_all", this::noticeList);
        route("/redmagicbot/list_all", (ex, p) -> reply(ex, OK, new ArrayList<>(bundles)));
        route("/email/list_all", this::mailList);
        route("/email/get_detail", this::mailDetail);
        route("/email/batch_report_user_operate", this::mailStatus);
        server.route("/files/", this::file);
    }

    /** Starts the shared server (which points the app at it) and this app server's routes on it. */
    public static synchronized AppServer start() throws IOException {
        StubServer server = StubServer.start();
        if (instance == null) {
            instance = new AppServer(server);
        }
        return instance;
    }

    /** The account server whose sign-ins' codes this server accepts at /user/login_by_code; null for none. */
    public void setAccountServer(AccountServer accounts) {
        this.accounts = accounts;
    }

    /** Forgets every user, session, notice, mail, bundle, file and count. */
    public synchronized void reset() {
        users.clear();
        sessions.clear();
        actionValues.clear();
        notices.clear();
        mails.clear();
        bundles.clear();
        files.clear();
        hits.clear();
        lastRange.clear();
        refusals.clear();
        bytesPerSecond = 0;
        replyDelayMillis = 0;
        accounts = null;
    }

    // ---- what a test or run puts in ----

    /** A user; any of the three ways in may be null. */
    public User addUser(String id, String systemToken, String ivSeed, String accessToken, String loginCode) {
        User user = new User(id, systemToken, ivSeed, accessToken, loginCode);
        users.put(id, user);
        return user;
    }

    /** Ends the user's sessions: later calls with their token_id get 4003. */
    public void expireSessions(String userId) {
        sessions.values().removeIf(u -> u.id.equals(userId));
    }

    /** The user's system-account token no longer logs in (4102). */
    public void expireSystemToken(String userId) {
        users.get(userId).expired = true;
    }

    /** How much one report of this action (e.g. "3_12") adds; unknown actions add 1. */
    public void setActionValue(String action, int value) {
        actionValues.put(action, value);
    }

    /** The URL of a path on this server. */
    public String url(String path) {
        return server.baseUrl() + path;
    }

    /** Stores a file under /files/NAME and returns its URL. */
    public String putFile(String name, byte[] data) {
        files.put("/files/" + name, data);
        return server.baseUrl() + "/files/" + name;
    }

    public void setBytesPerSecond(int bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    /** The next request to the path is answered with this code (as when the server is busy). */
    public void refuseNext(String path, int code) {
        refusals.put(path, code);
    }

    public void setReplyDelayMillis(long millis) {
        this.replyDelayMillis = millis;
    }

    /** content_type 1 (thumbnail) or 2 (thumbnail and image); times in epoch ms. */
    public void addNotice(int id, int contentType, String title, String content, String thumbnailUrl,
                          String imageUrl, long begin, long end) {
        Map<String, Object> notice = new LinkedHashMap<>();
        notice.put("id", id);
        notice.put("title", title);
        notice.put("author", "RedMagic");
        notice.put("thumbnail_url", thumbnailUrl);
        notice.put("content_type", contentType);
        notice.put("content", content);
        notice.put("publish_time", begin);
        notice.put("begin_time", begin);
        notice.put("end_time", end);
        notice.put("image_url", imageUrl);
        notices.add(notice);
    }

    public void addMail(int id, String title, String author, String content, long publishTime,
                        String attachmentUrl, String attachmentMd5, long attachmentSize) {
        Map<String, Object> mail = new LinkedHashMap<>();
        mail.put("id", id);
        mail.put("title", title);
        mail.put("author", author);
        mail.put("content", content);
        mail.put("publish_time", publishTime);
        mail.put("attachment_file_md5", attachmentMd5);
        mail.put("attachment_url", attachmentUrl);
        mail.put("attachment_file_size", attachmentSize);
        mails.add(mail);
    }

    /** A resource bundle of the list /redmagicbot/list_all answers with, newest first. */
    public void addBundle(int id, String versionName, int versionCode, String fileUrl, String md5,
                          long size, String description) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", id);
        item.put("version_code", versionCode);
        item.put("version_name", versionName);
        item.put("file_url", fileUrl);
        item.put("file_md5", md5);
        item.put("file_size", size);
        item.put("update_description", description);
        item.put("min_app_version", "0");
        item.put("max_app_version", "99999");
        Map<String, Object> bot = new LinkedHashMap<>();
        bot.put("id", id);
        bot.put("bot_name", "redmagicbot");
        bot.put("red_magic_bot_item", item);
        bundles.add(0, bot);
    }

    // ---- what a test reads back ----

    public Integer friendliness(String userId) {
        return users.get(userId).total;
    }

    /** 0 unread, 1 read, -1 deleted. */
    public int mailStatus(String userId, int mailId) {
        return users.get(userId).mailStatus.getOrDefault(mailId, 0);
    }

    /** How many requests a path (or a file's path) has had. */
    public int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    /** The Range header of a file's latest request ("" without one). */
    public String lastRange(String name) {
        return lastRange.get("/files/" + name);
    }

    public static int levelOf(int total) {
        int level = 1;
        for (int i = 1; i < LEVELS.length; i++) {
            if (total > LEVELS[i]) {
                level = i + 1;
            }
        }
        return level;
    }

    // ---- handlers ----

    private interface Handler {
        void handle(HttpExchange exchange, Map<String, String> params) throws Exception;
    }

    private void route(String path, Handler handler) {
        server.route(path, exchange -> {
            hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            Map<String, String> params = StubServer.params(exchange);
            try {
                Thread.sleep(replyDelayMillis);
            } catch (InterruptedException e) {
                return;
            }
            if (!signed(params)) {
                reply(exchange, BAD_SIGN, null);
                return;
            }
            Integer refusal = refusals.remove(path);
            if (refusal != null) {
                reply(exchange, refusal, null);
                return;
            }
            try {
                handler.handle(exchange, params);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                reply(exchange, BAD_PARAM, null);
            }
        });
    }

    /** sign = md5 hex of the sorted "k=v" pairs (all but sign, joined with nothing) + the server token. */
    private static boolean signed(Map<String, String> params) {
        String sign = params.get("sign");
        if (sign == null || !params.containsKey("time")) {
            return false;
        }
        String[] keys = params.keySet().toArray(new String[0]);
        Arrays.sort(keys);
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            if (!key.equals("sign")) {
                text.append(key).append('=').append(params.get(key));
            }
        }
        return sign.equals(md5(text.append(NetConfig.getServerToken()).toString()));
    }

    private void loginByToken(HttpExchange ex, Map<String, String> p) throws Exception {
        User user = null;
        for (User u : users.values()) {
            if (p.get("token").equals(u.systemToken)) {
                user = u;
            }
        }
        if (user == null || user.expired) {
            reply(ex, LOGIN_EXPIRED, null);
            return;
        }
        // inputs: AES/CBC/PKCS5 of "token_id=<token>&time=<s>", key and iv the token and the iv
        // seed cut or zero-padded to 16 characters
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(pad16(user.systemToken).getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(pad16(user.ivSeed).getBytes(StandardCharsets.UTF_8)));
        String plain = new String(cipher.doFinal(Base64.getMimeDecoder().decode(p.get("inputs"))), StandardCharsets.UTF_8);
        if (!plain.startsWith("token_id=" + user.systemToken + "&time=")) {
            reply(ex, BAD_PARAM, null);
            return;
        }
        reply(ex, OK, map("token_id", newSession(user)));
    }

    private static String pad16(String s) {
        StringBuilder b = new StringBuilder(s);
        while (b.length() < 16) {
            b.append('0');
        }
        return b.substring(0, 16);
    }

    private void loginByAccessToken(HttpExchange ex, Map<String, String> p) throws IOException {
        for (User u : users.values()) {
            if (p.get("Access_token").equals(u.accessToken)) {
                reply(ex, OK, map("token_id", newSession(u)));
                return;
            }
        }
        reply(ex, LOGIN_EXPIRED, null);
    }

    private void loginByCode(HttpExchange ex, Map<String, String> p) throws IOException {
        // a code from a sign-in on the account server is traded there (once) for the user's access token
        String accessToken = accounts == null ? null : accounts.accessToken(p.get("code"));
        if (accessToken != null) {
            User user = addUser("account-" + accessToken, null, null, accessToken, p.get("code"));
            Map<String, String> profile = accounts.profile(accessToken);
            user.nickname = profile.get("nickname");
            user.mobile = profile.get("mobile");
        }
        for (User u : users.values()) {
            if (p.get("code").equals(u.loginCode)) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("open_id", u.id);
                data.put("nickname", u.nickname);
                data.put("mobile", u.mobile);
                data.put("token_id", newSession(u));
                data.put("access_token", u.accessToken);
                reply(ex, OK, data);
                return;
            }
        }
        reply(ex, LOGIN_EXPIRED, null);
    }

    private String newSession(User user) {
        String token = "session-" + user.id + "-" + nextSession.getAndIncrement();
        sessions.put(token, user);
        return token;
    }

    private User session(HttpExchange ex, Map<String, String> p) throws IOException {
        User user = sessions.get(String.valueOf(p.get("token_id")));
        if (user == null) {
            reply(ex, TOKEN_INVALID, null);
        }
        return user;
    }

    private void queryFriendliness(HttpExchange ex, Map<String, String> p) throws IOException {
        User user = session(ex, p);
        if (user != null) {
            int total = user.total == null ? 0 : user.total;
            reply(ex, OK, map("friendliness_value", total, "level", levelOf(total)));
        }
    }

    private void firstSync(HttpExchange ex, Map<String, String> p) throws IOException {
        User user = session(ex, p);
        if (user == null) {
            return;
        }
        synchronized (user) {
            if (user.total != null) {
                reply(ex, FIRST_EXISTS, null);
                return;
            }
            user.total = Math.max(0, Integer.parseInt(p.get("friendliness_value")));
        }
        reply(ex, OK, null);
    }

    private void report(HttpExchange ex, Map<String, String> p) throws IOException {
        User user = session(ex, p);
        if (user == null) {
            return;
        }
        String part = p.get("part_num");
        String action = p.get("action_num");
        int code;
        int total;
        synchronized (user) {
            String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
            if (!today.equals(user.day)) {
                user.day = today;
                user.dayTimes = 0;
                user.partTimes.clear();
            }
            total = user.total == null ? 0 : user.total;
            if (user.dayTimes >= TIMES_PER_DAY) {
                code = DAY_LIMIT;
            } else if (user.partTimes.getOrDefault(part, 0) >= TIMES_PER_PART) {
                code = PART_LIMIT;
            } else {
                code = OK;
                user.dayTimes++;
                user.partTimes.merge(part, 1, Integer::sum);
                total = Math.max(0, total + actionValues.getOrDefault(action, 1));
                user.total = total;
            }
        }
        reply(ex, code, code == OK ? map("friendliness_sum", total, "level", levelOf(total)) : null);
    }

    private void noticeList(HttpExchange ex, Map<String, String> p) throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> notice : notices) {
            if (String.valueOf(notice.get("content_type")).equals(p.get("content_type"))) {
                list.add(notice);
            }
        }
        replyList(ex, list, Integer.parseInt(p.get("page_no")), Integer.parseInt(p.get("page_size")));
    }

    private void mailList(HttpExchange ex, Map<String, String> p) throws IOException {
        User user = session(ex, p);
        if (user == null) {
            return;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> mail : mails) {
            Map<String, Object> item = new LinkedHashMap<>(mail);
            item.put("user_email_status", user.mailStatus.getOrDefault((Integer) mail.get("id"), 0));
            list.add(item);
        }
        replyList(ex, list, Integer.parseInt(p.get("page_no")), Integer.parseInt(p.get("page_size")));
    }

    private void mailDetail(HttpExchange ex, Map<String, String> p) throws IOException {
        User user = session(ex, p);
        if (user == null) {
            return;
        }
        int id = Integer.parseInt(p.get("email_id"));
        for (Map<String, Object> mail : mails) {
            if (mail.get("id").equals(id) && user.mailStatus.getOrDefault(id, 0) != -1) {
                reply(ex, OK, mail);
                return;
            }
        }
        reply(ex, BAD_PARAM, null);
    }

    private void mailStatus(HttpExchange ex, Map<String, String> p) throws IOException {
        User user = session(ex, p);
        if (user == null) {
            return;
        }
        int status = Integer.parseInt(p.get("status"));
        if (status != 1 && status != -1) {
            reply(ex, BAD_PARAM, null);
            return;
        }
        for (String id : p.get("email_id_list").split(",")) {
            user.mailStatus.put(Integer.parseInt(id.trim()), status);
        }
        reply(ex, OK, null);
    }

    /** Plain GET, honouring "Range: bytes=N-" with 206, and 416 when N is at or past the end. */
    private void file(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
        byte[] data = files.get(path);
        if (data == null) {
            StubServer.reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        int start = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        lastRange.put(path, range == null ? "" : range);
        if (range != null && range.startsWith("bytes=")) {
            // Only the number before the first '-' is read, so a bounded request such as
            // bytes=100-199 on a 500-byte file still gets bytes 100 to 499, with Content-Range
            // bytes 100-499/500. An HTTP server keeping to the range rules would send just the 100
            // bytes asked for. A list of several ranges is not split either; it is served from its
            // first start to the end.
            start = Integer.parseInt(range.substring(6, range.indexOf('-')));
            if (start >= data.length) {
                StubServer.reply(ex, 416, "text/plain", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(range == null ? 200 : 206, data.length - start);
        try (java.io.OutputStream out = ex.getResponseBody()) {
            int step = bytesPerSecond > 0 ? Math.max(1, bytesPerSecond / 10) : data.length;
            for (int at = start; at < data.length; at += step) {
                out.write(data, at, Math.min(step, data.length - at));
                out.flush();
                if (bytesPerSecond > 0) {
                    Thread.sleep(100);
                }
            }
        } catch (InterruptedException | IOException stopped) {
            // the client went away (paused or cancelled)
        }
    }

    // ---- replies ----

    private void reply(HttpExchange ex, int code, Object data) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("message", code == OK ? "ok" : "error " + code);
        body.put("data", data);
        StubServer.replyJson(ex, gson.toJson(body));
    }

    private void replyList(HttpExchange ex, List<Map<String, Object>> list, int pageNo, int pageSize) throws IOException {
        int from = Math.min(list.size(), (pageNo - 1) * pageSize);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", OK);
        body.put("message", "ok");
        body.put("data", list.subList(from, Math.min(list.size(), from + pageSize)));
        body.put("total", list.size());
        StubServer.replyJson(ex, gson.toJson(body));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
