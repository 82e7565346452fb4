/*
 * Shows a settings panel with three volume sliders (main, audio, background music) and links to
 * the agreement and privacy pages, and stores slider values in the default shared preferences.
 * Stored values are read into the bars before listeners are attached. After that, each progress
 * change updates the value label, rewrites all preferences and schedules a throttled
 * onVolumeChanged callback to registered VolumeListener instances through a handler. Closing
 * through the back button notifies listeners, saves once more and drops any pending callback. This
 * panel's enter and exit animations also start opposite animations on the host's main layout.
 */
package cn.dradaria.redmagickyi.redmagicapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.user.ui.WebActivity;
import cn.dradaria.redmagickyi.util.PreferenceHelper;

public class SettingDialog extends AnimatedFragment implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener{
    /**
     * Listener variant that receives onVolumeChanged with 0 for main, 1 for audio or 2 for
     * background music, as chosen in onProgressChanged.
     */
    public interface VolumeListener extends FragmentListener {
        void onVolumeChanged(int type);
    }

    private ImageView backView;
    private ImageView backBgView;
    private SeekBar audioVolumeBar;
    private SeekBar mainVolumeBar;
    private SeekBar bgmVolumeBar;
    private TextView modelNameView;
    private TextView mainVolumeValue;
    private TextView mainVolumeLabel;
    private TextView audioVolumeValue;
    private TextView audioVolumeLabel;
    private TextView bgmVolumeValue;
    private TextView bgmVolumeLabel;
    private TextView aboutText;
    private View aboutView;
    private RelativeLayout serviceAgreementView;
    private RelativeLayout privacyPolicyView;

    /**
     * Played on the host's main layout while this panel's own enter and exit animations run. Both
     * are loaded once, in the constructor.
     */
    private Animation closeEnterAnim;
    private Animation openExitAnim;

    /**
     * The host's main layout, looked up in the field initializer. onAnimationStart animates it in
     * step with this panel.
     */
    private ViewGroup layoutMain = (ViewGroup)getHostActivity().findViewById(R.id.layout_main);

    private static final int MSG_VOLUME_UPDATE = 0;

    /**
     * Delivers the coalesced volume messages. arg1 carries the slider type.
     */
    private Handler volumeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_VOLUME_UPDATE:
                    notifyVolumeChanged(msg.arg1);
                    break;
            }
        }


        // Walks the inherited listeners collection and calls only those that implement
        // VolumeListener, so other listeners are skipped without error.
        private void notifyVolumeChanged(int type) {
            for (FragmentListener l : listeners) {
                if (l instanceof VolumeListener) {
                    ((VolumeListener) l).onVolumeChanged(type);
                }
            }
        }
    };

    /**
     * Removing any queued message before posting collapses rapid changes into one callback. A drag
     * that fires progress 50, 51 and 52 within 16 ms yields a single onVolumeChanged for the type
     * of the last change. If the main and audio bars both change inside one window, only the later
     * type is delivered.
     */
    private void postVolumeUpdate(int type) {
        volumeHandler.removeMessages(MSG_VOLUME_UPDATE);
        Message msg = Message.obtain();
        msg.what = MSG_VOLUME_UPDATE;
        msg.arg1 = type;
        volumeHandler.sendMessageDelayed(msg, 16); //16ms
    }

    /**
     * Animations are loaded here, before any view exists, because they need only the host
     * activity.
     */
    public SettingDialog(Activity activity, Bundle params) {
        super(activity, params);

        initAnimations();
    }

    private void bindViews(View view) {
        backView =(ImageView)view.findViewById(R.id.back);
        backBgView = (ImageView)view.findViewById(R.id.back_bg);
        // Mirrors the back button's pressed state onto its background image. Returning false
        // leaves the event to normal click handling, so onClick still runs.
        backView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                backBgView.setPressed(backView.isPressed());
                return false;
            }
        });
        backView.setOnClickListener(this);

        modelNameView = (TextView)view.findViewById(R.id.model_name);
        modelNameView.setTypeface(RedmagickyiApplication.getTitleTypeface());

        mainVolumeLabel = (TextView)view.findViewById(R.id.tv_main_volume);
        mainVolumeLabel.setTypeface(RedmagickyiApplication.getTitleTypeface());
        mainVolumeLabel.setSelected(true);
        mainVolumeValue = (TextView)view.findViewById(R.id.tv_main_volume_value);
        mainVolumeValue.setTypeface(RedmagickyiApplication.getTitleTypeface());
        mainVolumeValue.setSelected(true);
        mainVolumeBar = (SeekBar)view.findViewById(R.id.main_volume_seekbar);

        audioVolumeLabel = (TextView) view.findViewById(R.id.tv_audio_volume);
        audioVolumeLabel.setTypeface(RedmagickyiApplication.getTitleTypeface());
        audioVolumeLabel.setSelected(true);
        audioVolumeValue =(TextView) view.findViewById(R.id.tv_audio_volume_value);
        audioVolumeValue.setTypeface(RedmagickyiApplication.getTitleTypeface());
        audioVolumeValue.setSelected(true);
        audioVolumeBar = (SeekBar)view.findViewById(R.id.audio_volume_seekbar);

        bgmVolumeLabel = (TextView)view.findViewById(R.id.tv_bgm_volume);
        bgmVolumeLabel.setTypeface(RedmagickyiApplication.getTitleTypeface());
        bgmVolumeLabel.setSelected(true);
        bgmVolumeValue = (TextView) view.findViewById(R.id.tv_bgm_volume_value);
        bgmVolumeValue.setTypeface(RedmagickyiApplication.getTitleTypeface());
        bgmVolumeValue.setSelected(true);
        bgmVolumeBar = (SeekBar)view.findViewById(R.id.bgm_volume_seekbar);

        aboutText = (TextView)view.findViewById(R.id.tv_about);
        aboutText.setSelected(true);
        aboutText.setText("neovision 10.0 V12.1.12");
        aboutView = view.findViewById(R.id.about_layout);
        aboutView.setOnClickListener(this);
        serviceAgreementView = (RelativeLayout) view.findViewById(R.id.service_agreement);
        serviceAgreementView.setOnClickListener(this);
        privacyPolicyView = (RelativeLayout) view.findViewById(R.id.privacy_policy);
        privacyPolicyView.setOnClickListener(this);
    }

    /**
     * Updates the numeric label that matches the given bar, then moves the bar. A bar that matches
     * none of the three only has its progress set.
     */
    private void setBarValue(SeekBar bar, int val) {
        if (bar == mainVolumeBar) {
            mainVolumeValue.setText(String.valueOf(val));
        } else if (bar == audioVolumeBar) {
            audioVolumeValue.setText(String.valueOf(val));
        } else if (bar == bgmVolumeBar) {
            bgmVolumeValue.setText(String.valueOf(val));
        }
        bar.setProgress(val);
    }

    /**
     * Defaults apply when a key was never saved: main 100, audio 100, background music 60.
     */
    private void loadVolume() {
        int score = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("main_volume", 100);
        setBarValue(mainVolumeBar, score);

        score = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("audio_volume", 100);
        setBarValue(audioVolumeBar, score);

        score = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("bgm_volume", 60);
        setBarValue(bgmVolumeBar, score);
    }

    /**
     * Reads the current bar positions, mirrors them into PreferenceHelper's static fields and
     * writes them asynchronously with apply().
     */
    private void saveVolumes() {
        int scoreA = mainVolumeBar.getProgress();
        int scoreB = audioVolumeBar.getProgress();
        int scoreC = bgmVolumeBar.getProgress();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        PreferenceHelper.scoreCapA = scoreA;
        PreferenceHelper.scoreCapB = scoreB;
        PreferenceHelper.refreshIntervalSec = scoreC;

        editor.putInt("main_volume", scoreA);
        editor.putInt("audio_volume", scoreB);
        editor.putInt("bgm_volume", scoreC);

        // Audio and music levels are scaled by the main level into two derived float keys. Main
        // 50, audio 80 and music 60 give k = 0.5, which stores 40.0 and 30.0. Main 0 stores 0 for
        // both.
        float k = scoreA / 100f;
        editor.putFloat("unity_audio_volume", scoreB * k);
        editor.putFloat("unity_bgm_volume", scoreC * k);

        editor.apply();
    }

    /**
     * Values are loaded before the listeners are attached, so filling the bars does not call
     * onProgressChanged and does not save or post callbacks.
     */
    private void initVolumeBars() {
        loadVolume();

        mainVolumeBar.setOnSeekBarChangeListener(this);
        audioVolumeBar.setOnSeekBarChangeListener(this);
        bgmVolumeBar.setOnSeekBarChangeListener(this);
    }

    private void initAnimations() {
        closeEnterAnim =
                AnimationUtils.loadAnimation(getHostActivity(), R.anim.default_activity_close_enter);
        closeEnterAnim.setAnimationListener(this);

        openExitAnim =
                AnimationUtils.loadAnimation(getHostActivity(), R.anim.default_activity_open_exit);
        openExitAnim.setAnimationListener(this);
    }

    /**
     * Inflates the layout without attaching it. Views must be bound before the volume bars are
     * initialised, because initVolumeBars uses the bar fields.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle extras) {
        View view = inflater.inflate(R.layout.layout_setting, container, false);

        bindViews(view);
        initVolumeBars();

        Log.i("SettingDialog", "onCreateView");
        return view;
    }

    @Override
    public Animation createEnterAnimation() {
        return AnimationUtils.loadAnimation(getHostActivity(), R.anim.default_activity_open_enter);

    }

    @Override
    public Animation createExitAnimation() {
        return AnimationUtils.loadAnimation(getHostActivity(), R.anim.default_activity_close_exit);

    }

    /**
     * Starts WebActivity with the page address and title in the extras load_url and load_title.
     */
    public void openWebPage(String url, String title) {
        Intent i = new Intent(getContext(), WebActivity.class);
        i.putExtra("load_url", url);
        i.putExtra("load_title", title);

        startActivity(i);
    }

    @Override
    public void onClick(View v) {
        String title;
        String webUrl;

        // Back closes the panel through notifyListeners. The agreement and privacy rows open their
        // page with a title taken from string resources.
        switch (v.getId()) {
            case R.id.back:
                notifyListeners();
                break;
            case R.id.service_agreement:
                title = getActivity().getResources().getString(R.string.agreement);
                webUrl = "https://account.maker.example/res/html/agreement.html";
                openWebPage(webUrl, title);
                break;
            case R.id.privacy_policy:
                title = getActivity().getResources().getString(R.string.privacy_policy);
                webUrl = "https://account.maker.example/res/html/general_privacy_policy.html";
                openWebPage(webUrl, title);
                break;

        }
    }

    /**
     * After the base notification, volumes are saved one last time and all pending handler
     * messages are discarded, so no volume callback arrives after closing.
     */
    @Override
    public void notifyListeners() {
        super.notifyListeners();
        saveVolumes();
        volumeHandler.removeCallbacksAndMessages(null);
    }

    /**
     * When this panel's enter animation starts, the main layout plays the open-exit animation;
     * when its exit animation starts, the main layout plays close-enter. closeEnterAnim and
     * openExitAnim also report to this listener but match neither branch.
     */
    @Override
    public void onAnimationStart(Animation animation) {
        super.onAnimationStart(animation);
        if (animation == getEnterAnimation()) {
            layoutMain.startAnimation(openExitAnim);
        }else if (animation == getExitAnimation()) {
            layoutMain.startAnimation(closeEnterAnim);
        }

    }

    /**
     * Each change, from the user or from code, refreshes the label and saves all three values. It
     * then maps the bar to type 0, 1 or 2 for the throttled callback. An unknown bar returns after
     * saving, without posting.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Log.i("SettingDialog", "onProgressChanged " + progress);
        int d;
        setBarValue(seekBar, progress);
        saveVolumes();
        if (seekBar == mainVolumeBar) {
            d = 0;
        } else if (seekBar == audioVolumeBar) {
            d = 1;
        } else if (seekBar == bgmVolumeBar) {
            d = 2;
        } else {
            return;
        }
        postVolumeUpdate(d);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
