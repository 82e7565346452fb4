/*
 * Shows a full-screen dialog about background location access and reports to a listener whether
 * the user confirmed. The title text is picked from the two constructor flags. show() clears the
 * confirmed flag, the update button sets it, and dismiss() passes it on after the dialog closes.
 * Each touch goes to the shared TouchEffectOverlay, and that overlay is hidden whenever the dialog
 * is shown.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.util.TouchEffectOverlay;
import cn.dradaria.redmagickyi.view.BaseFullScreenDialog;

public class BgLocationPermissionDialog extends BaseFullScreenDialog implements View.OnClickListener {
    public interface OnPermissionDialogListener {
        void onDismissed(boolean confirmed);
    }

    private TextView titleView;
    private Button cancelButton;
    private Button updateButton;
    private OnPermissionDialogListener listener;
    private boolean confirmed;

    public BgLocationPermissionDialog(Context context, boolean accessNotGranted, boolean accessCoarse, OnPermissionDialogListener listener) {
        super(context);
        this.listener = listener;
        // Views are looked up inside the constructor, so the layout from getContentLayoutId must
        // already be in place once super(context) returns.
        setupViews(accessNotGranted, accessCoarse);
    }

    private void setupViews(boolean accessNotGranted, boolean accessCoarse) {
        titleView = (TextView) findViewById(R.id.tv_title);
        // Maps the flags to a title: (true, false) gives the GPS title, (false, true) gives the
        // fine-location title, and both true or both false give the combined title.
        if (accessNotGranted && !accessCoarse) {
            titleView.setText(getContext().getString(R.string.request_bglocation_dialog_title_gps));
        } else if(!accessNotGranted && accessCoarse){
            titleView.setText(getContext().getString(R.string.request_bglocation_dialog_title_fine_location));
        } else {
            titleView.setText(getContext().getString(R.string.request_bglocation_dialog_title_all));
        }
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setTypeface(RedmagickyiApplication.getTitleTypeface());
         cancelButton.setSelected(true);
        cancelButton.setOnClickListener(this);
        updateButton = (Button) findViewById(R.id.btn_update);
        updateButton.setTypeface(RedmagickyiApplication.getTitleTypeface());
         updateButton.setSelected(true);
        updateButton.setOnClickListener(this);
    }

    @Override
    public int getContentLayoutId() {
        return R.layout.dialog_request_bglocation_permission;
    }

    @Override
    public void onContentReady(Window window) {

    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (listener != null) {
            listener.onDismissed(confirmed);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each touch event goes to the overlay first; the result returned is still the normal
        // dispatch result.
        TouchEffectOverlay.getInstance(getContext()).onTouch(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        // There is no break after the update case on purpose. It sets confirmed and then falls
        // into the cancel case, so both buttons dismiss but only update reports true.
        switch (v.getId()) {
            case R.id.btn_update:
                confirmed = true;
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public void show() {
        TouchEffectOverlay.getInstance(getContext()).hide();
        // Resetting here keeps a dialog that is shown again from reporting an earlier
        // confirmation.
        confirmed = false;
        super.show();
    }
}
