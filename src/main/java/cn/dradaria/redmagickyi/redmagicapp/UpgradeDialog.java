/*
 * Shows a full-screen dialog offering an app update, with the remaining download size and an
 * update button whose text depends on Wi-Fi. showUpdateInfo stores the manager, fills in the size
 * text and shows the dialog. show() resets the updated flag and dismiss() reports it, so each
 * showing ends in exactly one callback saying whether the user chose to update. Touch events also
 * go to a shared TouchEffectOverlay.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.network.manager.AppUpgradeManager;
import cn.dradaria.redmagickyi.util.ToastUtils;
import cn.dradaria.redmagickyi.util.TouchEffectOverlay;
import cn.dradaria.redmagickyi.view.BaseFullScreenDialog;

import java.math.BigDecimal;
import java.util.Locale;

public class UpgradeDialog extends BaseFullScreenDialog implements View.OnClickListener {
    /**
     * Told about every dismiss, whether it comes from cancel, from update, or from elsewhere.
     */
    private UpgradeCallback callback;

    private TextView titleView;
    private TextView detailView;

    private Button cancelButton;
    private Button updateButton;

    /**
     * Set to true only by an update click made while the network is connected, and reset to false
     * by each show().
     */
    private boolean updated;
    private AppUpgradeManager upgradeManager;

    public UpgradeDialog(Context context, UpgradeCallback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    public int getContentLayoutId() {
        return R.layout.dialog_resource_update;
    }

    @Override
    public void onContentReady(Window window) {
        titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.app_version_update_dialog_title);
        titleView.setTypeface(RedmagickyiApplication.getTitleTypeface());
        titleView.setSelected(true);
        detailView = findViewById(R.id.tv_detail);
        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setTypeface(RedmagickyiApplication.getTitleTypeface());
        cancelButton.setSelected(true);
        cancelButton.setOnClickListener(this);
        updateButton = findViewById(R.id.btn_update);
        updateButton.setTypeface(RedmagickyiApplication.getTitleTypeface());
        updateButton.setSelected(true);
        updateButton.setOnClickListener(this);

        // A null Wi-Fi result is treated like Wi-Fi and gets the default button text; only an
        // explicit false shows the not-Wi-Fi text.
        Boolean networkAvailable = NetworkUtils.isWifiConnected(getContext());
        if (networkAvailable == null || networkAvailable) {
            updateButton.setText(R.string.resource_update_dialog_btn_update_default);
        } else {
            updateButton.setText(R.string.resource_update_dialog_btn_update_not_wifi);
        }
    }

    /**
     * A null manager does nothing and does not show the dialog. The size is the APK size minus
     * what was already downloaded.
     */
    public void showUpdateInfo(AppUpgradeManager upgradeManager) {
        if (upgradeManager != null) {
            this.upgradeManager = upgradeManager;
            long totalSize = upgradeManager.getVersionData().getApkSize() - upgradeManager.getDownloadTask().getPreDownloadSize();
            // Exactly 0 bytes left shows the "already downloaded" text instead of a size.
            if (totalSize == 0) {
                detailView.setText(getContext().getString(R.string.app_version_update_dialog_detail_downloaded));
            } else  {
                String sizeString = null;
                // Below 10485.76 bytes (0.01 of 1024×1024) it always shows "0.01M"; a negative
                // remainder also falls into this branch.
                if (totalSize < 10485.76) { // anything below 0.01M is shown as 0.01M
                    BigDecimal decimal = new BigDecimal(String.format(Locale.US, "%.2f", 0.01));
                    sizeString = decimal.stripTrailingZeros().toPlainString() + "M";
                } else if (totalSize < 100 * 1024 * 1024) {
                    // Two decimals with trailing zeros removed: 1572864 bytes gives "1.50", which
                    // becomes "1.5M", and 5242880 bytes gives "5M".
                    BigDecimal decimal = new BigDecimal(String.format(Locale.US, "%.2f", totalSize / 1024.0 / 1024.0));
                    sizeString = decimal.stripTrailingZeros().toPlainString() + "M";
                } else if (totalSize < 1024 * 1024 * 1024) {
                    // Integer division cuts off the fraction: 150000000 bytes gives 143 and shows
                    // "143M".
                    sizeString = totalSize / 1024 / 1024 + "M";
                } else {
                    // From 1024³ bytes upward the size shows in G with up to two decimals, for
                    // example 1610612736 bytes gives "1.5G".
                    BigDecimal decimal = new BigDecimal(String.format(Locale.US, "%.2f", totalSize / 1024.0 / 1024 / 1024));
                    sizeString = decimal.stripTrailingZeros().toPlainString() + "G";
                }
                detailView.setText(getContext().getString(R.string.resource_update_dialog_detail, sizeString));
            }
            show();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (callback != null) {
            // Hands back the manager set by showUpdateInfo, which is null if the dialog was shown
            // without it.
            callback.onDismiss(updated, upgradeManager);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        TouchEffectOverlay.getInstance(getContext()).onTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_update:
                // Without a connection it shows a toast and breaks out before dismiss(), so the
                // dialog stays open and updated stays false.
                if (NetworkUtils.isNetworkConnected(getContext())) {
                    updated = true;
                } else {
                    ToastUtils.makeToast(getContext(), getContext().getString(R.string.net_work_bad), Toast.LENGTH_LONG).show();
                    break;
                }
                dismiss();
                break;
        }
    }

    @Override
    public void show() {
        TouchEffectOverlay.getInstance(getContext()).hide();
        updated = false;
        super.show();
    }

    public interface UpgradeCallback {
        void onDismiss(boolean updated, AppUpgradeManager upgradeManager);
    }
}
