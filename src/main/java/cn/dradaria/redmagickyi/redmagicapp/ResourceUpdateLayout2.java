/*
 * Drives an in-page resource update panel that has two states. State 0 shows a ready layout with
 * an update button. State 1 shows a downloading layout and starts the download on the
 * ResourceUpgradeManager, which reports back through the OnUpgradeListener callbacks. show()
 * stores the manager and enters the requested state only when the panel is not already visible;
 * hide() makes the panel invisible, with an optional fade. Progress uses a 0–1000 scale: download
 * callbacks cap it at 999, and only a successful unzip reaches 1000 and notifies the listener with
 * the file path and version name.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.network.manager.ResourceUpgradeManager;
import cn.dradaria.redmagickyi.util.AnimationFactory;

import java.io.File;

public class ResourceUpdateLayout2 implements View.OnClickListener, ResourceUpgradeManager.OnUpgradeListener {

    public interface OnResourceUpdateActionListener {
        void onReadyUpdate(ResourceUpgradeManager data);

        void onUpdateInstalled(String info, String version);
    }

    private View rootView;
    private ViewGroup readyLayout;
    private ViewGroup downloadingLayout;
    private TextView readyTitle;
    private TextView readyDetail;
    private Button readyUpdateButton;
    private TextView downloadingDetail;
    private TextView downloadingPercent;
    private ProgressBar progressBar;
    private ImageView errorIcon;

    private Activity activity;
    private int state;
    private Animation showAnimation;
    private Animation hideAnimation;
    private AlphaAnimation blinkAnimation;
    private OnResourceUpdateActionListener listener;
    private ResourceUpgradeManager manager;

    public ResourceUpdateLayout2(Activity activityContext, View rootView, OnResourceUpdateActionListener listener) {
        this.activity = activityContext;
        this.listener = listener;
        showAnimation = AnimationFactory.loadFadeIn(activityContext);
        hideAnimation = AnimationFactory.loadFadeOut(activityContext);
        if (this.rootView == null) {
            bindViews(rootView);
        }
    }

    /**
     * Values other than 0 and 1 only store the state. Entering state 1 always restarts the
     * download from zero progress.
     */
    private void setState(int state) {
        this.state = state;
        switch (state) {
            case 0:
                readyLayout.setVisibility(View.VISIBLE);
                downloadingLayout.setVisibility(View.GONE);
                break;
            case 1:
                readyLayout.setVisibility(View.GONE);
                downloadingLayout.setVisibility(View.VISIBLE);
                startDownload();
                break;
        }
    }

    /**
     * @param progress [0-1000]
     */
    private void setProgress(int progress, boolean animate) {
        progressBar.setProgress(progress, false);
        // Divides the 0–1000 progress by ten to get a percentage. For example, 450 gives "45%" and
        // 457 gives "45.7%". The format uses the default locale, so the decimal separator can
        // vary.
        downloadingPercent.setText((progress % 10 == 0 ? (progress / 10) : String.format("%.1f", progress / 10d)) + "%");
    }

    private void bindViews(View rootView) {
        // The panel root is the child with id layout_resource_update, not the view that was passed
        // in. Every later lookup and the show and hide calls use this child.
        this.rootView = rootView.findViewById(R.id.layout_resource_update);
        this.rootView.setOnClickListener(this);

        readyLayout = (ViewGroup) this.rootView.findViewById(R.id.layout_ready);
        downloadingLayout = (ViewGroup) this.rootView.findViewById(R.id.layout_downloading);

        //readyLayout
        readyTitle = (TextView) this.rootView.findViewById(R.id.tv_ready_title);
        readyTitle.setTypeface(RedmagickyiApplication.getTitleTypeface());
        readyTitle.setSelected(true);
        readyDetail = (TextView) this.rootView.findViewById(R.id.tv_ready_detail);
        readyDetail.setSelected(true);
        readyUpdateButton = (Button) this.rootView.findViewById(R.id.btn_ready_update);
        readyUpdateButton.setTypeface(RedmagickyiApplication.getTitleTypeface());
        readyUpdateButton.setOnClickListener(this);
         readyUpdateButton.setSelected(true);

        //downloadingLayout
        downloadingDetail = (TextView) this.rootView.findViewById(R.id.tv_downloading_detail);
        downloadingDetail.setSelected(true);
        downloadingPercent = (TextView) this.rootView.findViewById(R.id.tv_downloading_percent);
        downloadingPercent.setTypeface(RedmagickyiApplication.getTitleTypeface());
       downloadingPercent.setSelected(true);
        errorIcon = (ImageView) this.rootView.findViewById(R.id.img_downloading_error_icon);

        progressBar = (ProgressBar) this.rootView.findViewById(R.id.progress_downloading);
        // A maximum of 1000 lets the bar and the label show tenths of a percent.
        progressBar.setMax(1000);
    }

    private void startDownload() {
        // Clears any error blink and error images left by an earlier failure before progress is
        // reset to 0. Without a manager, only the visuals are reset.
        stopBlink(errorIcon);
        errorIcon.setImageDrawable(activity.getResources().getDrawable(R.mipmap.resource_update_layout_downloading_icon));
        progressBar.setProgressDrawableTiled(activity.getResources().getDrawable(R.drawable.progressbar_resource_update_layout_bg));
        setProgress(0, false);
        if (manager != null) {
            manager.startDownload(this);
        }
    }

    private void startBlink(View view) {
        // The blink animation is built once and reused. It fades alpha from 1 to 0 over 500 ms and
        // reverses forever.
        if (blinkAnimation == null) {
            blinkAnimation = new AlphaAnimation(1f, 0f);
            blinkAnimation.setDuration(500L);
            blinkAnimation.setFillAfter(true);
            blinkAnimation.setFillBefore(true);
            blinkAnimation.setRepeatMode(Animation.REVERSE);
            blinkAnimation.setRepeatCount(Animation.INFINITE);
        }
        // If an animation is already attached, it is not started again, so repeated failures do
        // not restart the blink.
        if (view.getAnimation() == null) {
            view.startAnimation(blinkAnimation);
        }
    }

    private void stopBlink(View view) {
        view.clearAnimation();
    }

    public int getState() {
        return state;
    }

    public boolean show(int initialState, ResourceUpgradeManager data) {
        // The manager is replaced even when the panel is already visible and the call returns
        // false without changing state.
        this.manager = data;
        if (rootView.getVisibility() == View.VISIBLE) {
            return false;
        }
        setState(initialState);
        rootView.setVisibility(View.VISIBLE);
        rootView.startAnimation(showAnimation);
        return true;
    }

    public boolean hide(boolean immediate) {
        if (rootView.getVisibility() != View.VISIBLE) {
            return false;
        }
        // The view is marked invisible first; the fade-out is only started when immediate is
        // false. Clearing the listener on the shared hide animation means no earlier callback
        // fires.
        rootView.setVisibility(View.INVISIBLE);
        if (!immediate) {
            hideAnimation.setAnimationListener(null);
            rootView.startAnimation(hideAnimation);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // The button has its own click listener, so its taps go only to the button case and do not
        // reach the root case. A tap anywhere else on the panel hands the manager to the listener.
        switch (v.getId()) {
            case R.id.btn_ready_update:
                setState(1);
                break;
            case R.id.layout_resource_update:
                if (listener != null) {
                    listener.onReadyUpdate(manager);
                }
                break;
        }
    }

    @Override
    public void onDownloadFailed() {
        // Switches the icon and bar to their error images and starts blinking the icon until the
        // next progress callback or a restart.
        startBlink(errorIcon);
        errorIcon.setImageDrawable(activity.getResources().getDrawable(R.mipmap.resource_update_layout_error_icon));
        progressBar.setProgressDrawableTiled(activity.getResources().getDrawable(R.drawable.progressbar_resource_update_layout_error_bg));
    }

    @Override
    public void onDownloadSuccess(File file) {
        // Completing the download stops at 999, shown as "99.9%", because 1000 is kept for a
        // successful unzip.
        setProgress(999, true);
    }

    @Override
    public void onDownloading(int percent) {
        // Each progress callback undoes any error look, so a download that resumes shows normal
        // visuals again.
        stopBlink(errorIcon);
        errorIcon.setImageDrawable(activity.getResources().getDrawable(R.mipmap.resource_update_layout_downloading_icon));
        progressBar.setProgressDrawableTiled(activity.getResources().getDrawable(R.drawable.progressbar_resource_update_layout_bg));
        // The value goes straight onto the 0–1000 scale, clamped at 999.
        setProgress(Math.min(999, percent), true);
    }

    @Override
    public void onUnzipFailed() {

    }

    @Override
    public void onUnzipSuccess(File file) {
        // 1000 is shown as "100%". This path relies on manager being set, because the listener
        // receives its version name.
        setProgress(1000, true);
        if (listener != null) {
            listener.onUpdateInstalled(file.getPath(), manager.getBundleData().getVersion_name());
        }
    }
}
