/*
 * Runs the register, verification-code and forgotten-password presenters against a local
 * AccountServer started for each test. One Screen object records every view callback as a short
 * string. Callbacks arrive asynchronously, so awaitCalls idles the main looper until a given count
 * has arrived and then clears the list for the next step. SDK singletons are reset by reflection
 * before each test. Steps depend on their order: a number becomes a registered user only after its
 * SMS code is verified, and the password-reset steps need that user.
 */
package cn.dradaria.redmagickyi.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import cn.dradaria.redmagickyi.network.NetConfig;
import cn.dradaria.redmagickyi.user.presenter.ForgetPasswordPresenter;
import cn.dradaria.redmagickyi.user.presenter.RegisterPresenter;
import cn.dradaria.redmagickyi.user.presenter.VerifyCodePresenter;
import cn.dradaria.redmagickyi.user.sdk.AccountSdk;
import cn.dradaria.redmagickyi.user.view.DetailView;
import cn.dradaria.redmagickyi.user.view.LoadView;
import cn.dradaria.redmagickyi.user.view.MessageView;
import cn.dradaria.sdk.api.ApiClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.AccountServer;

/** Register, verify-code and forgotten-password presenters against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserPresenterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    private final Screen screen = new Screen();
    /**
     * Started in setUp; lastSms gives the last code sent to a number, or null if none was sent.
     */
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        // the SDK's singletons keep the first context; each test gets its own
        for (Class<?> type : new Class<?>[]{ApiClient.class, cn.dradaria.account.sdk.AccountSdk.class}) {
            // Both classes keep their singleton in a private static field named instance, which is
            // nulled through reflection.
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // The app-side AccountSdk keeps its client in a static field, which is cleared as well.
        AccountSdk.client = null;
        server = AccountServer.start();
        // The server is told the app id and key from NetConfig before any request is made.
        server.addApp(NetConfig.getAppId(), NetConfig.getAppKey());
    }

    /** Runs the main looper until the view has had n calls in all, then returns them. */
    private String awaitCalls(int n) throws InterruptedException {
        // Up to 1000 rounds of idling and a 10 ms sleep; whatever has arrived is returned even
        // when it is short of n, so a missing callback shows up as a mismatched string rather than
        // a hang.
        for (int i = 0; i < 1000 && calls.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        String all = calls.toString();
        // Clearing makes each step's assertion see only its own callbacks.
        calls.clear();
        return all;
    }

    @Test
    public void registerChecksTheNameThenVerifiesTheSmsCode() throws Exception {
        RegisterPresenter register = new RegisterPresenter();
        register.attachView(screen);
        VerifyCodePresenter verify = new VerifyCodePresenter();
        verify.attachView(screen);
        String mobile = "13900000011";

        register.checkUsernameExists(context, mobile);
        // A free number gives loading, hide and reload; after registration the same check gives
        // the already-registered message instead.
        assertEquals("[loading, hide, reload]", awaitCalls(3));
        verify.sendEmsCode(context, mobile);
        assertEquals("[loading, hide, title:验证码已发送]", awaitCalls(3));
        String code = server.lastSms(mobile);
        // Picks a code certain to differ from the one the server sent, so the wrong-code path
        // runs.
        verify.verifyRegisterCode(context, mobile, "pass123", "000000".equals(code) ? "111111" : "000000");
        assertEquals("[loading, hide, message:验证码错误或已过期]", awaitCalls(3));
        verify.verifyRegisterCode(context, mobile, "pass123", code);
        // The correct code completes registration, which is reported as refresh.
        assertEquals("[loading, hide, refresh]", awaitCalls(3));
        register.checkUsernameExists(context, mobile);
        assertEquals("[loading, hide, message:该用户名已被注册]", awaitCalls(3));
    }

    @Test
    public void forgottenPasswordSendsTheCodeInTwoStepsThenResets() throws Exception {
        VerifyCodePresenter verify = new VerifyCodePresenter();
        verify.attachView(screen);
        ForgetPasswordPresenter forget = new ForgetPasswordPresenter();
        forget.attachView(screen);
        String mobile = "13900000012";
        verify.sendEmsCode(context, mobile);
        // The results are discarded; these two steps only register the number for the reset steps
        // below.
        awaitCalls(3);
        verify.verifyRegisterCode(context, mobile, "pass123", server.lastSms(mobile));
        awaitCalls(3);

        forget.sendPasswordResetCode(context, "13900000099");
        assertEquals("[loading, hide, message:用户不存在]", awaitCalls(3));
        forget.sendPasswordResetCode(context, mobile);
        // For an existing number loading is reported twice before a single hide and codeSent, so
        // four calls are awaited instead of three.
        assertEquals("[loading, loading, hide, codeSent:验证码已发送]", awaitCalls(4));
        verify.resetPassword(context, mobile, "pass456", server.lastSms(mobile));
        // A valid reset code ends in showEmptyState.
        assertEquals("[loading, hide, empty]", awaitCalls(3));
        verify.sendVerifyCode(context, "13900000099");
        assertEquals("[loading, hide, message:用户不存在]", awaitCalls(3));
    }

    @Test
    public void offlineNothingIsSent() throws Exception {
        // Every network is marked disconnected before the presenters are built.
        for (NetworkInfo info : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        RegisterPresenter register = new RegisterPresenter();
        register.attachView(screen);
        VerifyCodePresenter verify = new VerifyCodePresenter();
        verify.attachView(screen);
        ForgetPasswordPresenter forget = new ForgetPasswordPresenter();
        forget.attachView(screen);
        register.checkUsernameExists(context, "13900000013");
        verify.sendEmsCode(context, "13900000013");
        forget.sendPasswordResetCode(context, "13900000013");
        // Each presenter reports only showNetworkError, without loading, and the server never sent
        // an SMS to the number.
        assertEquals("[networkError, networkError, networkError]", awaitCalls(3));
        assertNull(server.lastSms("13900000013"));
    }

    /**
     * Implements all three view interfaces on one object that writes to the test's list, so
     * callbacks from different presenters interleave in one sequence.
     */
    private class Screen implements LoadView, DetailView, MessageView {
        @Override public void showMessage(String message) { calls.add("message:" + message); }
        @Override public void onCodeSent(String msg) { calls.add("codeSent:" + msg); }
        @Override public void showLoading() { calls.add("loading"); }
        @Override public void hideLoading() { calls.add("hide"); }
        @Override public void onSessionExpired() { calls.add("expired"); }
        @Override public void showNetworkError() { calls.add("networkError"); }
        @Override public void reload() { calls.add("reload"); }
        @Override public void showTitle(String s) { calls.add("title:" + s); }
        @Override public void showSubtitle(String s) { calls.add("subtitle:" + s); }
        @Override public void refresh() { calls.add("refresh"); }
        @Override public void showEmptyState() { calls.add("empty"); }
    }
}
