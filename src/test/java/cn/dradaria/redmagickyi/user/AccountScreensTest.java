/*
 * Robolectric tests that drive the account screens against the account and app servers started in
 * setUp. They cover password and SMS-code login, the login screen's remembered phone and password
 * toggle, and the register screen after a recreate. They also cover profile edits and logout in
 * the account centre, an avatar picked and cropped, and an expired session. Before each test,
 * setUp clears the SDK singletons, the signed-in account and FileProvider's path cache. It then
 * starts both servers, links the app server to the account server, and registers one account
 * through the SDK. Replies arrive asynchronously, so each step waits in await, which idles the
 * main looper and sleeps in turns until its condition holds.
 */
package cn.dradaria.redmagickyi.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.network.NetConfig;
import cn.dradaria.redmagickyi.user.account.AccountInfo;
import cn.dradaria.redmagickyi.user.account.AccountManager2;
import cn.dradaria.redmagickyi.user.sdk.AccountSdk;
import cn.dradaria.redmagickyi.user.ui.AccountUserCenterActivity;
import cn.dradaria.redmagickyi.user.ui.ModifyPasswordActivity;
import cn.dradaria.redmagickyi.user.ui.NubiaLoginActivity;
import cn.dradaria.redmagickyi.user.ui.RegisterActivity;
import cn.dradaria.redmagickyi.user.widget.DatePickerView;
import cn.dradaria.redmagickyi.util.PreferenceHelper;
import stub.server.AccountServer;
import stub.server.AppServer;

/**
 * The in-app account screens as the app joins them: login by password and by SMS code against
 * the account server and the game server stand-ins, and the account centre's profile and avatar changes.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * The mobile that setUp registers and every test signs in with.
     */
    private static final String MOBILE = "13900000031";
    private final Application app = RuntimeEnvironment.getApplication();
    private AccountServer accounts;

    @Before
    public void setUp() throws Exception {
        // the SDKs' singletons keep the first test's context and server
        for (Class<?> type : new Class<?>[]{cn.dradaria.sdk.api.ApiClient.class, cn.dradaria.account.sdk.AccountSdk.class,
                cn.dradaria.redmagickyi.user.api.ApiClient.class}) {
            // Each class keeps its instance in a static field. Setting it to null makes the next
            // lookup build a new one with this test's application and servers.
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // The SDK client and the current account are cleared as well, so no test starts signed in.
        AccountSdk.client = null;
        AccountManager2.INSTANCE.setAccountInfo(null);
        // FileProvider keeps each authority's folders, of an earlier test's sandbox, in a static cache
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        accounts = AccountServer.start();
        // The app's id and key are registered, so requests the app makes with them are known to
        // this server.
        accounts.addApp(NetConfig.getAppId(), NetConfig.getAppKey());
        AppServer game = AppServer.start();
        // Reset first, then linked to this test's account server, so logins are checked against
        // the account registered here.
        game.reset();
        game.setAccountServer(accounts);
        // an account registered with the account server
        AtomicInteger done = new AtomicInteger();
        AccountSdk.getClient(app).sendEmsCode(MOBILE, r -> done.incrementAndGet());
        await(() -> done.get() == 1);
        AccountSdk.getClient(app).verifyRegisterCode(MOBILE, "pass123", accounts.lastSms(MOBILE), r -> done.incrementAndGet());
        await(() -> done.get() == 2);
    }

    @Test
    public void loginByPasswordAndBySmsCodeStoresTheAccount() throws Exception {
        // First a password login, then a sign-out, then the same account by SMS code.
        loginByPassword();
        assertStored();

        AccountManager2.INSTANCE.clear(app);
        // The stored account and the login token are both cleared, so the SMS screen starts signed
        // out.
        PreferenceHelper.setUserLoginToken(app, "");
        NubiaLoginActivity sms = Robolectric.buildActivity(NubiaLoginActivity.class).setup().get();
        sms.findViewById(R.id.sms_login).performClick();
        ((EditText) sms.findViewById(R.id.user_name)).setText(MOBILE);
        sms.findViewById(R.id.send_sms_code).performClick();
        // Waits for the code the server recorded and for the send button to be disabled after
        // sending.
        await(() -> accounts.lastSms(MOBILE) != null && !sms.findViewById(R.id.send_sms_code).isEnabled());
        String code = accounts.lastSms(MOBILE);
        // a wrong code: the error shows and the screen stays
        ((EditText) sms.findViewById(R.id.sms_code)).setText("000000".equals(code) ? "111111" : "000000");
        sms.findViewById(R.id.login).performClick();
        // The wrong code must produce the app's error toast with this exact text, while the screen
        // stays open.
        await(() -> "验证码无效".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sms.isFinishing());
        ((EditText) sms.findViewById(R.id.sms_code)).setText(code);
        sms.findViewById(R.id.login).performClick();
        // The screen finishes only after a successful login, so this also waits for the stored
        // account.
        await(sms::isFinishing);
        assertStored();
    }

    @Test
    public void loginScreenOffersTheLastPhoneAndShowsThePasswordAsText() throws Exception {
        // The earlier login stores the mobile, which a fresh login screen must fill in.
        loginByPassword();
        NubiaLoginActivity login = Robolectric.buildActivity(NubiaLoginActivity.class).setup().get();
        assertEquals(MOBILE, ((EditText) login.findViewById(R.id.user_name)).getText().toString());
        login.findViewById(R.id.show_psw).performClick();
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so variation flags do not affect
        // the check that the password shows as plain text.
        assertEquals(InputType.TYPE_CLASS_TEXT,
                ((EditText) login.findViewById(R.id.user_password)).getInputType() & InputType.TYPE_MASK_CLASS);
    }

    @Test
    public void aNewRegisterScreenStartsEmptyAfterARotatedOne() {
        ActivityController<RegisterActivity> first = Robolectric.buildActivity(RegisterActivity.class).setup();
        ((EditText) first.get().findViewById(R.id.phone_email)).setText(MOBILE);
        ((EditText) first.get().findViewById(R.id.psw1)).setText("pass123");
        ((CheckBox) first.get().findViewById(R.id.read_protocol)).setChecked(true);
        // recreate simulates a configuration change, then the recreated screen is torn down. The
        // new screen built next must not inherit its fields.
        first.recreate().pause().stop().destroy();

        RegisterActivity next = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        assertEquals("", ((EditText) next.findViewById(R.id.phone_email)).getText().toString());
        assertEquals("", ((EditText) next.findViewById(R.id.psw1)).getText().toString());
        assertFalse(((CheckBox) next.findViewById(R.id.read_protocol)).isChecked());
    }

    @Test
    public void accountCentreChangesNicknameGenderAndBirthdayThenLogsOutAndInAsIt() throws Exception {
        loginByPassword();
        AccountUserCenterActivity centre = Robolectric.buildActivity(AccountUserCenterActivity.class).setup().get();
        // Mode 0 is MODE_PRIVATE. This is the store the app writes the account fields into.
        SharedPreferences stored = app.getSharedPreferences(AccountInfo.ACCOUNT_INFO_FILE, 0);

        centre.findViewById(R.id.nickname_item).performClick();
        Dialog nickname = ShadowDialog.getLatestDialog();
        ((EditText) nickname.findViewById(R.id.ev_nick_name)).setText(" Mora ");
        nickname.findViewById(R.id.button1).performClick();
        // The stored value changes only after the server accepts the change, hence the wait.
        await(() -> "Mora".equals(stored.getString("nickname", "")));
        assertEquals("Mora", ((TextView) centre.findViewById(R.id.tv_nick_name)).getText().toString());

        centre.findViewById(R.id.sex_item).performClick();
        // Clicks position 1 of the dialog's list, the second option, and expects the stored gender
        // to follow.
        list(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 1, 1);
        await(() -> "女".equals(stored.getString("gender", "")));
        assertEquals("女", ((TextView) centre.findViewById(R.id.tv_sex)).getText().toString());

        centre.findViewById(R.id.user_birthday_item).performClick();
        Dialog birthday = ShadowDialog.getLatestDialog();
        ((DatePickerView) birthday.findViewById(R.id.nubia_date_picker_view)).init(1990, 4, 7, null);
        birthday.findViewById(R.id.button1).performClick();
        await(() -> "1990-5-7".equals(stored.getString("birthday", "")));
        assertEquals("1990-5-7", ((TextView) centre.findViewById(R.id.tv_user_birthday)).getText().toString());

        centre.findViewById(R.id.logout_item).performClick();
        // button1 confirms the logout dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        await(centre::isFinishing);
        assertFalse(AccountManager2.INSTANCE.isLogin());
        // Logout clears the stored access token along with the login state.
        assertEquals("", stored.getString("access_token", ""));

        // signed in again, the game server answers with the account's nickname and mobile
        loginByPassword();
        // After the new login, the display name is the nickname set above instead of the mobile.
        assertEquals("Mora", AccountManager2.INSTANCE.getDisplayName());
        assertEquals(MOBILE, stored.getString("phone", ""));
    }

    @Test
    public void anAvatarFromTheAlbumIsCroppedAndUploaded() throws Exception {
        loginByPassword();
        // Granted up front so the album and camera paths run without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        AccountUserCenterActivity centre = Robolectric.buildActivity(AccountUserCenterActivity.class).setup().get();

        centre.findViewById(R.id.head_img_item).performClick();
        // Item 1 of the chooser starts an activity for a result, which is read back as the album
        // request.
        list(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult album = shadowOf(centre).getNextStartedActivityForResult();
        File picked = new File(app.getCacheDir(), "picked.png");
        try (OutputStream out = new FileOutputStream(picked)) {
            // A 40 by 40 PNG stands for the picture picked from the album.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the album request with the file's Uri, which leads the app to start the cropper.
        shadowOf(centre).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // the cropper writes its picture where the app asked
        ShadowActivity.IntentForResult crop = shadowOf(centre).getNextStartedActivityForResult();
        // The crop request names its output Uri in EXTRA_OUTPUT. The picked bytes are written
        // there as the cropper would write them.
        try (OutputStream out = app.getContentResolver().openOutputStream(crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Files.readAllBytes(picked.toPath()));
        }
        // No data on the crop result: the app reads the picture back from the output Uri it chose.
        shadowOf(centre).receiveResult(crop.intent, Activity.RESULT_OK, null);
        // the account server took it: the app's own success toast
        await(() -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() instanceof TextView
                && app.getString(R.string.update_avatar_success).contentEquals(((TextView) ShadowToast.getLatestToast().getView()).getText()));
    }

    @Test
    public void anExpiredSessionLeadsBackToLogin() throws Exception {
        // commit writes synchronously, so loadFromStore sees an open id and a token the account
        // server never issued.
        app.getSharedPreferences(AccountInfo.ACCOUNT_INFO_FILE, 0).edit().putString("open_id", "u9")
                .putString("access_token", "expired").commit();
        AccountManager2.INSTANCE.loadFromStore(app);
        // changing the password with a session the account server no longer knows
        ModifyPasswordActivity screen = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.input_old_password)).setText("pass123");
        ((EditText) screen.findViewById(R.id.input_new_password)).setText("pass456");
        ((EditText) screen.findViewById(R.id.confirm_password)).setText("pass456");
        screen.findViewById(R.id.btn_confirm).performClick();
        // Waits until the latest dialog has a message view, which is the server's rejection
        // surfacing.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
        Dialog expired = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.account_token_expired),
                ((TextView) expired.findViewById(R.id.message)).getText().toString());
        // Confirming the dialog must open the login screen, close this screen and leave the
        // account signed out.
        expired.findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NubiaLoginActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertFalse(AccountManager2.INSTANCE.isLogin());
    }

    /** Signs in with the mobile and password on the login screen, which closes once it is done. */
    private static void loginByPassword() throws InterruptedException {
        // A new login screen each call, so the helper also works after a logout.
        NubiaLoginActivity login = Robolectric.buildActivity(NubiaLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user_name)).setText(MOBILE);
        ((EditText) login.findViewById(R.id.user_password)).setText("pass123");
        login.findViewById(R.id.login).performClick();
        // Returns only once the login screen has finished, meaning the account is stored.
        await(login::isFinishing);
    }

    private void assertStored() {
        SharedPreferences stored = app.getSharedPreferences(AccountInfo.ACCOUNT_INFO_FILE, 0);
        // the game server knows the account by the access token its login code was traded for
        String user = "account-" + stored.getString("access_token", "");
        assertEquals(user, stored.getString("open_id", ""));
        String token = PreferenceHelper.getUserLoginToken(app);
        assertTrue(token, token.startsWith("session-" + user));
        // The login token is kept in two stores, and both must hold the same value.
        assertEquals(token, stored.getString("token_id", ""));
        assertTrue(AccountManager2.INSTANCE.isLogin());
        // no nickname yet: the account's mobile is its name
        assertEquals(MOBILE, AccountManager2.INSTANCE.getDisplayName());
    }

    /** The dialog's item list. */
    private static ListView list(View view) {
        // Depth-first search of the view tree. It returns the first ListView found, or null if
        // there is none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = list(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of idling the main looper and sleeping 10 ms. The condition is
        // checked again after the loop, so a timeout fails with "timed out".
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
