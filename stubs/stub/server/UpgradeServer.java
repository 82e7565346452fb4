/*
 * Stand-in for the upgrade server (get_version.do, upgrade_report.do and its signed APK/patch
 * downloads) on the shared StubServer. A test or run adds versions (an APK file, optionally with a
 * BSDIFF40 patch made here against the installed APK); sizes and MD5s come from the files. Requests
 * must carry the SDK's request signature (DefaultRequestSigner); download URLs are signed here and
 * expire.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import io.sigpipe.jbsdiff.Diff;

import org.json.JSONException;
import org.json.JSONObject;

import cn.dradaria.redmagickyi.network.NetConfig;

public final class UpgradeServer {

    private static final String FILES = "/upgrade/files/";

    private static class Version {
        int code;
        String name;
        String packageName;
        File apk;
        String apkMd5;
        long apkSize;
        byte[] patch;
        String patchMd5;
        String patchBaseMd5;
    }

    private final StubServer server;
    private final Map<String, String> credentials = new HashMap<>();
    private final List<Version> versions = new ArrayList<>();
    private final List<Map<String, String>> reports = new ArrayList<>();
    private final byte[] urlKey = new byte[32];
    private volatile boolean busy;
    private volatile long urlLifetimeMillis = 10 * 60 * 1000;

    private UpgradeServer(StubServer server) {
        this.server = server;
        new SecureRandom().nextBytes(urlKey);
        credentials.put(NetConfig.getAppUpgradeID(), NetConfig.getAppUpgradeKey());
    }

    /** Starts the stub server and puts a fresh upgrade server (app credentials, no versions) on it. */
    public static UpgradeServer start() throws IOException {
        UpgradeServer upgrade = new UpgradeServer(StubServer.start());
        upgrade.server.route("/service/get_version.do", upgrade::getVersion);
        upgrade.server.route("/service/upgrade_report.do", upgrade::report);
        upgrade.server.route(FILES, upgrade::download);
        return upgrade;
    }

    /** Issues (or, with a null key, withdraws) the signing key of an auth id. */
    public synchronized void setCredentials(String authId, String authKey) {
        if (authKey == null) {
            credentials.remove(authId);
        } else {
            credentials.put(authId, authKey);
        }
    }

    /** While busy, version queries get HTTP 599. */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /** How long a download URL handed out from now on stays valid. */
    public void setUrlLifetimeMillis(long millis) {
        this.urlLifetimeMillis = millis;
    }

    /**
     * Offers a version. With patchBase (an older APK), clients whose installed APK has patchBase's
     * MD5 get a bsdiff patch from it instead of the whole file. The APK is read when served.
     */
    public synchronized void addVersion(int versionCode, String versionName, String packageName, File apk,
                                        File patchBase) throws IOException {
        Version v = new Version();
        v.code = versionCode;
        v.name = versionName;
        v.packageName = packageName;
        v.apk = apk;
        byte[] bytes = Files.readAllBytes(apk.toPath());
        v.apkMd5 = md5(bytes);
        v.apkSize = bytes.length;
        if (patchBase != null) {
            byte[] base = Files.readAllBytes(patchBase.toPath());
            ByteArrayOutputStream patch = new ByteArrayOutputStream();
            try {
                Diff.diff(base, bytes, patch);
            } catch (Exception e) {
                throw new IOException("cannot make patch", e);
            }
            v.patch = patch.toByteArray();
            v.patchMd5 = md5(v.patch);
            v.patchBaseMd5 = md5(base);
        }
        versions.add(v);
    }

    /** The reports received so far, each as its parameters. */
    public synchronized List<Map<String, String>> reports() {
        return new ArrayList<>(reports);
    }

    private void getVersion(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.params(exchange);
        if (!signed(exchange, params)) {
            return;
        }
        if (busy) {
            StubServer.reply(exchange, 599, "text/plain", new byte[0]);
            return;
        }
        int installed = Integer.parseInt(params.get("version_code"));
        String installedMd5 = params.get("check_sum");
        Version newest = null;
        synchronized (this) {
            for (Version v : versions) {
                if (v.code > installed && (newest == null || v.code > newest.code)) {
                    newest = v;
                }
            }
        }
        if (newest == null) {
            StubServer.replyJson(exchange, "{\"code\":2004,\"message\":\"no new version\"}");
            return;
        }
        boolean patch = newest.patch != null && newest.patchBaseMd5.equalsIgnoreCase(String.valueOf(installedMd5));
        String file = newest.apkMd5 + (patch ? ".patch" : ".apk");
        try {
            JSONObject data = new JSONObject()
                    .put("update", true)
                    .put("apk_url", signedUrl(file))
                    .put("version", newest.name)
                    .put("check_sum_new", newest.apkMd5)
                    .put("from_version_code", String.valueOf(installed))
                    .put("to_version_code", String.valueOf(newest.code))
                    .put("is_force", false)
                    .put("check_sum_patch", patch ? newest.patchMd5 : "")
                    .put("file_size", patch ? newest.patch.length : newest.apkSize)
                    .put("package_name", newest.packageName)
                    .put("silent_flag", 0);
            StubServer.replyJson(exchange, new JSONObject().put("code", 0).put("message", "ok").put("data", data).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void report(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.params(exchange);
        if (!signed(exchange, params)) {
            return;
        }
        synchronized (this) {
            reports.add(params);
        }
        StubServer.replyJson(exchange, "{\"code\":0,\"message\":\"ok\"}");
    }

    /** Serves a file named by a signed URL; a stale or forged URL gets {"code":2005}. */
    private void download(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(FILES.length());
        Map<String, String> query = StubServer.params(exchange);
        long expires = Long.parseLong(String.valueOf(query.getOrDefault("expires", "0")));
        if (expires < System.currentTimeMillis()
                || !hmac(urlKey, name + "?" + expires).equals(query.get("sign"))) {
            StubServer.replyJson(exchange, "{\"code\":2005,\"message\":\"url expired\"}");
            return;
        }
        byte[] body = null;
        synchronized (this) {
            for (Version v : versions) {
                if (name.equals(v.apkMd5 + ".apk")) {
                    body = Files.readAllBytes(v.apk.toPath());
                } else if (v.patch != null && name.equals(v.apkMd5 + ".patch")) {
                    body = v.patch;
                }
            }
        }
        if (body == null) {
            StubServer.reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            StubServer.reply(exchange, 206, "application/ausp", Arrays.copyOfRange(body, from, body.length));
        } else {
            StubServer.reply(exchange, 200, "application/ausp", body);
        }
    }

    private String signedUrl(String file) {
        long expires = System.currentTimeMillis() + urlLifetimeMillis;
        return server.baseUrl() + FILES + file + "?expires=" + expires + "&sign=" + hmac(urlKey, file + "?" + expires);
    }

    /**
     * Checks the request signature: "sign" must be the HMAC-SHA256 (key issued to auth_token_id) of
     * the other parameters sorted by name as k=v joined with "&". A bad one gets HTTP 600.
     */
    private boolean signed(HttpExchange exchange, Map<String, String> params) throws IOException {
        String key;
        synchronized (this) {
            key = credentials.get(params.get("auth_token_id"));
        }
        TreeMap<String, String> sorted = new TreeMap<>(params);
        String sign = sorted.remove("sign");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            text.append(text.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
        }
        if (key != null && sign != null && sign.equals(hmac(key.getBytes(StandardCharsets.UTF_8), text.toString()))) {
            return true;
        }
        StubServer.reply(exchange, 600, "application/json;charset=UTF-8",
                "{\"code\":4001,\"message\":\"bad signature\"}".getBytes(StandardCharsets.UTF_8));
        return false;
    }

    private static String hmac(byte[] key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
