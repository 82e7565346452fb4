/*
 * Tests the account SDK client in several areas. It binds the account service and receives its
 * account through parcels, and picks the screen init opens from the installed packages. It decides
 * login from system accounts and an installed app. It also runs the ApiClient facade against a
 * local account server, including offline, unreachable-server and reply-parsing cases. setUp nulls
 * the SDK's cached instances, so each test's getClient builds on that test's Application. Server
 * calls go through call, which idles the main looper until the callback fires and requires that
 * callback on the main thread.
 */
package cn.dradaria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import cn.dradaria.accounts.nbaccountservice.NBAccountService;
import cn.dradaria.accountsdk.aidl.AccountInfo2;
import cn.dradaria.accountsdk.aidl.IAccountService;
import cn.dradaria.accountsdk.aidl.IGetAccountInfoListener;
import cn.dradaria.buildmode.BuildMode;
import cn.dradaria.log.DebugMode;
import cn.dradaria.log.Logger;
import cn.dradaria.redmagickyi.user.sdk.AccountSdk;
import cn.dradaria.sdk.api.ApiClient;
import cn.dradaria.sdk.net.Callback;
import cn.dradaria.sdk.net.response.BaseResponse;
import cn.dradaria.sdk.net.response.JsonObjectResponse;
import cn.dradaria.sdk.net.response.StringResponse;
import cn.dradaria.redmagickyi.network.NetConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import stub.server.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class AccountSdkTest {
    /**
     * The component that the bind request must name, and the one the bind result is registered
     * for.
     */
    private static final ComponentName SERVICE = new ComponentName("cn.dradaria.accounts",
            "cn.dradaria.accounts.nbaccountservice.NBAccountService");

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the SDK's singletons keep the first context; each test gets its own
        clearStatic(ApiClient.class, "instance");
        clearStatic(cn.dradaria.account.sdk.AccountSdk.class, "instance");
        // client is nulled as well, so client() does not reuse one built in an earlier test.
        AccountSdk.client = null;
    }

    /**
     * Nulls a static field by reflection. A missing field name throws NoSuchFieldException and
     * fails setUp.
     */
    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Adds a package to the package manager shadow with only its name filled in.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private ApiClient client() {
        return AccountSdk.getClient(app);
    }

    /**
     * Counts down once on either reply, so await and getCount tell whether any reply came. On
     * success info is set and code stays 0; on error info stays null.
     */
    static class Listener extends IGetAccountInfoListener.Stub {
        final CountDownLatch done = new CountDownLatch(1);
        AccountInfo2 info;
        int code;
        String message;

        @Override
        public void onAccountInfo(AccountInfo2 info) {
            this.info = info;
            done.countDown();
        }

        @Override
        public void onError(int code, String message) {
            this.code = code;
            this.message = message;
            done.countDown();
        }
    }

    @Test
    public void registerBindsTheAccountServiceAndDeliversItsAccount() throws Exception {
        install("cn.dradaria.usercenter");
        NBAccountService.setAccount(new AccountInfo2("13800000001", "Kyi", "token", "seed"));
        // The service runs in this process, and its onBind binder is the IAccountService stub.
        final Binder service = (Binder) Robolectric.setupService(NBAccountService.class).onBind(new Intent());
        // handed over as from another process: no local interface, so calls go through parcels
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Forwarding straight to the stub's onTransact bypasses its local interface. This
                // plain Binder has none attached, so the client must marshal every call into
                // parcels.
                return ((IAccountService.Stub) service).onTransact(code, data, reply, flags);
            }
        };
        // bindService for SERVICE now connects with remote.
        shadowOf(app).setComponentNameAndServiceForBindService(SERVICE, remote);

        Listener listener = new Listener();
        client().register(listener);
        // Idling delivers the connection. The latch is still awaited for up to five seconds for
        // the reply.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(listener.done.await(5, TimeUnit.SECONDS));
        assertEquals("13800000001", listener.info.getUserName());
        assertEquals("Kyi", listener.info.getNickName());
        // The bind intent is recorded as a started service, carrying the component and the service
        // action.
        Intent bound = shadowOf(app).getNextStartedService();
        assertEquals(SERVICE, bound.getComponent());
        assertEquals("android.intent.action.NBAccountService", bound.getAction());
    }

    @Test
    public void registerReportsAnErrorWhenTheServiceCannotBeBound() throws Exception {
        install("cn.dradaria.usercenter");
        // Any bind to SERVICE now fails.
        shadowOf(app).declareComponentUnbindable(SERVICE);

        Listener listener = new Listener();
        client().register(listener);

        // There is no looper idle here. The error is reported inside register itself, so the latch
        // is already at zero, with code -8 and its message.
        assertEquals(0, listener.done.getCount());
        assertEquals(-8, listener.code);
        assertEquals("remote service is die", listener.message);
    }

    @Test
    public void registerWithoutUserCentreReportsNotSupported() throws Exception {
        // With no usercenter package installed, register fails at once with -9 and never binds, so
        // no service intent is recorded.
        Listener listener = new Listener();
        client().register(listener);

        assertEquals(-9, listener.code);
        assertEquals("api is not surport", listener.message);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void initOpensTheFirstInstalledAccountCentre() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With both centres installed, the usercenter action wins and carries this app's package
        // name. After usercenter is deleted, init starts the cloud action aimed at the cloud
        // package.
        install("cn.dradaria.cloud");
        install("cn.dradaria.usercenter");
        client().init(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("nubia.usercenter.action.main", started.getAction());
        assertEquals(app.getPackageName(), started.getStringExtra("package"));

        shadowOf(app.getPackageManager()).deletePackage("cn.dradaria.usercenter");
        client().init(activity);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals("nubia.cloud.action.UserCenter", started.getAction());
        assertEquals("cn.dradaria.cloud", started.getPackage());
    }

    @Test
    public void initFallsBackToTheAccountDetailsScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With neither centre installed, init falls back to the account-details component.
        client().init(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("cn.dradaria.account.SETTING_ENTER_ACCOUNT_DETAILS_ACTION", started.getAction());
        assertEquals(new ComponentName("cn.dradaria.accounts", "cn.dradaria.accounts.details.AccountDetailActivity"),
                started.getComponent());

        // no such activity: logged, not thrown
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes startActivity throw when no activity resolves the intent.
        // init catches that, so nothing is recorded as started.
        client().init(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loggedInNeedsTheVendorAppAndItsSystemAccount() {
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(app);
        // An account of another type does not count on its own. hasSystemAccount needs the second
        // type, and isLogin also needs the cn.dradaria.accounts package installed.
        shadowOf(accounts).addAccount(new android.accounts.Account("13800000001", "com.google"));
        assertFalse(client().hasSystemAccount());

        shadowOf(accounts).addAccount(new android.accounts.Account("13800000001", "com.ztemt"));
        assertTrue(client().hasSystemAccount());
        assertFalse(client().isLogin());

        install("cn.dradaria.accounts");
        assertTrue(client().isLogin());
    }

    /** Runs a facade call and waits for its callback, which must come on the main looper. */
    private <T> T call(Consumer<Callback<T>> request) throws InterruptedException {
        // One-element arrays carry the result and the thread check out of the lambda.
        final Object[] result = new Object[1];
        final boolean[] onMain = new boolean[1];
        final CountDownLatch done = new CountDownLatch(1);
        request.accept(data -> {
            result[0] = data;
            // True only if the callback ran on the main looper's thread, which the assertion below
            // requires.
            onMain[0] = Looper.myLooper() == Looper.getMainLooper();
            done.countDown();
        });
        // Up to 1000 rounds of idling the main looper then waiting 10 ms, about ten seconds of
        // waiting in all, so a reply posted back to the main looper gets run. The loop ends as
        // soon as the latch reaches zero.
        for (int i = 0; i < 1000 && done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            done.await(10, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, done.getCount());
        assertTrue(onMain[0]);
        // The cast is unchecked, so a result of another type fails only where the caller uses it
        // as T.
        @SuppressWarnings("unchecked") T t = (T) result[0];
        return t;
    }

    private AccountServer startServer() throws Exception {
        AccountServer server = AccountServer.start();
        // The app id and key that NetConfig gives the client are registered with the server before
        // any request.
        server.addApp(NetConfig.getAppId(), NetConfig.getAppKey());
        return server;
    }

    @Test
    public void registerVerifyLoginAndChangePasswordThroughTheServer() throws Exception {
        AccountServer server = startServer();
        ApiClient client = client();
        String mobile = "13900000001";

        // A fresh number is not yet taken: is_exist is 0 here and becomes 1 once the number is
        // registered.
        JsonObjectResponse r = call(cb -> client.checkUserNameExists(mobile, cb));
        assertEquals(0, r.getCode());
        assertEquals(0, r.getObject("is_exist"));
        assertEquals(0, this.<JsonObjectResponse>call(cb -> client.sendEmsCode(mobile, cb)).getCode());
        String code = server.lastSms(mobile);
        // The wrong code is 111111 when the SMS code is 000000 and 000000 otherwise, so it never
        // matches and gets 2024. The real code then registers the number.
        assertEquals(2024, this.<JsonObjectResponse>call(cb -> client.verifyRegisterCode(mobile, "pw1", "000000".equals(code) ? "111111" : "000000", cb)).getCode());
        assertEquals(0, this.<JsonObjectResponse>call(cb -> client.verifyRegisterCode(mobile, "pw1", code, cb)).getCode());
        assertEquals(1, this.<JsonObjectResponse>call(cb -> client.checkUserNameExists(mobile, cb)).getObject("is_exist"));

        // fetchDetail with the password and empty code fields logs in. The server maps the
        // returned response text back to the access token it issued.
        StringResponse login = call(cb -> client.fetchDetail(mobile, "pw1", "", "", cb));
        assertEquals(0, login.getCode());
        String token = server.accessToken(login.getResponse());
        assertNotNull(token);

        assertEquals(0, this.<JsonObjectResponse>call(cb -> client.changePassword(token, "pw1", "pw2", cb)).getCode());
        // After the change, the old password gets 2130 with the server's message and the new one
        // logs in. A token the server never issued gets 2102.
        StringResponse old = call(cb -> client.fetchDetail(mobile, "pw1", "", "", cb));
        assertEquals(2130, old.getCode());
        assertEquals("用户名或密码错误", old.getMessage());
        assertEquals(0, this.<StringResponse>call(cb -> client.fetchDetail(mobile, "pw2", "", "", cb)).getCode());
        assertEquals(2102, this.<JsonObjectResponse>call(cb -> client.changePassword("stale", "pw2", "pw3", cb)).getCode());
    }

    @Test
    public void resetPasswordProfileAndMobileChangeThroughTheServer() throws Exception {
        AccountServer server = startServer();
        ApiClient client = client();
        String mobile = "13900000002";
        String newMobile = "13900000003";
        this.<JsonObjectResponse>call(cb -> client.sendEmsCode(mobile, cb));
        // Registers the number with the code read back from the server.
        this.<JsonObjectResponse>call(cb -> client.verifyRegisterCode(mobile, "pw1", server.lastSms(mobile), cb));

        // forgotten password: unique code, then the SMS, resent once
        JsonObjectResponse forget = call(cb -> client.fetchUrl(mobile, cb));
        assertNotNull(forget.getObject("unique_code"));
        // The reset SMS is cancelled and sent again, and resetPassword uses the latest code.
        assertEquals(0, this.<JsonObjectResponse>call(cb -> client.cancel(mobile, cb)).getCode());
        assertEquals(0, this.<JsonObjectResponse>call(cb -> client.sendVerifyCode(mobile, cb)).getCode());
        assertEquals(0, this.<JsonObjectResponse>call(cb -> client.resetPassword(mobile, "pw2", server.lastSms(mobile), cb)).getCode());

        // SMS login with the code purge sends
        assertEquals(0, this.<JsonObjectResponse>call(cb -> client.purge(mobile, cb)).getCode());
        // An empty password with the code that purge sent logs in by SMS.
        StringResponse login = call(cb -> client.fetchDetail(mobile, "", server.lastSms(mobile), "", cb));
        String token = server.accessToken(login.getResponse());

        assertEquals(0, this.<JsonObjectResponse>call(cb -> client.fetchPage(token, "Kyi", 1, cb)).getCode());
        File avatar = File.createTempFile("avatar", ".jpg");
        Files.write(avatar.toPath(), new byte[]{1, 2, 3});
        // With the session token, fetchPage and the upload of a three-byte temporary file both
        // return 0.
        assertEquals(0, this.<JsonObjectResponse>call(cb -> client.upload(token, avatar, cb)).getCode());

        // change mobile: security code by token, its verify_code, then the new mobile's code
        this.<JsonObjectResponse>call(cb -> client.sendVerifyCode(token, cb));
        JsonObjectResponse check = call(cb -> client.checkVerifyCode(token, server.lastSms(mobile), cb));
        String verifyCode = (String) check.getObject("verify_code");
        // A verify code other than the one checkVerifyCode returned is refused with 2113. The real
        // one sends a code to the new number, and that code completes the change.
        assertEquals(2113, this.<JsonObjectResponse>call(cb -> client.sendModifyMobileCode(token, newMobile, "wrong", cb)).getCode());
        assertEquals(0, this.<JsonObjectResponse>call(cb -> client.sendModifyMobileCode(token, newMobile, verifyCode, cb)).getCode());
        assertEquals(0, this.<JsonObjectResponse>call(cb -> client.modifyMobile(token, newMobile, verifyCode, server.lastSms(newMobile), cb)).getCode());
        // The account then logs in under the new number with pw2, and purge for the old number
        // returns 2015.
        assertEquals(0, this.<StringResponse>call(cb -> client.fetchDetail(newMobile, "pw2", "", "", cb)).getCode());
        assertEquals(2015, this.<JsonObjectResponse>call(cb -> client.purge(mobile, cb)).getCode());
    }

    @Test
    public void offlineRequestsGetTheSharedNetworkErrorAtOnce() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        final Object[] results = new Object[2];
        // With no active network both calls answer inside the call itself, before any looper idle.
        // They get the very same response object, with code -1.
        client().changePassword("t", "a", "b", data -> results[0] = data);
        client().purge("13900000001", data -> results[1] = data);

        JsonObjectResponse first = (JsonObjectResponse) results[0];
        assertEquals(-1, first.getCode());
        assertEquals("网络不可用", first.getMessage());
        assertSame(first, results[1]);
    }

    @Test
    public void unreachableServerGivesNetworkError() throws Exception {
        String saved = System.getProperty(NetConfig.SERVER_PROPERTY);
        // Binding port 0 picks a free port and closing the socket frees it again, so nothing
        // listens there. The server property points at that port and is restored in finally.
        java.net.ServerSocket socket = new java.net.ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        System.setProperty(NetConfig.SERVER_PROPERTY, "http://127.0.0.1:" + port);
        try {
            JsonObjectResponse r = call(cb -> client().sendEmsCode("13900000009", cb));
            // A refused connection gives -1, the same code as offline.
            assertEquals(-1, r.getCode());
        } finally {
            if (saved == null) {
                System.clearProperty(NetConfig.SERVER_PROPERTY);
            } else {
                System.setProperty(NetConfig.SERVER_PROPERTY, saved);
            }
        }
    }

    @Test
    public void repliesParseToCodesAndTheirMessages() {
        // Empty text gives -1 and non-JSON gives -2. A reply without a code gives null from both
        // parsers. For 2102, an empty server message falls back to the client's own text, while a
        // non-empty one is kept. 2002 with no message gets another client text, and a string
        // response leaves getObject null.
        assertEquals(-1, JsonObjectResponse.parseJsonResponse("").getCode());
        BaseResponse bad = JsonObjectResponse.parseJsonResponse("<html>busy</html>");
        assertEquals(-2, bad.getCode());
        assertEquals("数据格式不正确", bad.getMessage());
        assertNull(JsonObjectResponse.parseJsonResponse("{\"message\":\"ok\",\"response\":{}}"));
        assertNull(StringResponse.parseStringResponse("{\"response\":\"abc\"}"));
        assertEquals("会话信息已经过期", JsonObjectResponse.parseJsonResponse("{\"code\":2102,\"message\":\"\"}").getMessage());
        assertEquals("server text", JsonObjectResponse.parseJsonResponse("{\"code\":2102,\"message\":\"server text\"}").getMessage());
        assertEquals("未知错误", JsonObjectResponse.parseJsonResponse("{\"code\":2002}").getMessage());
        JsonObjectResponse noObject = JsonObjectResponse.parseJsonResponse("{\"code\":0,\"response\":\"text\"}");
        assertNull(noObject.getObject("is_exist"));
        assertEquals("abc", StringResponse.parseStringResponse("{\"code\":0,\"response\":\"abc\"}").getResponse());
    }

    @Test
    public void debugModeSetsLogLevelAndBuildMode() throws Exception {
        // BuildMode.mode is private, so it is read by reflection after each setMode.
        Field mode = BuildMode.class.getDeclaredField("mode");
        mode.setAccessible(true);

        // DEV maps to DEBUG and TEST to TEST, both with logging on; RELEASE turns logging off.
        DebugMode.setMode(DebugMode.Mode.DEV);
        assertTrue(Logger.enabled);
        assertEquals(BuildMode.Mode.DEBUG, mode.get(null));

        DebugMode.setMode(DebugMode.Mode.TEST);
        assertTrue(Logger.enabled);
        assertEquals(BuildMode.Mode.TEST, mode.get(null));

        DebugMode.setMode(DebugMode.Mode.RELEASE);
        assertFalse(Logger.enabled);
        assertEquals(BuildMode.Mode.RELEASE, mode.get(null));
    }
}
