/*
 * Asks whether to download a resource update. It shows how much data remains and reports the
 * user's choice together with the ResourceUpgradeManager that belongs to that resource.
 * showResourceInfo keeps one manager per resource item, cancelling and replacing it when a
 * different item arrives, then formats the size and shows the dialog. The update button confirms
 * only while a network is connected. show() clears the flag and dismiss() reports it.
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
import cn.dradaria.redmagickyi.network.manager.ResourceUpgradeManager;
import cn.dradaria.redmagickyi.network.model.ResourceResponse;
import cn.dradaria.redmagickyi.util.ToastUtils;
import cn.dradaria.redmagickyi.util.TouchEffectOverlay;
import cn.dradaria.redmagickyi.view.BaseFullScreenDialog;

import java.math.BigDecimal;
import java.util.Locale;

public class ResourceUpdateDialog extends BaseFullScreenDialog implements View.OnClickListener {
    public interface OnResourceUpdateDialogListener {
        void onDismissed(boolean confirm, ResourceUpgradeManager data);
    }

    private TextView detailText;
    private Button cancelButton;
    private Button updateButton;

    private TextView titleText;
    private OnResourceUpdateDialogListener listener;
    private boolean confirmed;

    private ResourceUpgradeManager manager;

    public ResourceUpdateDialog(Context context, OnResourceUpdateDialogListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public int getContentLayoutId() {
        return R.layout.dialog_resource_update;
    }

    @Override
    public void onContentReady(Window window) {
        titleText = (TextView) findViewById(R.id.tv_title);
        titleText.setTypeface(RedmagickyiApplication.getTitleTypeface());
        titleText.setSelected(true);
        detailText = (TextView) findViewById(R.id.tv_detail);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setTypeface(RedmagickyiApplication.getTitleTypeface());
         cancelButton.setSelected(true);
        cancelButton.setOnClickListener(this);
        updateButton = (Button) findViewById(R.id.btn_update);
        updateButton.setTypeface(RedmagickyiApplication.getTitleTypeface());
         updateButton.setSelected(true);
        updateButton.setOnClickListener(this);
        // A null result counts as Wi-Fi and gets the default label; only an explicit false selects
        // the not-on-Wi-Fi label.
        Boolean result = NetworkUtils.isWifiConnected(getContext());
        if (result == null || result) {
            updateButton.setText(R.string.resource_update_dialog_btn_update_default);
        } else {
            updateButton.setText(R.string.resource_update_dialog_btn_update_not_wifi);
        }
    }

    public void showResourceInfo(ResourceResponse.OnlineResourceBotItem data) {
        if (data != null) {
            // An item equal to the current manager's data reuses that manager, so its
            // pre-downloaded size is kept. A different item cancels the old manager before
            // creating a new one.
            if (manager == null || !data.equals(manager.getBundleData())) {
                if (manager != null) {
                    manager.cancel();
                }
                manager = new ResourceUpgradeManager(data);
            }
            // bytes still to download
            long remainingByte = data.getFile_size() - manager.getDownloadTask().getPreDownloadSize();

            double sizeByte = remainingByte;
            String result;
            // Anything under 10485.76 bytes shows as a fixed "0.01M". For example, 5000 bytes, or
            // a negative remainder when more was pre-downloaded than the file size, both show
            // "0.01M".
            if (sizeByte < 1024 * 10.24) {
                result = new BigDecimal(String.format(Locale.US, "%.2f", 0.01)).stripTrailingZeros().toPlainString() + "M";
            } else if (remainingByte >= 1024 * 1024 * 100) {
                if (remainingByte < 1024 * 1024 * 1024) {
                    result = remainingByte / 1024 / 1024 + "M";
                } else {
                    // At 1 GiB or more, two decimals are kept and trailing zeros dropped. For
                    // example, 1610612736 bytes gives "1.50", which becomes "1.5G".
                    result = new BigDecimal(String.format(Locale.US, "%.2f", sizeByte / 1024d / 1024 / 1024)).stripTrailingZeros().toPlainString() + "G";
                }
            } else {
                // In the middle range the value keeps at most two decimals. For example, 1572864
                // bytes gives "1.5M", and 10485760 bytes gives "10.00"; toPlainString turns that
                // into "10M" rather than "1E+1M".
                result = new BigDecimal(String.format(Locale.US, "%.2f", sizeByte / 1024d / 1024)).stripTrailingZeros().toPlainString() + "M";
            }
            detailText.setText(getContext().getString(R.string.resource_update_dialog_detail, result));
            // Showing happens only here, and only for non-null data. show() also resets confirmed.
            show();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (listener != null) {
            // manager is null if showResourceInfo never received data.
            listener.onDismissed(confirmed, manager);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        TouchEffectOverlay.getInstance(getContext()).onTouch(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_update:
                // Without a network the dialog shows a toast and stays open. Otherwise it sets
                // confirmed and falls through to the cancel case, which dismisses.
                if (!NetworkUtils.isNetworkConnected(getContext())) {
                    ToastUtils.makeToast(getContext(), getContext().getString(R.string.net_work_bad), Toast.LENGTH_LONG).show();
                    return;
                }
                confirmed = true;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public void show() {
        TouchEffectOverlay.getInstance(getContext()).hide();
        // Clearing the flag keeps a reshown dialog from reporting an earlier confirmation.
        confirmed = false;
        super.show();
    }
}
