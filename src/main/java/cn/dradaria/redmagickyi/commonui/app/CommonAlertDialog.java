/*
 * Dialog whose content is built by the AlertController held in alert. The Builder collects
 * settings in an AlertController.AlertParams. create() constructs the dialog, copies those
 * settings into its controller with apply, then sets cancel behaviour and listeners. onCreate has
 * the controller install the layout, and onStart resizes the window when a width ratio was set.
 * Key events go to the controller first and reach Dialog only when it does not consume them.
 */
package cn.dradaria.redmagickyi.commonui.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import cn.dradaria.redmagickyi.R;

/**
 * An alert dialog drawn by AlertController: title, message or list, a custom body view and up to
 * three buttons. Content set before show() is laid out when the dialog is created.
 */
public class CommonAlertDialog extends Dialog {

    final AlertController alert;
    /**
     * A negative value means unset; onStart applies only a ratio above 0, so 0 or -1 keep the
     * theme's width.
     */
    private float widthRatio = -1f;

    /**
     * Theme 0 takes the CommonAlertDialog style.
     */
    protected CommonAlertDialog(Context context, int theme) {
        // The controller is built only after super has run, because getContext() and getWindow()
        // exist only once the Dialog constructor has set them up.
        super(context, theme == 0 ? R.style.CommonAlertDialog : theme);
        alert = new AlertController(getContext(), this, getWindow());
    }

    /**
     * The view goes into the body, below the message.
     */
    public void setView(View view) {
        alert.setCustomView(view);
    }

    public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
        alert.setButton(whichButton, text, listener, null);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Setting both keeps the Dialog's own title and the controller's title in step.
        super.setTitle(title);
        alert.setTitle(title);
    }

    /**
     * The window's width as a share of the screen width, applied when the dialog starts.
     */
    public void setWidthRatio(float widthRatio) {
        this.widthRatio = widthRatio;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alert.installContent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (widthRatio > 0f) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Example: widthPixels 1080 and ratio 0.85 give 918.0, and the cast truncates it to
            // 918. A ratio above 1 is applied as is, giving a window wider than the screen.
            params.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * widthRatio);
            getWindow().setAttributes(params);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The || short-circuits, so when the controller consumes the key, Dialog's own key
        // handling is skipped.
        return alert.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return alert.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    public static class Builder {

        private final AlertController.AlertParams params;
        private final int theme;

        public Builder(Context context) {
            this(context, 0);
        }

        /**
         * A theme of 0 is passed on to the dialog constructor, which swaps in the
         * CommonAlertDialog style.
         */
        public Builder(Context context, int theme) {
            this.params = new AlertController.AlertParams(context);
            this.theme = theme;
        }

        public Builder setTitle(int titleId) {
            params.title = params.context.getText(titleId);
            return this;
        }

        public Builder setMessage(int messageId) {
            params.message = params.context.getText(messageId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            params.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            params.cancelable = cancelable;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            params.positiveButtonText = params.context.getText(textId);
            params.positiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            params.negativeButtonText = params.context.getText(textId);
            params.negativeButtonListener = listener;
            return this;
        }

        /**
         * A click on an item calls the listener with its index, then dismisses the dialog.
         */
        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            params.items = items;
            params.itemClickListener = listener;
            return this;
        }

        public Builder setView(View view) {
            params.customView2 = view;
            return this;
        }

        public CommonAlertDialog create() {
            CommonAlertDialog dialog = new CommonAlertDialog(params.context, theme);
            // apply fills this dialog's controller before show(), so the settings are in place
            // when onCreate calls installContent.
            params.apply(dialog.alert);
            dialog.setCancelable(params.cancelable);
            // Outside touches cancel only a cancelable dialog; setCancelable(false) already blocks
            // every cancel.
            if (params.cancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            dialog.setOnCancelListener(params.onCancelListener);
            dialog.setOnDismissListener(params.onDismissListener);
            dialog.setOnKeyListener(params.onKeyListener);
            return dialog;
        }

        public CommonAlertDialog show() {
            CommonAlertDialog dialog = create();
            // The dialog is returned so the caller can dismiss it later; create() builds one
            // without showing it.
            dialog.show();
            return dialog;
        }
    }
}
