/*
 * Base screen that inflates the subclass layout, wires an optional back button and title view,
 * styles the status bar white with dark icons, and then calls initViews and initData in that
 * order. Each live instance is tracked in a static list of weak references, added in onCreate and
 * removed in onDestroy. Clicking the view with id back_bg finishes the screen.
 */
package cn.dradaria.redmagickyi.user.base;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import cn.dradaria.redmagickyi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Shared by all subclasses; weak references let destroyed screens be collected even while
     * listed.
     */
    private static final List<WeakReference<BaseActivity>> activities = new ArrayList<>();
    private WeakReference<BaseActivity> selfReference;
    private RelativeLayout backButton;
    private TextView titleView;

    protected abstract int getLayoutId();
    protected abstract void initViews();
    protected abstract void initData();

    /**
     * Adds the light-status-bar flag to the existing flags instead of replacing them; below API 23
     * it does nothing.
     */
    public static void setLightStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = activity.getWindow().getDecorView();
            if (decor != null) {
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | decor.getSystemUiVisibility());
            }
        }
    }

    public void setTitle(String string) {
        if (titleView != null) {
            titleView.setText(string);
        }
    }

    public void finishPage(View view) {
        finish();
    }

    protected void setupStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.color_white_100));
        // Setting VISIBLE clears earlier UI flags, which is why the light flag is added after it
        // at the end of this method.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        ViewGroup mContentView = window.findViewById(Window.ID_ANDROID_CONTENT);
        View mChildView = mContentView.getChildAt(0);

        if (mChildView != null) {
            // The first content child stops padding itself for system windows, and
            // requestApplyInsets has the insets dispatched again so the change takes effect.
            ViewCompat.setFitsSystemWindows(mChildView, false);
            ViewCompat.requestApplyInsets(mChildView);
        }

        setLightStatusBar(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_bg:
                this.finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        selfReference = new WeakReference<>(this);
        activities.add(selfReference);

        // The layout must be set before the lookups below; layouts without back_bg or title simply
        // leave those fields null.
        setContentView(getLayoutId());

        backButton = findViewById(R.id.back_bg);
        titleView = findViewById(R.id.title);
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }

        setupStatusBar();
        initViews();
        initData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        activities.remove(selfReference);
        super.onDestroy();
    }
}
