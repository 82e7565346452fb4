/*
 * Checks the account helpers on the Robolectric application context: the phone and password rules,
 * and AES/CBC output that a plain javax Cipher must be able to undo. It also covers the mapping
 * from error codes to string resources, the connectivity check and encryption with a key kept in
 * preferences. The last test covers the presenter base, which passes values to a consumer and
 * failures to an attached view. The stored-key test first expects null, so it relies on
 * Robolectric giving each test empty preferences. The presenter test repeatedly sleeps and idles
 * the main looper until the expected callbacks have arrived.
 */
package cn.dradaria.redmagickyi.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.user.account.ErrorMessageMapper;
import cn.dradaria.redmagickyi.user.crypto.AesEncryptor;
import cn.dradaria.redmagickyi.user.crypto.SafeEncryptor;
import cn.dradaria.redmagickyi.user.presenter.UserInfoPresenter;
import cn.dradaria.redmagickyi.user.util.NetworkUtils2;
import cn.dradaria.redmagickyi.user.util.SharedPrefsHelper;
import cn.dradaria.redmagickyi.user.view.SimpleView;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account helpers (input rules, AES, error texts) and the presenter base they sit under. */
@RunWith(RobolectricTestRunner.class)
public class UserAccountHelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void accountHelpers() throws Exception {
        assertTrue(NetworkUtils2.isValidPhoneNumber("13812345678"));
        assertTrue(NetworkUtils2.isValidPassword("abc123"));

        // Both strings are 16 ASCII characters, so getBytes yields the 16-byte IV that CBC needs
        // and a 128-bit AES key.
        String iv = "0102030405060708";
        String key = "abcdefghijklmnop";
        // The helper returns Base64 text; decrypting it with an independent AES/CBC/PKCS5Padding
        // cipher checks the wire format rather than just a round trip, and the UTF-8 decode checks
        // that the non-ASCII part of the plaintext survives.
        String wrapped = AesEncryptor.getInstance().encrypt("密码pass123", iv, key);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(iv.getBytes()));
        assertEquals("密码pass123", new String(cipher.doFinal(Base64.decode(wrapped, Base64.DEFAULT)), StandardCharsets.UTF_8));

        // Code 2015 has its own resource, whose text must equal the expected string; the second
        // argument is only used for codes without a mapping.
        assertEquals("该手机号未注册", context.getString(ErrorMessageMapper.getErrorStringRes(2015, R.string.send_ems_failed)));
    }

    @Test
    public void phoneAndPasswordRulesRejectNearMisses() {
        // Each entry fails for one reason: a different second digit from the valid number, ten or
        // twelve digits, a letter, empty, or null.
        for (String phone : new String[]{"12812345678", "1381234567", "138123456789", "1381234567a", "", null}) {
            assertFalse(phone, NetworkUtils2.isValidPhone(phone));
        }
        // Rejected: letters only, digits only, four characters, seventeen characters, a space, an
        // underscore, null; the sixteen-character mix of cases and digits passes, so the upper
        // length limit lies between those two.
        for (String psw : new String[]{"abcdef", "123456", "ab12", "abc123abc123abc12", "abc 123", "abc_123", null}) {
            assertFalse(psw, NetworkUtils2.isValidPasswordFormat(psw));
        }
        assertTrue(NetworkUtils2.isValidPasswordFormat("A1y1o7s4n0w7t9v4"));
    }

    @Test
    public void networkCheckFollowsConnectivity() {
        // Robolectric starts out connected; once every NetworkInfo is marked DISCONNECTED the
        // helper must answer false, so its answer follows their connection state.
        assertTrue(NetworkUtils2.isNetworkAvailable(context));
        for (NetworkInfo info : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        assertFalse(NetworkUtils2.isNetworkAvailable(context));
    }

    @Test
    public void errorCodesShareTextsAndUnknownOnesFallBack() {
        // Codes without a mapping, here 0 and 2017, return this argument unchanged, while 2041 and
        // 2025 share one text.
        int fallback = R.string.regist_fail_title;
        assertEquals(R.string.cache_code_error, ErrorMessageMapper.getErrorStringRes(2041, fallback));
        assertEquals(R.string.cache_code_error, ErrorMessageMapper.getErrorStringRes(2025, fallback));
        assertEquals(R.string.login_account_input_error, ErrorMessageMapper.getErrorStringRes(2128, fallback));
        assertEquals(R.string.system_error, ErrorMessageMapper.getErrorStringRes(1502, fallback));
        assertEquals(R.string.account_token_expired, ErrorMessageMapper.getErrorStringRes(2102, fallback));
        assertEquals(fallback, ErrorMessageMapper.getErrorStringRes(0, fallback));
        assertEquals(fallback, ErrorMessageMapper.getErrorStringRes(2017, fallback));
    }

    @Test
    public void storedKeyEncryptionNeedsAStoredKey() throws Exception {
        // With no safe_iv and safe_key saved, the helper returns null instead of encrypting.
        assertNull(SafeEncryptor.encryptWithStoredKey(context, "pass123"));
        SharedPrefsHelper.put(context, "safe_iv", "0102030405060708");
        // A 32-character key gives a 256-bit AES key; the result must equal encrypting directly
        // with the same iv and key.
        SharedPrefsHelper.put(context, "safe_key", "abcdefghijklmnopabcdefghijklmnop");
        assertEquals(AesEncryptor.getInstance().encrypt("pass123", "0102030405060708", "abcdefghijklmnopabcdefghijklmnop"),
                SafeEncryptor.encryptWithStoredKey(context, "pass123"));
    }

    @Test
    public void presenterReportsFailuresToTheViewUntilDetached() throws Exception {
        List<String> calls = new ArrayList<>();
        UserInfoPresenter presenter = new UserInfoPresenter();
        presenter.attachView(new RecordingView(calls));
        List<String> values = new ArrayList<>();
        // One success and one IOException: the value reaches the consumer, while the error turns
        // into showNetworkError on the view and never reaches the consumer.
        presenter.subscribe(Observable.just("ok"), values::add);
        presenter.subscribe(Observable.<String>error(new IOException("offline")), values::add);
        // Waits up to 200 rounds of 10 ms for both callbacks.
        waitForMain(() -> values.size() == 1 && calls.size() == 1);
        assertEquals("[ok]", values.toString());
        assertEquals("[networkError]", calls.toString());

        PublishSubject<String> later = PublishSubject.create();
        presenter.subscribe(later, values::add);
        // The subject was subscribed before detaching, so the value emitted afterwards tests that
        // detachView stops delivery even once the main looper has run.
        presenter.detachView();
        later.onNext("late");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ok]", values.toString());
    }

    /**
     * Sleeps 10 ms and drains the main looper up to 200 times, stopping early once done holds; it
     * never fails on timeout, leaving that to the asserts after it.
     */
    private static void waitForMain(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Appends one fixed word per view callback to the shared list, so the order and count of
     * callbacks compare as a single string.
     */
    private static class RecordingView implements SimpleView {
        private final List<String> calls;

        RecordingView(List<String> calls) {
            this.calls = calls;
        }

        @Override public void showMessage(String message) { calls.add("message"); }
        @Override public void showLoading() { calls.add("loading"); }
        @Override public void hideLoading() { calls.add("hide"); }
        @Override public void onSessionExpired() { calls.add("expired"); }
        @Override public void showNetworkError() { calls.add("networkError"); }
    }
}
