/*
 * Stand-in for the account (sign-in) server the account SDK (cn.dradaria.errors.LogSettings)
 * talks to: handlers under /account/ on the shared StubServer. Replies are the envelope the SDK
 * parses, {"code", "message", "response"}, with an empty message on errors (the SDK has its own
 * texts per code). Apps, accounts, sent SMS codes and tokens live in memory: a test or run adds an
 * app (id and secret, for the request sign) and reads the codes "sent" with lastSms(mobile).
 * accessToken(uniqueCode) is the exchange the game server makes for a login's unique code, and
 * profile(accessToken) what it then reads of the account.
 */
package stub.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountServer {

    private static final class Account {
        String mobile;
        String password;
        final String openId = UUID.randomUUID().toString();
        String nickname = "";
        String gender = "";
        String birthday = "";
        String avatar = "";
    }

    private final Map<String, String> apps = new ConcurrentHashMap<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** "purpose:mobile" to the code last sent for it. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> inbox = new ConcurrentHashMap<>();
    private final Map<String, Account> uniqueCodes = new ConcurrentHashMap<>();
    private final Map<String, Account> tokens = new ConcurrentHashMap<>();
    private final Map<String, Account> verifyCodes = new ConcurrentHashMap<>();
    private final Random random = new Random();

    private AccountServer() {
    }

    /** Starts the shared server (which points the server setting at it) and routes /account/ here. */
    public static AccountServer start() throws IOException {
        AccountServer accounts = new AccountServer();
        StubServer.start().route("/account/", accounts::handle);
        return accounts;
    }

    public void addApp(String appId, String secret) {
        apps.put(appId, secret);
    }

    /** The last code sent to the mobile, or null. */
    public String lastSms(String mobile) {
        return inbox.get(mobile);
    }

    /** Trades a login's unique code (once) for an access token; null for an unknown code. */
    public String accessToken(String uniqueCode) {
        Account account = uniqueCodes.remove(uniqueCode);
        if (account == null) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return token;
    }

    /** The nickname and mobile of the account a token was traded for; null for an unknown token. */
    public Map<String, String> profile(String accessToken) {
        Account account = tokens.get(accessToken);
        return account == null ? null : Map.of("nickname", account.nickname, "mobile", account.mobile);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/account".length());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> p = type != null && type.startsWith("multipart/form-data")
                ? multipart(exchange, type) : StubServer.params(exchange);
        String secret = apps.get(arg(p, "app_id"));
        if (secret == null || !sign(p, secret).equals(arg(p, "sign"))) {
            reply(exchange, 1504, null);
            return;
        }
        Account account;
        switch (path) {
            case "/exists":
                reply(exchange, 0, Map.of("is_exist", accounts.containsKey(arg(p, "account")) ? 1 : 0));
                return;
            case "/sms/register":
                if (accounts.containsKey(arg(p, "mobile"))) {
                    reply(exchange, 2014, null);
                } else {
                    send(exchange, "register", arg(p, "mobile"));
                }
                return;
            case "/register":
                if (accounts.containsKey(arg(p, "mobile"))) {
                    reply(exchange, 2014, null);
                } else if (checkCode("register", arg(p, "mobile"), arg(p, "code"))) {
                    account = new Account();
                    account.mobile = arg(p, "mobile");
                    account.password = arg(p, "password");
                    accounts.put(account.mobile, account);
                    reply(exchange, 0, null);
                } else {
                    reply(exchange, 2024, null);
                }
                return;
            case "/sms/login":
                if (accounts.containsKey(arg(p, "mobile"))) {
                    send(exchange, "login", arg(p, "mobile"));
                } else {
                    reply(exchange, 2015, null);
                }
                return;
            case "/login":
                account = accounts.get(arg(p, "account"));
                boolean bySms = isEmpty(arg(p, "password"));
                if (account == null) {
                    reply(exchange, bySms ? 2015 : 2130, null);
                } else if (bySms ? !checkCode("login", account.mobile, arg(p, "sms_code"))
                        : !account.password.equals(arg(p, "password"))) {
                    reply(exchange, bySms ? 2024 : 2130, null);
                } else {
                    String unique = UUID.randomUUID().toString();
                    uniqueCodes.put(unique, account);
                    reply(exchange, 0, unique);
                }
                return;
            case "/password/forget":
                account = accounts.get(arg(p, "account"));
                reply(exchange, account == null ? 2016 : 0,
                        account == null ? null : Map.of("unique_code", UUID.randomUUID().toString()));
                return;
            case "/sms/security":
                account = tokens.containsKey(arg(p, "account")) ? tokens.get(arg(p, "account")) : accounts.get(arg(p, "account"));
                if (account == null) {
                    reply(exchange, 2016, null);
                } else {
                    send(exchange, "security", account.mobile);
                }
                return;
            case "/password/reset":
                account = accounts.get(arg(p, "account"));
                if (account == null) {
                    reply(exchange, 2016, null);
                } else if (checkCode("security", account.mobile, arg(p, "code"))) {
                    account.password = arg(p, "password");
                    reply(exchange, 0, null);
                } else {
                    reply(exchange, 2024, null);
                }
                return;
            default:
                break;
        }
        // the rest act on a signed-in account
        account = tokens.get(arg(p, "access_token"));
        if (account == null) {
            reply(exchange, 2102, null);
            return;
        }
        switch (path) {
            case "/password/change":
                if (!account.password.equals(arg(p, "old_password"))) {
                    reply(exchange, 2001, null);
                } else if (account.password.equals(arg(p, "new_password"))) {
                    reply(exchange, 2100, null);
                } else {
                    account.password = arg(p, "new_password");
                    reply(exchange, 0, null);
                }
                return;
            case "/profile":
                String value = arg(p, "value");
                switch (arg(p, "type")) {
                    case "1": account.nickname = value; break;
                    case "2": account.gender = value; break;
                    case "3": account.birthday = value; break;
                    default: reply(exchange, 1500, null); return;
                }
                reply(exchange, 0, null);
                return;
            case "/avatar":
                account.avatar = "/account/avatar/" + account.openId;
                reply(exchange, 0, Map.of("avatar", account.avatar));
                return;
            case "/security/check":
                if (checkCode("security", account.mobile, arg(p, "code"))) {
                    String verifyCode = UUID.randomUUID().toString();
                    verifyCodes.put(verifyCode, account);
                    reply(exchange, 0, Map.of("verify_code", verifyCode));
                } else {
                    reply(exchange, 2024, null);
                }
                return;
            case "/sms/mobile":
            case "/mobile":
                String mobile = arg(p, "mobile");
                if (verifyCodes.get(arg(p, "verify_code")) != account) {
                    reply(exchange, 2113, null);
                } else if (accounts.containsKey(mobile)) {
                    reply(exchange, 2014, null);
                } else if (path.equals("/sms/mobile")) {
                    send(exchange, "mobile", mobile);
                } else if (checkCode("mobile", mobile, arg(p, "code"))) {
                    verifyCodes.remove(arg(p, "verify_code"));
                    accounts.remove(account.mobile);
                    account.mobile = mobile;
                    accounts.put(mobile, account);
                    reply(exchange, 0, null);
                } else {
                    reply(exchange, 2024, null);
                }
                return;
            default:
                StubServer.reply(exchange, 404, "text/plain", "no such call".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void send(HttpExchange exchange, String purpose, String mobile) throws IOException {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(purpose + ":" + mobile, code);
        inbox.put(mobile, code);
        reply(exchange, 0, null);
    }

    /** A right code is used up. */
    private boolean checkCode(String purpose, String mobile, String code) {
        return code != null && codes.remove(purpose + ":" + mobile, code);
    }

    /** A parameter, "" when missing. */
    private static String arg(Map<String, String> params, String key) {
        return params.getOrDefault(key, "");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static void reply(HttpExchange exchange, int code, Object response) throws IOException {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("code", code);
        envelope.put("message", code == 0 ? "success" : "");
        if (response != null) {
            envelope.put("response", response);
        }
        StubServer.replyJson(exchange, new Gson().toJson(envelope));
    }

    /** MD5 hex of the sorted "k=v" pairs but sign, joined by "&", then the secret. */
    private static String sign(Map<String, String> params, String secret) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (!e.getKey().equals("sign")) {
                text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest((text + secret).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text parts of a multipart/form-data body (file parts are left out). */
    private static Map<String, String> multipart(HttpExchange exchange, String type) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        String body = new String(StubServer.readBody(exchange), StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (end < 0 || name < 0 || name > end || part.substring(0, end).contains("filename=")) {
                continue;
            }
            String key = part.substring(name + 6, part.indexOf('"', name + 6));
            String value = part.substring(end + 4, part.length() - 2);
            params.put(key, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return params;
    }
}
