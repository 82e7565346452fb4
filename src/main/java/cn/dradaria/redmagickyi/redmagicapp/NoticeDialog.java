/*
 * Shows a notice in a full-screen dialog. It inflates one of two inner layouts by notice type and
 * fills in the image, title, date range and HTML body. In type 1 the web content starts hidden
 * behind an enter area; tapping that area shows the content, and the back key or close icon hides
 * it again before a second close dismisses the dialog. In type 2 the web content is visible at
 * once, inside a scroll view linked to its own scroll bar. The listener hears about dismissal and
 * changes to the don't-remind checkbox, and dismiss() also destroys the web content loader.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.network.bean.NoticeBean;
import cn.dradaria.redmagickyi.util.TouchEffectOverlay;
import cn.dradaria.redmagickyi.util.WebViewHelper;
import cn.dradaria.redmagickyi.view.BaseFullScreenDialog;
import cn.dradaria.redmagickyi.view.NBScrollView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NoticeDialog extends BaseFullScreenDialog
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    public interface OnNoticeDialogListener {
        void onDismissed();
        void onDontRemindChanged(boolean isChecked);
    }

    private final NoticeBean notice;

    private FrameLayout container;

    private ImageView bigPicture;
    private ImageView closeIcon;

    private TextView titleText;
    private TextView dateText;
    private CheckBox dontRemindCheckBox;
    private WebView contentWebView;

    private ViewGroup enterLayout;
    private TextView enterText;

    private OnNoticeDialogListener listener;
    private WebViewHelper contentLoader;

    public NoticeDialog(Context context, NoticeBean notice, OnNoticeDialogListener listener) {
        super(context);
        this.notice = notice;
        this.listener = listener;
        // On release of the back key, the result of applyImmersiveFlags decides whether the key is
        // consumed. True means an expanded type-1 notice was collapsed; false lets the normal back
        // handling close the dialog.
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    return applyImmersiveFlags();
                }
                return false;
            }
        });
        // populateContent inflates into container, which is only assigned in onContentReady. That
        // callback must therefore have run during super(context) for the content to be attached.
        populateContent();
    }

    /**
     * The value is epoch milliseconds, as Date(long) expects. It is formatted with the pattern
     * from a string resource and the default locale.
     */
    private String formatDate(long value) {
        Date date = new Date(value);
        String format = getContext().getString(R.string.notice_dialog_layout_date_format);
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        return dateFormat.format(date);
    }

    private void populateContent() {
        View contentView = null;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Only types 1 and 2 assign bigPicture, titleText, dateText and contentWebView, and the
        // code after the switch dereferences all of them. The notice type must therefore be one of
        // these two.
        switch (notice.getType()) {
            case 1:
                contentView = inflater.inflate(R.layout.layout_notice_activity, container);
                bigPicture = (ImageView) contentView.findViewById(R.id.img_layout_activity_big_picture);
                titleText = (TextView) contentView.findViewById(R.id.tv_layout_activity_title);
                titleText.setTypeface(RedmagickyiApplication.getTitleTypeface());
                dateText = (TextView) contentView.findViewById(R.id.tv_layout_activity_date);
                enterLayout = (ViewGroup) contentView.findViewById(R.id.layout_activity_enter);
                enterLayout.setOnClickListener(this);
                enterText = (TextView) contentView.findViewById(R.id.tv_layout_activity_enter);
                enterText.setTypeface(RedmagickyiApplication.getTitleTypeface());
                enterText.setSelected(true);
                contentWebView = (WebView) contentView.findViewById(R.id.webView_layout_activity_content);
                // The type-1 body starts hidden; the enter area reveals it in onClick.
                contentWebView.setVisibility(View.GONE);
                break;
            case 2:
                contentView = inflater.inflate(R.layout.layout_notice_notice, container);
                bigPicture = (ImageView) contentView.findViewById(R.id.img_layout_notice_big_picture);
                titleText = (TextView) contentView.findViewById(R.id.tv_layout_notice_title);
                titleText.setTypeface(RedmagickyiApplication.getTitleTypeface());
                titleText.setSelected(true);
                dateText = (TextView) contentView.findViewById(R.id.tv_layout_notice_date);
                contentWebView = (WebView) contentView.findViewById(R.id.webView_layout_notice_content);
                NBScrollView scrollView = (NBScrollView) contentView.findViewById(R.id.scrollview);
                NBScrollView.NBScrollBar scrollBar = (NBScrollView.NBScrollBar) contentView.findViewById(R.id.scrollbar);
                // Links the custom scroll view to its separate scroll bar view in the type-2
                // layout.
                scrollView.setScrollBar(scrollBar);
                break;
        }

        bigPicture.setImageURI(Uri.fromFile(new File(notice.getImagePath())));
        titleText.setText(notice.getTitle());
        // Produces a range such as "<begin> - <end>", with both ends formatted by the same
        // pattern.
        dateText.setText(formatDate(notice.getBegin()) + " - " + formatDate(notice.getEnd()));
        // The helper wraps whichever WebView the chosen layout supplied, and it then renders the
        // notice HTML.
        if (contentLoader == null) {
            contentLoader = new WebViewHelper(contentWebView, null);
        }
        contentLoader.loadHtml(notice.getContent());
    }

    @Override
    public int getContentLayoutId() {
        return R.layout.dialog_notice;
    }

    @Override
    public void onContentReady(Window window) {
        container = (FrameLayout) findViewById(R.id.notice_container);
        dontRemindCheckBox = (CheckBox) findViewById(R.id.cb_dont_remind);
        dontRemindCheckBox.setOnCheckedChangeListener(this);
        closeIcon = (ImageView) findViewById(R.id.img_close_icon);
        closeIcon.setOnClickListener(this);
    }

    /**
     * Calls made before onContentReady has bound the checkbox are ignored. A call that changes the
     * state also reaches onCheckedChanged and so the listener.
     */
    public void setDontRemindChecked(boolean checked) {
        if (dontRemindCheckBox != null) {
            dontRemindCheckBox.setChecked(checked);
        }
    }

    /**
     * Works as a "collapse if expanded" step. Only a type-1 notice whose web content is visible
     * gets its title, date and enter area restored and its content hidden, and only then does it
     * return true. In every other case nothing changes and it returns false.
     */
    public boolean applyImmersiveFlags() {
        if (notice.getType() == 1 &&
                contentWebView.getVisibility() == View.VISIBLE) {
            titleText.setVisibility(View.VISIBLE);
            dateText.setVisibility(View.VISIBLE);
            enterLayout.setVisibility(View.VISIBLE);
            contentWebView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (listener != null) {
            listener.onDismissed();
        }
        if (contentLoader != null) {
            contentLoader.destroy();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        TouchEffectOverlay.getInstance(getContext()).onTouch(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (listener != null) {
            listener.onDontRemindChanged(isChecked);
        }
    }

    @Override
    public void onClick(View view) {
        // The enter area exists only in the type-1 layout. Tapping it hides the header views and
        // shows the web content, which is the state that applyImmersiveFlags reverses.
        switch (view.getId()) {
            case R.id.layout_activity_enter:
                titleText.setVisibility(View.GONE);
                dateText.setVisibility(View.GONE);
                enterLayout.setVisibility(View.GONE);
                contentWebView.setVisibility(View.VISIBLE);
                break;
            case R.id.img_close_icon:
                // With an expanded type-1 notice, the first tap collapses it and a second tap
                // dismisses. A type-2 notice is dismissed straight away.
                if (!applyImmersiveFlags()) {
                    dismiss();
                }
                break;
        }
    }

    @Override
    public void show() {
        // Hides the touch overlay before the dialog appears; later touches reach it through
        // dispatchTouchEvent.
        TouchEffectOverlay.getInstance(getContext()).hide();
        super.show();
    }
}
