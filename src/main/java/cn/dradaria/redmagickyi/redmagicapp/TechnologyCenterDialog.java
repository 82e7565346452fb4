/*
 * Shows a horizontal list of device feature entries, each included only when its feature flag
 * reports support. Entry switches are written to secure system settings, and tapping an entry
 * opens a wallpaper screen or a demo video. A content observer on secure settings watches the
 * wallpaper choice key. While the panel is paused it only records that a change arrived, and
 * onResume replays it with a short delay. The paused and pending flags are shared between the
 * observer's callback thread and the lifecycle methods under the dialog's monitor.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.adapter.TechAdapter;
import cn.dradaria.redmagickyi.commonui.owlsysaction.SwitchReporter;
import cn.dradaria.redmagickyi.model.AppEntry;
import cn.dradaria.redmagickyi.user.util.DeviceBrand;
import cn.dradaria.redmagickyi.util.AnimationFactory;
import cn.dradaria.redmagickyi.util.DeviceUtils;
import cn.dradaria.redmagickyi.util.SettingsAccess;
import cn.dradaria.redmagickyi.util.ToastUtils;
import cn.dradaria.redmagickyi.wallpaper.WallPaperUtils;

import java.util.ArrayList;
import java.util.List;

public class TechnologyCenterDialog extends AnimatedFragment
        implements View.OnClickListener, TechAdapter.TechItemListener {
    private ImageView backView;
    private ImageView backBgView;
    private TextView modelNameView;

    private RecyclerView recyclerView;
    private TechAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * The host's content layout, whose children are hidden and shown again around this panel's
     * animations.
     */
    private ViewGroup contentView = (ViewGroup) getHostActivity().findViewById(R.id.layout_gamespace);
    /**
     * Entries in display order, built in initAnimations and indexed by the same positions the
     * adapter callbacks receive.
     */
    private List<AppEntry> items;

    /**
     * Set by onPause and cleared by onResume. The observer reads it under the same lock to decide
     * whether to act now or defer.
     */
    private boolean paused;
    private WallpaperObserver wallpaperObserver;

    /**
     * Observes secure settings and reacts only to the wallpaper choice column. Passing a null
     * handler to the base constructor means onChange runs on a binder thread, which is why its
     * checks synchronize on the dialog.
     */
    private class WallpaperObserver extends ContentObserver {
        /**
         * True when a wallpaper change arrived while the panel was paused. Cleared whenever
         * handleWallpaperChange runs.
         */
        private boolean changedPending;
        /**
         * Created together with the observer, so it posts to the looper of the thread that calls
         * registerObserver.
         */
        private WallpaperHandler handler = new WallpaperHandler();

        private class WallpaperHandler extends Handler {
        }

        public WallpaperObserver() {
            super(null);
        }

        /**
         * Posts the toast and report to the handler, waiting 200 ms when replaying a deferred
         * change and 0 ms otherwise. Inside the runnable, a choice of 1 shows the interactive
         * wallpaper toast, 2 shows the battery toast, and any other value returns without
         * reporting. The pending flag is cleared right after posting, not when the runnable runs.
         */
        private void handleWallpaperChange() {
            Log.i("TechnologyCenterDialog", "Handle WallPaper Changed");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switch (WallPaperUtils.getChosenWallpaper()) {
                        case 1:
                            WallPaperUtils.showInteractiveSuccessToast(getActivity());
                            break;
                        case 2:
                            WallPaperUtils.showBatterySuccessToast(getActivity());
                            break;
                        default:
                            return;
                    }

                    SwitchReporter.getInstance(getActivity()).reportWallpaperSettings();
                }
            }, changedPending ? 200 : 0);
            changedPending = false;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // A changed URI under Settings.Secure.CONTENT_URI has the segment secure followed by
            // the column name, so index 1 is compared. URIs with fewer segments are ignored.
            List<String> pathSegments = uri.getPathSegments();
            if (null != pathSegments && pathSegments.size() > 1) {
                String columnName = pathSegments.get(1);
                if ("magic_elves_wallpaper_choosed".equals(columnName)) {
                    synchronized (TechnologyCenterDialog.this) {
                        Log.i("TechnologyCenterDialog", "Receive Wallpaper Changed, " + "index = "
                                + WallPaperUtils.getChosenWallpaper() + ", isPause = " + paused
                                + ", isWallPaperChanged = " + changedPending);
                        // While paused, only choices 1 and 2 mark a pending change. Other values
                        // are dropped and are not replayed on resume.
                        if (paused) {
                            switch (WallPaperUtils.getChosenWallpaper()) {
                                case 1:
                                case 2:
                                    changedPending = true;
                                    break;
                            }
                        } else {
                            handleWallpaperChange();
                        }
                    }
                }
            }
        }
    }

    /**
     * A null key is skipped, which covers entries built without a settings key.
     */
    private void setItemChecked(String key, int value) {
        if (null != key) {
            SettingsAccess.putSecureInt(getActivity(), key, value);
        }
    }

    /**
     * Re-reads the wallpaper status for the two wallpaper entries, types 3 and 4, and refreshes
     * the whole adapter for each one found. Other entries keep their state.
     */
    private void refreshItemState() {
        if (null != items) {
            for (AppEntry item : items) {
                switch (item.getType()) {
                    case 3:
                        item.setSelected(
                                WallPaperUtils.isUnityWallpaperSet(getActivity()));
                        adapter.notifyDataSetChanged();
                        break;
                    case 4:
                        item.setSelected(
                                WallPaperUtils.isBatteryWallpaperSet(getActivity()));
                        adapter.notifyDataSetChanged();
                        break;
                }
            }
        }
    }

    /**
     * Observes all of secure settings including descendants, so onChange has to filter by column
     * name.
     */
    private void registerObserver() {
        wallpaperObserver = new WallpaperObserver();
        getActivity().getContentResolver().registerContentObserver(Settings.Secure.CONTENT_URI, true,
                wallpaperObserver);

    }

    /**
     * The null check makes a second call do nothing. It also drops any delayed toast runnable
     * still queued on the observer's handler.
     */
    private void unregisterObserver() {
        if (null != wallpaperObserver) {
            getActivity().getContentResolver().unregisterContentObserver(wallpaperObserver);
            wallpaperObserver.handler.removeCallbacksAndMessages(null);
            wallpaperObserver = null;
        }
    }

    /**
     * Reads a switch state from secure settings, with 0 when the key is absent. Callers treat only
     * 1 as on.
     */
    private int readItemState(String key) {
        return SettingsAccess.getSecureInt(getActivity(), key, 0);
    }

    /**
     * Binds the header, the back button and a horizontally scrolling RecyclerView. The adapter is
     * attached later, by initAnimations.
     */
    private void bindViews(View view) {
        modelNameView = (TextView) view.findViewById(R.id.model_name);
        modelNameView.setTypeface(RedmagickyiApplication.getTitleTypeface());

        backBgView = (ImageView) view.findViewById(R.id.back_bg);
        backView = (ImageView) view.findViewById(R.id.back);
        // Copies the back button's pressed state to its background. Returning false lets the click
        // reach onClick.
        backView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                backBgView.setPressed(backView.isPressed());

                return false;
            }
        });
        backView.setOnClickListener(this);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        // Item 0 gets the panel's left margin. The position equal to adapter.getItemCount() - 1 gets a
        // divider on its left and the panel's right margin. Every other item gets only a divider
        // on its left. With a single item, position 0 takes the first branch and gets no right
        // margin.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(
                    Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildPosition(view);
                if (position == 0) {
                    outRect.left = getActivity().getResources().getDimensionPixelSize(
                            R.dimen.tec_center_panel_margin_left);
                } else if ((null != adapter) && (position == adapter.getItemCount() - 1)) {
                    outRect.left = getActivity().getResources().getDimensionPixelSize(
                            R.dimen.tec_center_item_divider_width);
                    outRect.right = getActivity().getResources().getDimensionPixelSize(
                            R.dimen.tec_center_panel_margin_right);
                    return;
                } else {
                    outRect.left = getActivity().getResources().getDimensionPixelSize(
                            R.dimen.tec_center_item_divider_width);
                }
                // Only the last-position branch returns early with a right margin. The other two
                // branches end here with no right inset.
                outRect.right = 0;
            }
        });
    }

    /**
     * Marks the panel active, refreshes the wallpaper entry states in case they changed elsewhere,
     * then replays a change deferred during the pause. Being synchronized with the observer's lock
     * means a change arriving now is either recorded before the check or handled directly.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();
        paused = false;
        refreshItemState();

        if (wallpaperObserver.changedPending) {
            wallpaperObserver.handleWallpaperChange();
        }
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        paused = true;
    }

    public TechnologyCenterDialog(Activity activity, Bundle params) {
        super(activity, params);
    }

    /**
     * Builds the entry list despite its name. headers sets the loop count and footers is read at
     * the same index, so footers must be at least as long; indices past 4 produce no entry.
     * Entries 0 and 1 store their secure settings key in url, are on when that setting reads 1,
     * and get a video path under video/techcenter. Entry 2 is always on, entries 3 and 4 reflect
     * the current wallpaper, and all but entry 3 are pinned.
     */
    public void initAnimations() {
        String[] headers = getActivity().getResources().getStringArray(
                R.array.tec_center_header);
        String[] footers = getActivity().getResources().getStringArray(
                R.array.tec_center_footer);
        AppEntry appInfo = null;
        items = new ArrayList<AppEntry>();

        for (int itemIndex = 0; itemIndex < headers.length; itemIndex++) {
            appInfo = null;
            switch (itemIndex) {
                case 0:
                    if (DeviceUtils.FeatureFlagsSet.isMagicPowerChargeSupported()) {
                        appInfo = new AppEntry(0);
                        appInfo.setUrl("magic_power_charge");
                        appInfo.setIcon(getActivity().getDrawable(R.mipmap.tech_center_item_preview_magic_power_charge));
                        appInfo.setCategory(String.format("video/techcenter/%s.mp4", appInfo.getUrl()));
                        appInfo.setSelected((readItemState(appInfo.getUrl())
                                == 1) ? true : false);
                        appInfo.setPinned(true);
                    }
                    break;
                case 1:
                    if (DeviceUtils.FeatureFlagsSet.isMagicAlarmClockSupported()) {
                        appInfo = new AppEntry(1);
                        appInfo.setUrl("magic_alarm_clock");
                        appInfo.setIcon(getActivity().getDrawable(R.mipmap.tech_center_item_preview_magic_alarm_clock));
                        appInfo.setCategory(String.format("video/techcenter/%s.mp4", appInfo.getUrl()));
                        appInfo.setSelected((readItemState(appInfo.getUrl())
                                == 1) ? true : false);
                        appInfo.setPinned(true);
                    }
                    break;
                case 2:
                    if (DeviceUtils.FeatureFlagsSet.isMagicLowBatterySupported()) {
                        appInfo = new AppEntry(2);
                        appInfo.setUrl(null);
                        appInfo.setIcon(getActivity().getDrawable(R.mipmap.tech_center_item_preview_magic_low_battery));
                        appInfo.setCategory(null);
                        appInfo.setSelected(true);
                        appInfo.setPinned(true);
                    }
                    break;
                case 3:
                    if (DeviceUtils.FeatureFlagsSet.isInteractiveWallpaperSupported()) {
                        appInfo = new AppEntry(3);
                        appInfo.setUrl(null);
                        appInfo.setIcon(getActivity().getDrawable(R.mipmap.tech_center_item_preview_magic_interactive_wallpaper));
                        appInfo.setCategory(null);
                        appInfo.setSelected(WallPaperUtils.isUnityWallpaperSet(
                                getActivity()));
                        appInfo.setPinned(false);
                    }
                    break;
                case 4:
                    if (DeviceUtils.FeatureFlagsSet.isBatteryWallpaperSupported()) {
                        appInfo = new AppEntry(4);
                        appInfo.setUrl(null);
                        appInfo.setIcon((Drawable) null);
                        appInfo.setCategory(null);
                        appInfo.setSelected(WallPaperUtils.isBatteryWallpaperSet(
                                getActivity()));
                        appInfo.setPinned(true);
                    }
                    break;
            }

            // With every feature supported, the resulting order is types 3, 0, 1, 2, 4.
            if (null != appInfo) {

                appInfo.setLabel(headers[itemIndex]);
                appInfo.setPackageName(footers[itemIndex]);
                // the interactive wallpaper entry is always shown first
                if (appInfo.getType() == 3) {
                    items.add(0, appInfo);
                } else {
                    items.add(appInfo);
                }

            }
        }

        // Requires bindViews to have run, because the adapter is set on recyclerView.
        adapter = new TechAdapter(getActivity(), items);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Order matters: views first, then the entry list that needs recyclerView, then the observer
     * that onResume reads.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle extras) {

        View view = inflater.inflate(R.layout.layout_technology_center, container, false);

        bindViews(view);
        initAnimations();
        registerObserver();

        Log.i("TechnologyCenterDialog", "onCreateView");

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                notifyListeners();
                break;
            default:
                break;
        }
    }

    /**
     * Closing also unregisters the wallpaper observer and discards its pending runnables.
     */
    @Override
    public void notifyListeners() {
        super.notifyListeners();
        unregisterObserver();
    }

    /**
     * Wallpaper entries open their settings screen. Every other entry plays its video, whose path
     * comes from category, and category is null for entry 2.
     */
    @Override
    public void onItemClick(View view, int position) {
        switch (items.get(position).getType()) {
            case 3:
                WallPaperUtils.openUnityActivity(getActivity());
                break;
            case 4:
                WallPaperUtils.openBatteryActivity(getActivity());
                break;
            default:
                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                intent.putExtra(VideoPlayerActivity.videoPathKey, items.get(position).getCategory());
                getActivity().startActivity(intent);
                break;
        }
    }

    /**
     * The entry's url doubles as its secure settings key, so only entries 0 and 1 write a setting.
     * Entry 0 then only reports wallpaper settings, while entry 1 reports the alarm switch and
     * then wallpaper settings. Wallpaper entries act only while the switch is pressed, so states
     * set by the adapter during binding do not change the wallpaper. Other types return without
     * reporting.
     */
    @Override
    public void onItemChecked(CompoundButton buttonView, int position, boolean isChecked) {
        String packageName = items.get(position).getUrl();
        setItemChecked(packageName, isChecked ? 1 : 0);

        switch (items.get(position).getType()) {
            case 0:
                break;
            case 1:
                SwitchReporter.getInstance(getActivity()).reportAlarmClock();
                break;
            case 3:
                // Turning the switch off restores the wallpaper. Turning it on sets the live
                // wallpaper directly, unless the reported vendor matches one of the two names
                // checked, in which case the wallpaper screen opens instead. States are refreshed
                // only after turning on.
                if (buttonView.isPressed()) {
                    if (!isChecked) {
                        WallPaperUtils.restoreWallpaper(getActivity());
                    } else {
                        String vendor = DeviceBrand.getVendor();

                        if (TextUtils.isEmpty(vendor)
                                || (!vendor.equalsIgnoreCase("vivo")
                                && !vendor.equalsIgnoreCase("iqoo"))) {
                            WallPaperUtils.setLiveWallpaper(getHostActivity(), false);
                        } else {
                            WallPaperUtils.openUnityActivity(getActivity());
                        }

                        refreshItemState();
                    }
                } else {
                    return;
                }
                break;
            case 4:
                if (buttonView.isPressed()) {
                    if (!isChecked) {
                        WallPaperUtils.restoreWallpaper(getActivity());
                    } else {
                        WallPaperUtils.setBatteryWallpaper(getActivity(), false);
                        refreshItemState();
                    }
                } else {
                    return;
                }
                break;
            default:
                return;
        }

        SwitchReporter.getInstance(getActivity()).reportWallpaperSettings();
    }


    /**
     * Pinned entries, which are every type except 3, show the locked-function toast on ACTION_DOWN
     * and return true. Other actions and unpinned entries return false.
     */
    @Override
    public boolean onItemTouch(View v, int action, MotionEvent ev, int position) {
        if (items.get(position).isPinned()
                && (ev.getAction() == MotionEvent.ACTION_DOWN)) {
            ToastUtils.makeToast(getActivity(),
                    R.string.function_lock_toast, Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * When the enter animation starts, every child of the host content is hidden, and children
     * tagged always_visible also get a fade-out. When the exit animation starts, only tagged
     * children are made visible again with a fade-in; untagged children stay hidden.
     */
    @Override
    public void onAnimationStart(Animation animation) {
        super.onAnimationStart(animation);
        if (animation == getEnterAnimation()) {
            for (int i = 0; i < contentView.getChildCount(); i++) {
                View child = contentView.getChildAt(i);
                child.setVisibility(View.GONE);
                if ("always_visible".equals(child.getTag())) {
                    child.startAnimation(AnimationFactory.loadFadeOut(getActivity()));
                }
            }
        } else if (animation == getExitAnimation()) {
            for (int i = 0; i < contentView.getChildCount(); i++) {
                View child = contentView.getChildAt(i);
                if ("always_visible".equals(child.getTag())) {
                    child.setVisibility(View.VISIBLE);
                    child.startAnimation(AnimationFactory.loadFadeIn(getActivity()));
                }
            }
        }
    }

}
