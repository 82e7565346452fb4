/*
 * Entry screen that gates the app behind a one-time consent dialog. onCreate reads the "first"
 * preference: on first run it shows a non-cancelable dialog whose text embeds clickable
 * privacy-policy and agreement links to WebActivity, and confirming stores false and opens
 * RedmagicKyiActivity; on later runs it opens that activity at once. Each resume sets a preview
 * image from assets as the background, and onDestroy recycles that bitmap.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.user.util.SharedPrefsHelper;
import cn.dradaria.redmagickyi.user.ui.WebActivity;

import java.io.IOException;
import java.io.InputStream;

public class RedmagicStartActivity extends FragmentActivity {

    private RelativeLayout backgroundLayout;
    private Bitmap previewBitmap;
    private Dialog ctaDialog;
    private InputStream previewStream;

    private void showCtaDialog() {
        View headerView = LayoutInflater.from(this).inflate(R.layout.dialog_cta, null);

        // 退出
        Button closeButton = headerView.findViewById(R.id.footer_close_button);
        // Closing saves nothing, so the dialog appears again on the next launch.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 继续
        Button confirmButton = headerView.findViewById(R.id.footer_confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored before leaving so later launches skip the dialog.
                SharedPrefsHelper.put(RedmagicStartActivity.this, "first", false);
                ctaDialog.dismiss();
                openMainActivity();
            }
        });
        TextView textView = headerView.findViewById(R.id.agreement);
        textView.setText(getResources().getString(R.string.allow_permissions));

        // 隐私政策
        SpannableString policyText = new SpannableString(getResources().getString(R.string.privacy_policy));
        PrivacyPolicySpan policySpan = new PrivacyPolicySpan(this);
        // The span covers the whole link string, and EXCLUSIVE_EXCLUSIVE keeps text appended next
        // to it from joining the link.
        policyText.setSpan(policySpan, 0, policyText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.append(policyText);
        // 与
        textView.append(getResources().getString(R.string.and));
        // 服务协议
        SpannableString agreementText = new SpannableString(getResources().getString(R.string.agreement));
        AgreementSpan agreementSpan = new AgreementSpan(this);
        agreementText.setSpan(agreementSpan, 0, agreementText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.append(agreementText);
        textView.append("。");
        textView.append(getResources().getString(R.string.click_agree));

        // A transparent highlight removes the tap flash; the movement method is what routes taps
        // to the spans' onClick.
        textView.setHighlightColor(getResources().getColor(R.color.transparent));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        ctaDialog = new Dialog(this, R.style.ctaDialog);
        ctaDialog.setContentView(headerView);
        // Back cannot dismiss the dialog, so the user must choose close or confirm.
        ctaDialog.setCancelable(false);
        ctaDialog.show();
    }

    /**
     * Finishing removes this screen from the back stack, so back from the main screen does not
     * return here.
     */
    public void openMainActivity() {
        Intent intent = new Intent(RedmagicStartActivity.this, RedmagicKyiActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Errors from opening or decoding are only printed; only a failing close() reaches the caller.
     */
    public void loadPreviewBackground() throws IOException {
        try {
            previewStream = getAssets().open("image/3004_preview.png");
            previewBitmap = BitmapFactory.decodeStream(previewStream);
            BitmapDrawable previewDrawable = new BitmapDrawable(getResources(), previewBitmap);
            backgroundLayout.setBackground(previewDrawable);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (previewStream != null) {
                previewStream.close();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_redmagic_start);
        // The default true makes a missing preference count as a first run.
        boolean first = (boolean) SharedPrefsHelper.get(RedmagicStartActivity.this, "first", true);
        if (first) {
            showCtaDialog();
        } else {
            openMainActivity();
        }
        // Set here, before onResume uses it in loadPreviewBackground.
        backgroundLayout = findViewById(R.id.start_bg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the pixels of the last decoded background.
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            loadPreviewBackground();
        } catch (IOException ie) {
            Log.i("RedmagicStartActivity", "onCreate ERROR !!" + ie.getMessage());
            openMainActivity();
            ie.printStackTrace();
        }
    }

    // 隐私政策
    public class PrivacyPolicySpan extends ClickableSpan {

        private Context context;

        public PrivacyPolicySpan(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View arg0) {
            Intent intent = new Intent(RedmagicStartActivity.this, WebActivity.class);
            intent.putExtra("load_url", "https://account.vendor.example/res/html/general_privacy_policy.html");
            intent.putExtra("load_title", getString(R.string.privacy_policy));
            startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            super.updateDrawState(paint);
            paint.setColor(getColor(R.color.color_red_100));
            paint.setUnderlineText(true);
        }
    }

    // 协议服务
    public class AgreementSpan extends ClickableSpan {

        private Context context;

        public AgreementSpan(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View arg0) {
            Intent intent = new Intent(RedmagicStartActivity.this, WebActivity.class);
            intent.putExtra("load_url", "https://account.vendor.example/res/html/agreement.html");
            intent.putExtra("load_title", getString(R.string.agreement));
            startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            super.updateDrawState(paint);
            paint.setColor(getColor(R.color.color_red_100));
            paint.setUnderlineText(true);
        }
    }
}
