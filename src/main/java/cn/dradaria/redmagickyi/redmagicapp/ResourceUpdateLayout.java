/*
 * Drives an update panel found inside the given root, with a "ready" sub-layout and a
 * "downloading" sub-layout. show picks the state and fades the panel in. The update button
 * switches to downloading, which resets the progress and starts the download on the
 * AppUpgradeManager; this object is the download listener. The callbacks then move the progress
 * bar and switch between the normal icon and a blinking error icon. Tapping the panel itself
 * reports to the ResourceUpdateListener.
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
import cn.dradaria.redmagickyi.network.manager.AppUpgradeManager;
import cn.dradaria.redmagickyi.util.AnimationFactory;

import java.io.File;

public class ResourceUpdateLayout implements View.OnClickListener, AppUpgradeManager.OnDownloadListener {

    /**
     * Progress is counted in tenths of a percent, so 1000 means 100%.
     */
    private static final int PROGRESS_MAX = 1000;

    public static final int STATE_READY = 0;
    public static final int STATE_DOWNLOADING = 1;
    public interface ResourceUpdateListener {
        void onUpdateClicked(AppUpgradeManager manager);
        void onDownloadSucceeded(AppUpgradeManager manager);
    }

    private Activity activity;
    private ResourceUpdateListener listener;
    private View root;

    private int state;

    private ViewGroup readyLayout;
    private ViewGroup downloadingLayout;

    // layout_ready
    private TextView readyTitle;
    private TextView readyDetail;
    private Button updateButton;

    // layout_downloading
    private TextView downloadingDetail;
    private TextView downloadingPercent;
    private ImageView errorIcon;
    private ProgressBar progressBar;

    private AppUpgradeManager upgradeManager;

    private Animation showAnimation;
    private Animation hideAnimation;
    private AlphaAnimation fadeAnimation;

    /**
     * this.root is still null in a new object, so initViews always runs. It must run before show
     * or hide, which read root.
     */
    public ResourceUpdateLayout(Activity activity, View root, ResourceUpdateListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.showAnimation = AnimationFactory.loadFadeIn(activity);
        this.hideAnimation = AnimationFactory.loadFadeOut(activity);
        if (this.root == null) {
            initViews(root);
        }
    }

    /**
     * Any value other than the two constants only records the state and leaves both sub-layouts as
     * they are.
     */
    private void setState(int state) {
        this.state = state;
        switch (state) {
            case STATE_READY:
                this.readyLayout.setVisibility(View.VISIBLE);
                this.downloadingLayout.setVisibility(View.GONE);
                break;

            case STATE_DOWNLOADING:
                this.readyLayout.setVisibility(View.GONE);
                this.downloadingLayout.setVisibility(View.VISIBLE);
                showDownloading();
                break;
        }
    }

    /**
     * Whole percents print without a decimal: 450 shows "45%" and 455 shows "45.5%". The bar is
     * set without animation.
     */
    private void setProgress(int progress, boolean animation) {
        progressBar.setProgress(progress,false);
        this.downloadingPercent.setText((progress % 10 == 0 ? progress/10 : String.format("%.1f", (double)progress/10)) + "%");
    }

    /**
     * The panel root is the layout_resource_update child of the view passed in, and taps on it go
     * to onClick. The bar maximum is set to PROGRESS_MAX so download progress maps directly onto
     * it.
     */
    private void initViews(final View root) {
        this.root = root.findViewById(R.id.layout_resource_update);
        this.root.setOnClickListener(this);

        this.readyLayout = this.root.findViewById(R.id.layout_ready);
        this.downloadingLayout = this.root.findViewById(R.id.layout_downloading);

        this.readyTitle = this.root.findViewById(R.id.tv_ready_title);
        this.readyTitle.setText(R.string.app_version_update_layout_ready_title);
        this.readyTitle.setTypeface(RedmagickyiApplication.getTitleTypeface());
        this.readyTitle.setSelected(true);
        this.readyDetail = this.root.findViewById(R.id.tv_ready_detail);
        this.readyDetail.setSelected(true);
        this.updateButton = this.root.findViewById(R.id.btn_ready_update);
        this.updateButton.setTypeface(RedmagickyiApplication.getTitleTypeface());
        this.updateButton.setOnClickListener(this);
        this.updateButton.setSelected(true);
        this.downloadingDetail = this.root.findViewById(R.id.tv_downloading_detail);
        this.downloadingDetail.setSelected(true);
        this.downloadingPercent = this.root.findViewById(R.id.tv_downloading_percent);
        this.downloadingPercent.setTypeface(RedmagickyiApplication.getTitleTypeface());
        this.downloadingPercent.setSelected(true);
        this.errorIcon = this.root.findViewById(R.id.img_downloading_error_icon);
        this.progressBar = this.root.findViewById(R.id.progress_downloading);
        this.progressBar.setMax(PROGRESS_MAX);
    }

    /**
     * Clears any error blinking and resets the icon, bar drawable and progress to 0. The download
     * starts only if show was given a non-null manager.
     */
    private void showDownloading() {
        stopAnimation(this.errorIcon);
        this.errorIcon.setImageDrawable(this.activity.getResources().getDrawable(R.mipmap.resource_update_layout_downloading_icon));
        this.progressBar.setProgressDrawableTiled(this.activity.getResources().getDrawable(R.drawable.progressbar_resource_update_layout_bg));
        setProgress(0, false);
        if (this.upgradeManager != null) {
            this.upgradeManager.startDownload(this);
        }
    }

    /**
     * The animation is built once: a 500 ms fade from opaque to transparent that reverses and
     * repeats without end. It starts only when the view has no animation, so repeated failures do
     * not restart it until stopAnimation clears it.
     */
    private void startBlinking(View view) {
        if (this.fadeAnimation == null) {
            fadeAnimation = new AlphaAnimation(1.0f, 0.0f);

            // animation duration
            fadeAnimation.setDuration(500);

            // keep the transformation when the animation stops
            fadeAnimation.setFillAfter(true);
            fadeAnimation.setFillBefore(true);

            // restart backward after forward ends, repeat indefinitely
            fadeAnimation.setRepeatMode(Animation.REVERSE);
            fadeAnimation.setRepeatCount(Animation.INFINITE);
        }

        // if there's no animation assigned, assign blink animation
        if (view.getAnimation() == null) {
            view.startAnimation(fadeAnimation);
        }
    }

    private void stopAnimation(View view) {
        view.clearAnimation();
    }

    public int getState() {
        return this.state;
    }

    /**
     * The manager is stored even when the panel is already visible; in that case the state is left
     * unchanged and false is returned.
     */
    public boolean show(int state, AppUpgradeManager upgradeManager) {
        this.upgradeManager = upgradeManager;
        if (this.root.getVisibility() == View.VISIBLE) {
            return false;
        }

        setState(state);
        root.setVisibility(View.VISIBLE);
        root.startAnimation(showAnimation);
        return true;
    }

    /**
     * The view is made invisible first. A running animation still draws, so the non-immediate path
     * shows a fade-out. The listener is cleared so nothing reacts to the end of the fade.
     */
    public boolean hide(boolean immediate) {
        if (this.root.getVisibility() != View.VISIBLE) {
            return false;
        }

        this.root.setVisibility(View.INVISIBLE);

        if (!immediate) {
            this.hideAnimation.setAnimationListener(null);
            this.root.startAnimation(this.hideAnimation);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // The update button starts the download. A tap elsewhere on the panel is reported to the
        // listener with the current manager.
        switch (view.getId()) {
            case R.id.btn_ready_update:
                setState(STATE_DOWNLOADING);
                break;

            case R.id.layout_resource_update:
                if (this.listener != null) {
                    this.listener.onUpdateClicked(upgradeManager);
                }
                break;
        }
    }

    /**
     * The state stays downloading; only the icon and bar switch to the error look, and the icon
     * blinks.
     */
    @Override
    public void onDownloadFailed() {
         startBlinking(this.errorIcon);
         this.errorIcon.setImageDrawable(this.activity.getResources().getDrawable(R.mipmap.resource_update_layout_error_icon));
         this.progressBar.setProgressDrawableTiled(this.activity.getResources().getDrawable(R.drawable.progressbar_resource_update_layout_error_bg));
    }

    /**
     * Jumps straight to PROGRESS_MAX, so only success shows "100%".
     */
    @Override
    public void onDownloadSuccess(File file) {
        setProgress(PROGRESS_MAX, true);
        if (this.listener != null) {
            listener.onDownloadSucceeded(upgradeManager);
        }
    }

    /**
     * Progress is capped at 999, so a report of 1000 shows "99.9%" until onDownloadSuccess. Any
     * progress report also stops error blinking and restores the normal icon and bar.
     */
    @Override
    public void onDownloading(int progress) {
        stopAnimation(this.errorIcon);
        this.errorIcon.setImageDrawable(this.activity.getResources().getDrawable(R.mipmap.resource_update_layout_downloading_icon));
        this.progressBar.setProgressDrawableTiled(this.activity.getResources().getDrawable(R.drawable.progressbar_resource_update_layout_bg));
        setProgress(Math.min(PROGRESS_MAX - 1,progress), true);
    }
}
