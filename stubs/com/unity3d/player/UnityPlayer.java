// Stand-in for Unity's UnityPlayer (Unity's player library is not in this build): a FrameLayout
// that draws nothing. It takes an Activity or a Service context, keeps its pause/resume state and
// the surface it was pointed at, and on its first resume has the bridge stand-in (UnityUtils) play
// the messages a loaded scene sends.
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import com.nubia.androidforunity.UnityUtils;

import java.util.List;
import java.util.Vector;

public class UnityPlayer extends FrameLayout implements IUnityPlayerLifecycleEvents {
    private final IUnityPlayerLifecycleEvents lifecycleEvents;
    private boolean started;
    private boolean paused = true;
    private boolean destroyed;
    private Surface surface;

    public UnityPlayer(Context context) {
        this(context, null);
    }

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(context);
        this.lifecycleEvents = lifecycleEvents != null ? lifecycleEvents : this;
    }

    /** Each UnitySendMessage call, as "gameObject.method:msg", for a test or run to read. */
    public static final List<String> sceneCalls = new Vector<>();

    /**
     * In Unity this calls the named method on a GameObject in the running scene; this stub only
     * appends the call to sceneCalls.
     */
    public static void UnitySendMessage(String gameObject, String method, String msg) {
        sceneCalls.add(gameObject + "." + method + ":" + msg);
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public Surface getDisplaySurface() {
        return surface;
    }

    public boolean addViewToPlayer(View view, boolean flag) {
        addView(view);
        return true;
    }

    public void configurationChanged(Configuration configuration) {
    }

    public void destroy() {
        destroyed = true;
        paused = true;
    }

    public boolean displayChanged(int displayIndex, Surface surface) {
        if (displayIndex != 0) {
            return false;
        }
        this.surface = surface;
        return true;
    }

    public String getNetworkProxySettings(String url) {
        return null;
    }

    public Bundle getSettings() {
        return new Bundle();
    }

    public View getView() {
        return this;
    }

    public void init(int value, boolean flag) {
    }

    public boolean injectEvent(InputEvent inputEvent) {
        return !destroyed;
    }

    public void lowMemory() {
    }

    public void newIntent(Intent intent) {
    }

    public boolean onGenericMotionEvent(MotionEvent motionEvent) {
        return injectEvent(motionEvent);
    }

    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        return injectEvent(keyEvent);
    }

    public boolean onKeyLongPress(int keyCode, KeyEvent keyEvent) {
        return injectEvent(keyEvent);
    }

    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent keyEvent) {
        return injectEvent(keyEvent);
    }

    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        return injectEvent(keyEvent);
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        return injectEvent(motionEvent);
    }

    public void onUnityPlayerQuitted() {
    }

    public void onUnityPlayerUnloaded() {
    }

    public void pause() {
        paused = true;
    }

    public void quit() {
        destroy();
        lifecycleEvents.onUnityPlayerQuitted();
    }

    public void removeViewFromPlayer(View view) {
        removeView(view);
    }

    public void reportError(String title, String message) {
    }

    /** The first resume "loads" the scene: the bridge stand-in then sends what the scene sends. */
    public void resume() {
        // Unity's resume restarts the engine's rendering and game loop; here it only clears the
        // paused flag and, on the first call, has UnityUtils play the scene file's messages.
        if (destroyed) {
            return;
        }
        paused = false;
        if (!started) {
            started = true;
            UnityUtils.Instance().playScene();
        }
    }

    public boolean startOrientationListener(int rate) {
        return false;
    }

    public boolean stopOrientationListener() {
        return false;
    }

    public void unload() {
        pause();
        notifyOnUnityPlayerUnloaded();
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    protected void addPhoneCallListener() {
    }

    protected void disableLogger() {
    }

    protected void executeGLThreadJobs() {
    }

    protected String getClipboardText() {
        return "";
    }

    protected String getKeyboardLayout() {
        return null;
    }

    protected String getLaunchURL() {
        return null;
    }

    protected int getNetworkConnectivity() {
        return 0;
    }

    protected int getSplashMode() {
        return 0;
    }

    protected void hideSoftInput() {
    }

    protected boolean initializeGoogleAr() {
        return false;
    }

    protected boolean initializeGoogleVr() {
        return false;
    }

    protected boolean isFinishing() {
        return destroyed;
    }

    protected void kill() {
        destroy();
    }

    protected boolean loadLibrary(String libraryName) {
        return false;
    }

    protected void notifyOnUnityPlayerUnloaded() {
        lifecycleEvents.onUnityPlayerUnloaded();
    }

    protected void reportSoftInputArea(Rect rect) {
    }

    protected void reportSoftInputIsVisible(boolean visible) {
    }

    protected void reportSoftInputSelection(int start, int length) {
    }

    protected void reportSoftInputStr(String text, int command, boolean canceled) {
    }

    protected void requestUserAuthorization(String permission) {
    }

    protected void setCharacterLimit(int limit) {
    }

    protected void setClipboardText(String text) {
    }

    protected void setHideInputField(boolean hide) {
    }

    protected void setSelection(int start, int length) {
    }

    protected void setSoftInputStr(String text) {
    }

    protected void showSoftInput(String text, int type, boolean correction, boolean multiline, boolean secure, boolean alert, String placeholder, int characterLimit, boolean hideInput) {
    }

    protected boolean showVideoPlayer(String path, int color, int control, int scaling, boolean isUrl, int offset, int length) {
        return false;
    }

    protected boolean skipPermissionsDialog() {
        return false;
    }

    protected void toggleGyroscopeSensor(boolean enabled) {
    }
}
