/*
 * Runs the account center screen, where a signed-in user views and edits their avatar, nickname,
 * gender and birthday, changes phone number or password, and logs out. initData reads the shared
 * AccountManager2 account and fills the views. Row taps in onClick open dialogs whose choices go
 * to the AccountInfoPresenter as typed updates (1 nickname, 2 gender, 3 birthday) or as an avatar
 * file. AccountInfoView callbacks such as onResult then apply confirmed values to the views and
 * the shared account and save it. The avatar path runs permission check, source dialog, camera or
 * album, crop, then a PHOTO_CLIP result that decodes, compresses, saves and uploads the image.
 */
package cn.dradaria.redmagickyi.user.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.sdk.net.Callback;
import cn.dradaria.sdk.net.response.JsonObjectResponse;
import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.commonui.app.CommonAlertDialog;
import cn.dradaria.redmagickyi.user.account.AccountInfo;
import cn.dradaria.redmagickyi.user.account.AccountManager2;
import cn.dradaria.redmagickyi.user.base.MvpActivity;
import cn.dradaria.redmagickyi.user.base.BasePresenter;
import cn.dradaria.redmagickyi.user.sdk.AccountSdk;
import cn.dradaria.redmagickyi.user.util.ImageLoaderHelper;
import cn.dradaria.redmagickyi.user.util.NetworkUtils2;
import cn.dradaria.redmagickyi.user.util.PhotoUtils;
import cn.dradaria.redmagickyi.user.util.BitmapUtils;
import cn.dradaria.redmagickyi.user.util.ToastHelper;
import cn.dradaria.redmagickyi.user.presenter.AccountInfoPresenter;
import cn.dradaria.redmagickyi.user.view.AccountInfoView;
import cn.dradaria.redmagickyi.user.widget.DatePickerView;
import cn.dradaria.redmagickyi.user.widget.LunarDatePickerDialog;
import cn.dradaria.redmagickyi.util.ToastUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * MvpActivity supplies the presenter field and the layout and init hooks; every cast of presenter
 * to AccountInfoPresenter in this class relies on createPresenter returning that type.
 */
public class AccountUserCenterActivity extends MvpActivity
        implements AccountInfoView {

    private Bitmap avatarBitmap;
    private TextView sendCodeButton;
    private ResendCodeTimer resendTimer;
    private EditText verifyCodeInput;
    private EditText nicknameInput;
    /**
     * Storage read, storage write and camera, in that order; onClick checks each index 0 to 2
     * before asking for all three at once.
     */
    String permissions[] = new String[]{
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};

    /**
     * A compile-time constant, so it can serve both as the requestPermissions code and as a case
     * label in onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 273;
    @Override
    protected BasePresenter createPresenter() {
        return createAccountInfoPresenter();
    }

    /**
     * Factory that subclasses can override; whatever it returns must still be an
     * AccountInfoPresenter, or the casts in the dialog handlers and onActivityResult fail.
     */
    protected AccountInfoPresenter createAccountInfoPresenter() {
        return new AccountInfoPresenter();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.nubia_account_center_layout;
    }

    private static final String TAG = "AccountUserCenterActivity";

    private ImageView avatarView;

    private AccountInfo accountInfo;
    /**
     * Default birthday used to seed the date picker when the account has none; onResult and
     * showAccountInfo replace it with the saved value so the picker reopens on that date.
     */
    private String birthday = "1900-01-01";

    /**
     * Copies each non-empty account field into its view and leaves views unchanged for empty
     * fields; birthday is also kept in the field the picker reads.
     */
    private void showAccountInfo(){
        if(!TextUtils.isEmpty(accountInfo.getAvatar())){
            // Memory and disk caching are both off so a freshly uploaded avatar at the same URL is
            // fetched again rather than served from cache.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.mipmap.account_empty)
                    .showImageOnFail(R.mipmap.account_empty)
                    .cacheInMemory(false)
                    .cacheOnDisk(false)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .delayBeforeLoading(50).build();
            // Drops any copy already in the loader's memory cache under this URL; without it an
            // image cached by another options set could still be shown.
            MemoryCacheUtils.removeFromCache(accountInfo.getAvatar(), ImageLoaderHelper.getInstance().getImageLoader().getMemoryCache());
            ImageLoaderHelper.getInstance().displayImage(accountInfo.getAvatar(), avatarView, options);
        }
        if(!TextUtils.isEmpty(accountInfo.getNickname())){
            mTitle.setText(accountInfo.getNickname());
        }
        if(!TextUtils.isEmpty(accountInfo.getGender())){
            genderText.setText(accountInfo.getGender());
        }
        if(!TextUtils.isEmpty(accountInfo.getBirthday())){
            birthday = accountInfo.getBirthday();
            birthdayText.setText(accountInfo.getBirthday());
        }
    }

    /**
     * Builds the verification dialog from the password-input layout, reusing its password field
     * for the code and its side link as the send-code button; verifyCodeInput and sendCodeButton
     * are replaced each time the dialog opens.
     */
    private void showChangePhoneDialog(){
        View view = getLayoutInflater().inflate(R.layout.common_ui_input_password, null);
        TextView tip = (TextView)view.findViewById(R.id.tv_passwd_tip);
        // The tip shows the account's current mobile number so the user knows where the code is
        // sent.
        tip.setText("编辑账户信息需要输入原手机验证码验证\n\t            手机号：" + accountInfo.getMobile());
        verifyCodeInput = (EditText)view.findViewById(R.id.ev_passwd);
        verifyCodeInput.setHint(R.string.input_verifycode);
        sendCodeButton = (TextView)view.findViewById(R.id.tv_forget_passwd);
        sendCodeButton.setText(R.string.next);
        new CommonAlertDialog.Builder(this).setView(view)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Any exception from the check is swallowed, so a failure here just leaves
                        // the dialog flow without feedback.
                        try {
                            verifyCodeAndContinue();
                        } catch (Exception e) {
                        }
                    }
                })
                .show();
        // The keyboard request is made only after show(), because the input lives in the dialog's
        // view.
        focusAndShowKeyboard(verifyCodeInput);
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestVerifyCode();
            }
        });
    }

    /**
     * Asks the server to send a code for the current access token; on code 0 it toasts success and
     * locks the button for a 60 second countdown, otherwise it toasts the server message.
     */
    private void requestVerifyCode() {
        AccountSdk.getClient(this).sendVerifyCode(AccountManager2.INSTANCE.getAccessToken(), new Callback<JsonObjectResponse>() {
            @Override
            public void onResult(JsonObjectResponse response) {
                if (response.getCode() == 0) {
                    ToastUtils.makeToast(AccountUserCenterActivity.this, R.string.verification_code_success, Toast.LENGTH_SHORT).show();
                    // A running countdown is cancelled first so two timers never write to the same
                    // button.
                    if (resendTimer != null) {
                        resendTimer.cancel();
                    }
                    startResendCountdown(60);
                    sendCodeButton.setEnabled(false);
                } else {
                    Toast.makeText(AccountUserCenterActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Checks network and a non-empty code locally before calling the server, returning early with
     * a toast on either failure.
     */
    private void verifyCodeAndContinue() {

        if (!NetworkUtils2.isNetworkAvailable(this)) {
            ToastUtils.makeToast(AccountUserCenterActivity.this, R.string.network_is_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        if (verifyCodeInput.getText().toString().length() == 0) {
            ToastUtils.makeToast(AccountUserCenterActivity.this, R.string.verification_code_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        AccountSdk.getClient(this).checkVerifyCode(AccountManager2.INSTANCE.getAccessToken(), verifyCodeInput.getText().toString(), new Callback<JsonObjectResponse>() {
            @Override
            public void onResult(JsonObjectResponse response) {
                if (response.getCode() == 0) {
                    // On success the server-issued verify_code, not the typed code, is handed on;
                    // request code 4 is shared with the password screen and a result of 1000
                    // finishes this activity.
                    Intent intent = new Intent(AccountUserCenterActivity.this, ModifyPhoneNumberActivity.class);
                    intent.putExtra("account_verify_code",(String)response.getObject("verify_code"));
                    startActivityForResult(intent,4);
                } else {
                    Toast.makeText(AccountUserCenterActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Seeds the picker from the birthday field split on "-"; for the default "1900-01-01" this
     * gives 1900, 1, 1, and the month is passed as 0 because the picker uses zero-based months.
     */
    private void showBirthdayPicker(){
        int defaultDate[] = {1900, 1, 1};
        String bir[] = birthday.split("-");
        // Only as many parts as the string has are parsed, so a shorter string keeps the defaults
        // for the rest; a non-numeric part throws NumberFormatException, which onClick catches and
        // logs.
        for (int i = 0; i < bir.length; i++) {
            defaultDate[i] = Integer.parseInt(bir[i]);
        }

        LunarDatePickerDialog dialog = new LunarDatePickerDialog(this, new LunarDatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerView view, int i, int j, int k) {
                // The chosen date is accepted only if it is not after today, comparing year, then
                // zero-based month, then day; the month is sent as j + 1, so the stored string
                // uses months 1 to 12.
                Calendar nowDate = Calendar.getInstance();
                long currentTime = System.currentTimeMillis();
                nowDate.setTimeInMillis(currentTime);
                int nowYear = nowDate.get(Calendar.YEAR);
                int nowMonth = nowDate.get(Calendar.MONTH);
                int nowDay = nowDate.get(Calendar.DAY_OF_MONTH);
                // type 3: birthday
                if(i < nowYear) {
                    ((AccountInfoPresenter) presenter).updateUserInfo(AccountUserCenterActivity.this, 3,
                            i + "-" + (j+1) + "-" + k);
                } else if((i == nowYear) && (j < nowMonth)){
                    ((AccountInfoPresenter) presenter).updateUserInfo(AccountUserCenterActivity.this, 3,
                            i + "-" + (j+1) + "-" + k);
                } else if ((i == nowYear) && (j == nowMonth) && (k <= nowDay)) {
                    ((AccountInfoPresenter) presenter).updateUserInfo(AccountUserCenterActivity.this, 3,
                            i + "-" + (j+1) + "-" + k);
                } else {
                    ToastUtils.makeToast(AccountUserCenterActivity.this, R.string.can_not_set_future_time, Toast.LENGTH_LONG).show();
                }
            }
        }, defaultDate[0], defaultDate[1]-1, defaultDate[2]);
        dialog.setLunarMode(false);
        // The picker is limited to years 1900 through 2037 and runs in solar mode.
        dialog.setYearRange(1900, 2037);
        dialog.show();

    }

    /**
     * Maps the first list item to gender value "1" and the second to "2"; onResult maps these
     * codes back to the same two labels.
     */
    private void showGenderPicker(){
        String gender[] = {"男", "女"};
        new CommonAlertDialog.Builder(this)
                .setItems(gender, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // type 2: gender
                        if (i == 0) {
                            ((AccountInfoPresenter) presenter).updateUserInfo(AccountUserCenterActivity.this, 2, "1");
                        } else {
                            ((AccountInfoPresenter) presenter).updateUserInfo(AccountUserCenterActivity.this, 2, "2");
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }
    /**
     * The first item opens the camera path only with camera permission and the second opens the
     * album only with storage permission; if the needed permission is missing, both fall through
     * to the same toast.
     */
    private void showAvatarSourceDialog() {
        String items[] = {"拍照", "从相册中选择"};
        new CommonAlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        dialog.dismiss();
                        if (position == 0) {
                            if (PhotoUtils.hasCameraPermission((Context) AccountUserCenterActivity.this)) {
                                takePhoto();
                                return;
                            }
                        } else {
                            if (PhotoUtils.hasStoragePermission(AccountUserCenterActivity.this)) {
                                pickFromAlbum();
                                return;
                            }
                        }
                        ToastUtils.makeToast(AccountUserCenterActivity.this, "相机权限不足", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    /**
     * Sends the trimmed nickname text to the presenter as type 1; an empty or blank entry is sent
     * as an empty string.
     */
    private void showNicknameDialog(){
        View view = getLayoutInflater().inflate(R.layout.commom_ui_nick_name,null);
        nicknameInput = (EditText)view.findViewById(R.id.ev_nick_name);
        new CommonAlertDialog.Builder(this)
                .setView(view)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // type 1: nickname
                        ((AccountInfoPresenter) presenter).updateUserInfo(AccountUserCenterActivity.this, 1, nicknameInput.getText().toString().trim());
                    }
                }).show();
        focusAndShowKeyboard(nicknameInput);
    }

    /**
     * 显示提示框，提示用户开启相机权限，主要是提供一个跳转相机权限页面的入口
     */
    private void showCameraPermissionDialog() {
        CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(this)
                .setMessage(R.string.open_camera_permissions)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.to_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system app details settings page for this package so the user
                        // can grant the denied permissions.
                        Intent i = new Intent();
                        i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        i.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(i);
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(true);
        builder.create().show();
    }
    Uri cameraUri;
    /**
     * Clears any earlier capture Uri, then stores the new one from PhotoUtils; the name is built
     * from the current time in milliseconds, and the PHOTO_PICK result crops this Uri.
     */
    private void takePhoto() {
        cameraUri = null;
        cameraUri = PhotoUtils.createImageUri(this, (System.currentTimeMillis() + "_redmagic"), "redmagicDir");
    }

    private void pickFromAlbum() {
        // Clearing cameraUri means a later PHOTO_PICK result cannot crop an image from an earlier
        // camera capture.
        cameraUri = null;
        PhotoUtils.pickImage(this);
    }

    /**
     * Returns null when opening or decoding throws, since the exception is caught and printed; the
     * stream is closed in finally, and only that close can throw the declared IOException.
     */
    private static Bitmap loadBitmapFromUri(Context context, Uri uri) throws IOException {
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null)
                is.close();
        }
        return bitmap;
    }
    Uri cropUri;
    /**
     * Stops with a toast if crop permission is missing; otherwise stores the Uri returned by
     * PhotoUtils.createCropUri, which the PHOTO_CLIP result reads.
     */
    private void cropImage(Uri uri) {
        if (!PhotoUtils.hasCropPermission(this)) {
            ToastUtils.makeToast(AccountUserCenterActivity.this, "裁剪权限不足", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "裁剪权限不足");
            return;
        }
        // URIs with this provider prefix are first resolved to another Uri through PhotoUtils; if
        // resolving gives null the crop is abandoned with a failure toast.
        if(uri.toString().startsWith("content://com.google.android.apps.photos"))
        {
            Uri new_uri;
            new_uri = PhotoUtils.resolveUri(this, uri);
            if(new_uri == null)
            {
                ToastUtils.makeToast(AccountUserCenterActivity.this, "裁剪失败", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "new_uri error!!!");
                return;
            }
            uri = new_uri;
        }
        cropUri = PhotoUtils.createCropUri(this,
                uri, (System.currentTimeMillis() + "redmagicCrop"),
                "cropDir");
    }

    /**
     * Selects all existing text, gives the field focus, then asks for the soft keyboard once after
     * 200 ms on a Timer thread; the timer cancels itself after that one run so its thread ends.
     */
    private void focusAndShowKeyboard(final EditText editText) {
        Selection.selectAll(editText.getText());
        if (editText == null) return;
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    InputMethodManager inputManager = (InputMethodManager) editText
                            .getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                    assert inputManager != null;
                    inputManager.showSoftInput(editText, 0);
                } catch (Exception ignored) {
                }
                timer.cancel();
            }
        }, 200);

    }

    /**
     * Converts seconds to milliseconds with a one second tick, so 60 becomes a 60000 ms countdown.
     */
    private void startResendCountdown(int remainSecond) {
        resendTimer = new ResendCodeTimer(remainSecond * 1000L, 1000);
        resendTimer.start();
    }

    /**
     * Inner class so its callbacks can reach sendCodeButton; it relabels the button each tick and
     * restores the label and enabled state when the countdown ends.
     */
    class ResendCodeTimer extends CountDownTimer {

        public ResendCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            sendCodeButton.setEnabled(true);
            sendCodeButton.setText(R.string.next);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows the whole seconds left, truncating; for example 42600 ms remaining shows 42
            // followed by the seconds label.
            sendCodeButton.setText(millisUntilFinished / 1000 + "秒");
        }
    }

    /**
     * Routes every row click to this activity's onClick and caches the views that showAccountInfo
     * and onResult update, so it must run before either.
     */
    private void bindViews() {
        ((RelativeLayout)findViewById(R.id.head_img_item)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.nickname_item)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.sex_item)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.user_birthday_item)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.change_password_item)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.change_phone_item)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.logout_item)).setOnClickListener(this);

        avatarView = (ImageView)findViewById(R.id.iv_head_img);
        birthdayText = (TextView)findViewById(R.id.tv_user_birthday);
        genderText = (TextView)findViewById(R.id.tv_sex);
        mTitle = (TextView)findViewById(R.id.tv_nick_name);
    }

    // this is for image pick result
    static private final int PHOTO_PICK = 1;
    /**
     * These request codes are matched in onActivityResult; code 4 is used directly for the phone
     * and password screens.
     */
    static private final int PHOTO_PICK_FROM_ALBUM = 2;
    static private final int PHOTO_CLIP = 3;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The camera result is cropped only when it reports RESULT_OK and a capture Uri
            // exists.
            case PHOTO_PICK:
                if (resultCode != Activity.RESULT_OK) return;
                if (cameraUri == null) return;
                cropImage(cameraUri);
                break;
            case PHOTO_PICK_FROM_ALBUM:
                // The album result checks only for returned data, not the result code, and crops
                // the picked Uri.
                if (data == null) return;
                cropImage(data.getData());
                break;
            case PHOTO_CLIP:
                // The crop result is read from the Uri saved in cropImage, regardless of result
                // code; if decoding gives null, nothing is uploaded and the temporary crop is left
                // in place.
                try {
                    if(cropUri != null) {
                        Bitmap photo = loadBitmapFromUri(this, cropUri);
                        if (photo != null) {
                            // avatarBitmap is set before updateAvatar, so showAvatar can display
                            // the new image when the presenter calls it.
                            avatarBitmap = BitmapUtils.compress(photo, 500.0);
                            // The compressed bitmap (limit argument 500.0) is written to a file,
                            // and that file is what the presenter uploads.
                            File img = BitmapUtils.saveToFile(this, avatarBitmap);
                            Log.i(TAG, "file:" + img.length());
                            ((AccountInfoPresenter) presenter).updateAvatar(this, img);
                            // After the upload call, the temporary crop is removed through both
                            // the content resolver and PhotoUtils.
                            getContentResolver().delete(cropUri, null, null);
                            PhotoUtils.deleteTempUri(this,cropUri);
                        }
                    }
                } catch (Exception e) {
                    Log.i(TAG, "PHOTO_CLIP:" + e.getMessage());
                    e.printStackTrace();
                }
                break;
            case 4:
                // Result code 1000 from either child screen closes this activity; other results
                // leave it open.
                if(resultCode == 1000) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    private TextView birthdayText, genderText;
    private TextView mTitle;

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Intent i = new Intent();
        switch (v.getId()) {
            case R.id.head_img_item:
            // On API 23 and above, missing any one of the three permissions triggers a request for
            // all three; with all granted, or on older versions, the source dialog opens directly.
            if (Build.VERSION.SDK_INT >= 23
                    && (checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(permissions[1]) != PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(permissions[2]) != PackageManager.PERMISSION_GRANTED))
                    requestPermissions(permissions, permissionRequestCode);
                else
                    showAvatarSourceDialog();

                break;
            case R.id.logout_item:
                ((AccountInfoPresenter) presenter).showLogoutDialog(this);
                break;
            case R.id.change_phone_item:
                // Exceptions thrown while building this dialog are logged and do not crash the
                // click handler.
                try{
                    showChangePhoneDialog();
                } catch (Exception e) {
                    Log.i(TAG, "CHANGE PHOEN EOOR!:" + e.getMessage());
                }
                break;
            case R.id.nickname_item:
                showNicknameDialog();
                break;
            case R.id.user_birthday_item:
                //Show birthday picker
                try {
                    showBirthdayPicker();
                } catch (Exception e) {
                    Log.i(TAG, "DATE PICK EOOR!:" + e.getMessage());
                }
                break;
            case R.id.sex_item:
                //Show gender picker
                showGenderPicker();
                break;
            case R.id.change_password_item:
                i.setClass(this, ModifyPasswordActivity.class);
                // The password screen shares request code 4 with the phone change flow, so the
                // same 1000 result handling applies.
                startActivityForResult(i,4);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When permissions is null nothing is shown; the request-code switch is skipped.
        if (permissions == null) {
            return;
        }
        switch (requestCode) {
            case permissionRequestCode:
                // The first denied result shows the settings dialog once and stops the loop; if
                // none is denied, including an empty results array, the avatar source dialog
                // opens.
                boolean show = false;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        show = true;
                        showCameraPermissionDialog();
                        break;
                    }
                }
                if (!show)
                    showAvatarSourceDialog();
                break;
        }
    }

    @Override
    protected void initViews() {
        // On API 24 and above this installs a VM policy built with no detections enabled,
        // replacing any earlier one, so checks such as file URI exposure are off for the whole
        // process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

        }
        setTitle(getString(R.string.account_manager));
        bindViews();
    }

    @Override
    protected void initData() {
        super.initData();
        // accountInfo is assigned only when the shared manager holds an account, and the views are
        // filled only in that case.
        if(AccountManager2.INSTANCE.getAccountInfo() != null) {
            accountInfo = AccountManager2.INSTANCE.getAccountInfo();
            showAccountInfo();
        }
    }


    @Override
    public void showMessage(String message) {
        ToastHelper.show(this, message);
    }

    @Override
    public void showLoading() {
        showLoadingDialog();
    }

    @Override
    public void showAvatar(){
        avatarView.setImageBitmap(avatarBitmap);
    }

    @Override
    public void hideLoading() {
        hideLoadingDialog();
    }

    @Override
    public void onLoggedOut(){
        finish();
    }

    @Override
    public void onSessionExpired() {
        showTokenExpiredDialog(this);
    }

    /**
     * Applies a confirmed change to the view, the shared account and local storage; type 3 also
     * updates the birthday field so the next picker starts on it.
     */
    @Override
    public void onResult(int type, String value) {
        switch (type) {
            case 1:
                // nickname
                AccountManager2.INSTANCE.setNickname(value);
                saveAccountInfo();
                mTitle.setText(value);
                break;
            case 3:
                // birthday
                birthdayText.setText(value);
                //Update local account info
                AccountManager2.INSTANCE.setBirthday(value);
                saveAccountInfo();
                this.birthday = value;
                break;
            case 2:
                // gender
                if (value.equals("1")) {
                    genderText.setText("男");
                    //Update local account info
                    AccountManager2.INSTANCE.setGender("男");
                } else if (value.equals("2")) {
                    genderText.setText("女");
                    //Update local account info
                    AccountManager2.INSTANCE.setGender("女");
                }
                saveAccountInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Writes the shared account to storage through its own saveAccountInfo, and does nothing when
     * no account is loaded.
     */
    public void saveAccountInfo(){
        if(AccountManager2.INSTANCE.getAccountInfo() != null) {
            AccountManager2.INSTANCE.getAccountInfo().saveAccountInfo(this);
        }
    }
    @Override
    public void showNetworkError() {
        ToastHelper.show(this, getString(R.string.network_is_invalid));
    }

}
