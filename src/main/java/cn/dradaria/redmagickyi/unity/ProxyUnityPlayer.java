/*
 * Subclasses UnityPlayer and forwards every overridden method to the base implementation, with no
 * change to arguments or results, so its only added effect is debug logging under TAG. Most
 * overrides write a "begin" line, call super and then write an "end" line, and each
 * value-returning one hands back super's result as is. Five overrides forward silently:
 * executeGLThreadJobs, injectEvent, isFinishing, onGenericMotionEvent and onTouchEvent. Both
 * constructors end by calling registSurfaceViewCallback, which attaches a holder callback that
 * only logs surface lifecycle events. The class keeps no state of its own beyond the constant tag.
 */
package cn.dradaria.redmagickyi.unity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

public class ProxyUnityPlayer extends UnityPlayer {
    /**
     * getSimpleName yields "ProxyUnityPlayer", so all lines from this class can be filtered under
     * that one tag, including those from the anonymous surface callback.
     */
    private static final String TAG = ProxyUnityPlayer.class.getSimpleName();

    /**
     * Registration runs after super(context), which Java requires to come first, so it sees
     * whatever child view the base constructor has already added; if none is there yet, no
     * callback is attached and nothing is logged.
     */
    public ProxyUnityPlayer(Context context) {
        super(context);
        registSurfaceViewCallback();
    }

    /**
     * Same order as the one-argument constructor: the lifecycleEvents listener goes to the base
     * class, and the surface hook is tried afterwards.
     */
    public ProxyUnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(context, lifecycleEvents);
        registSurfaceViewCallback();
    }

    /**
     * Looks only at child index 0. If that child is missing, is not a SurfaceView, or has no
     * holder, the method returns quietly without logging, so a missing "registSurfaceViewCallback"
     * line in the log means no hook was installed.
     */
    private void registSurfaceViewCallback() {
        View child = this.getChildAt(0);
        if (child != null && child instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView)child).getHolder();
            if (holder != null) {
                Log.d(TAG, "registSurfaceViewCallback");
                // SurfaceHolder accepts several callbacks, so this one is added alongside any the
                // player registers itself. It only writes log lines and never touches the surface.
                holder.addCallback(new SurfaceHolder.Callback() {

                    // The format, width and height arguments are not logged; only the fact of the
                    // change is recorded.
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                        Log.d(TAG, "surfaceChanged begin");
                    }

                    public void surfaceCreated(SurfaceHolder holder) {
                        Log.d(TAG, "surfaceCreated begin");
                    }

                    public void surfaceDestroyed(SurfaceHolder holder) {
                        Log.d(TAG, "surfaceDestroyed begin");
                    }
                });
            }
        }
    }

    /**
     * From here, the logging wrappers share one shape: log "begin" with arguments, call super, log
     * "end". No finally block is used, so if super throws, the "end" line is never written and the
     * exception passes through unchanged.
     */
    protected void addPhoneCallListener() {
        Log.d(TAG, "addPhoneCallListener begin");
        super.addPhoneCallListener();
        Log.d(TAG, "addPhoneCallListener end");
    }

    public boolean addViewToPlayer(View view, boolean flag) {
        // String concatenation calls view.toString(); a null view is printed as "null" rather than
        // throwing.
        Log.d(TAG, "addViewToPlayer begin, view = " + view + ", b = " + flag);
        boolean result = super.addViewToPlayer(view, flag);
        Log.d(TAG, "addViewToPlayer end, result = " + result);
        return result;
    }

    /**
     * The Configuration is turned into text before super runs, so the log shows the values as they
     * arrived.
     */
    public void configurationChanged(Configuration configuration) {
        Log.d(TAG, "onUnityPlayerUnloaded begin, configuration = " + configuration);
        super.configurationChanged(configuration);
        Log.d(TAG, "onUnityPlayerUnloaded end");
    }

    public void destroy() {
        Log.d(TAG, "destroy begin");
        super.destroy();
        Log.d(TAG, "destroy end");
    }

    protected void disableLogger() {
        Log.d(TAG, "disableLogger begin");
        super.disableLogger();
        Log.d(TAG, "disableLogger end");
    }

    public boolean displayChanged(int displayIndex, Surface surface) {
        Log.d(TAG, "displayChanged begin, i = " + displayIndex + ", surface = " + surface);
        // The boolean from super is returned unchanged, so callers see exactly what the base
        // player decided.
        boolean result = super.displayChanged(displayIndex, surface);
        Log.d(TAG, "displayChanged end, result = " + result);
        return result;
    }

    /**
     * Forwards with no log lines, so the pass-through adds nothing to each call.
     */
    protected void executeGLThreadJobs() {
        super.executeGLThreadJobs();
    }

    protected String getClipboardText() {
        Log.d(TAG, "getClipboardText begin");
        // The text is logged verbatim; a null result prints as "null".
        String result = super.getClipboardText();
        Log.d(TAG, "getClipboardText end, result = " + result);
        return result;
    }

    protected String getKeyboardLayout() {
        Log.d(TAG, "getKeyboardLayout begin");
        String result = super.getKeyboardLayout();
        Log.d(TAG, "getKeyboardLayout end, result = " + result);
        return result;
    }

    protected String getLaunchURL() {
        Log.d(TAG, "getLaunchURL begin");
        String result = super.getLaunchURL();
        Log.d(TAG, "getLaunchURL end, result = " + result);
        return result;
    }

    protected int getNetworkConnectivity() {
        Log.d(TAG, "getNetworkConnectivity begin");
        // The int is logged as a raw number, with no translation to a name.
        int result = super.getNetworkConnectivity();
        Log.d(TAG, "getNetworkConnectivity end, result = " + result);
        return result;
    }

    public String getNetworkProxySettings(String url) {
        Log.d(TAG, "getNetworkProxySettings begin, s = " + url);
        // The url argument goes to super unchanged, and the returned settings string is logged as
        // is, "null" included.
        String result = super.getNetworkProxySettings(url);
        Log.d(TAG, "getNetworkProxySettings end, result = " + result);
        return result;
    }

    public Bundle getSettings() {
        Log.d(TAG, "getSettings begin");
        // Bundle.toString is used for the log, so the "end" line shows the bundle's contents as
        // that method renders them.
        Bundle bundle = super.getSettings();
        Log.d(TAG, "getSettings end, result = " + bundle);
        return bundle;
    }

    protected int getSplashMode() {
        Log.d(TAG, "getSplashMode begin");
        int result = super.getSplashMode();
        Log.d(TAG, "getSplashMode end, result = " + result);
        return result;
    }

    public View getView() {
        Log.d(TAG, "getView begin");
        View result = super.getView();
        Log.d(TAG, "getView end, result = " + result);
        return result;
    }

    protected void hideSoftInput() {
        Log.d(TAG, "hideSoftInput begin");
        super.hideSoftInput();
        Log.d(TAG, "hideSoftInput end");
    }

    public void init(int value, boolean flag) {
        // Both arguments are logged before super so that an init that throws still leaves its
        // inputs in the log.
        Log.d(TAG, "init begin, i = " + value + ", b = " + flag);
        super.init(value, flag);
        Log.d(TAG, "init end");
    }

    protected boolean initializeGoogleAr() {
        Log.d(TAG, "initializeGoogleAr begin");
        boolean result = super.initializeGoogleAr();
        Log.d(TAG, "initializeGoogleAr end, result = " + result);
        return result;
    }

    protected boolean initializeGoogleVr() {
        Log.d(TAG, "initializeGoogleVr begin");
        boolean result = super.initializeGoogleVr();
        Log.d(TAG, "initializeGoogleVr end, result = " + result);
        return result;
    }

    public boolean injectEvent(InputEvent inputEvent) {
        // No logging here, unlike the other input paths; every injected event goes straight to the
        // base player.
        return super.injectEvent(inputEvent);
    }

    protected boolean isFinishing() {
        // Forwards silently, so polling this adds no log output.
        return super.isFinishing();
    }

    protected void kill() {
        Log.d(TAG, "kill begin");
        super.kill();
        Log.d(TAG, "kill end");
    }

    protected boolean loadLibrary(String libraryName) {
        Log.d(TAG, "loadLibrary begin, s = " + libraryName);
        // A false result is still returned and logged as "false"; the wrapper does not treat
        // failure differently.
        boolean result = super.loadLibrary(libraryName);
        Log.d(TAG, "loadLibrary end, result = " + result);
        return result;
    }

    public void lowMemory() {
        Log.d(TAG, "lowMemory begin");
        super.lowMemory();
        Log.d(TAG, "lowMemory end");
    }

    public void newIntent(Intent intent) {
        Log.d(TAG, "newIntent begin, intent = " + intent);
        super.newIntent(intent);
        Log.d(TAG, "newIntent end");
    }

    protected void notifyOnUnityPlayerUnloaded() {
        Log.d(TAG, "notifyOnUnityPlayerUnloaded begin");
        super.notifyOnUnityPlayerUnloaded();
        Log.d(TAG, "notifyOnUnityPlayerUnloaded end");
    }

    public boolean onGenericMotionEvent(MotionEvent motionEvent) {
        return super.onGenericMotionEvent(motionEvent);
    }

    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        Log.d(TAG, "onKeyDown begin, i = " + keyCode + ", keyEvent = " + keyEvent);
        // Android treats a true return from onKeyDown as "handled", so passing super's result
        // through unchanged keeps the base player's consumption decisions intact.
        boolean result = super.onKeyDown(keyCode, keyEvent);
        Log.d(TAG, "onKeyDown end, result = " + result);
        return result;
    }

    public boolean onKeyLongPress(int keyCode, KeyEvent keyEvent) {
        Log.d(TAG, "onKeyLongPress begin, i = " + keyCode + ", keyEvent = " + keyEvent);
        boolean result = super.onKeyLongPress(keyCode, keyEvent);
        Log.d(TAG, "onKeyLongPress end, result = " + result);
        return result;
    }

    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent keyEvent) {
        // The repeat count is logged next to the key code, so one line shows how many repeats were
        // delivered at once.
        Log.d(TAG, "onKeyMultiple begin, i = " + keyCode + ", i1 = " + repeatCount + ", keyEvent = " + keyEvent);
        boolean result = super.onKeyMultiple(keyCode, repeatCount, keyEvent);
        Log.d(TAG, "onKeyMultiple end, result = " + result);
        return result;
    }

    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        Log.d(TAG, "onKeyUp begin, i = " + keyCode + ", keyEvent = " + keyEvent);
        boolean result = super.onKeyUp(keyCode, keyEvent);
        Log.d(TAG, "onKeyUp end, result = " + result);
        return result;
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Touch input is forwarded without logging, like generic motion events.
        return super.onTouchEvent(motionEvent);
    }

    public void onUnityPlayerQuitted() {
        Log.d(TAG, "onUnityPlayerQuitted begin");
        super.onUnityPlayerQuitted();
        Log.d(TAG, "onUnityPlayerQuitted end");
    }

    public void onUnityPlayerUnloaded() {
        Log.d(TAG, "onUnityPlayerUnloaded begin");
        super.onUnityPlayerUnloaded();
        Log.d(TAG, "onUnityPlayerUnloaded end");
    }

    public void pause() {
        Log.d(TAG, "pause begin");
        super.pause();
        Log.d(TAG, "pause end");
    }

    public void quit() {
        Log.d(TAG, "quit begin");
        super.quit();
        Log.d(TAG, "quit end");
    }

    public void removeViewFromPlayer(View view) {
        Log.d(TAG, "removeViewFromPlayer begin, view = " + view);
        super.removeViewFromPlayer(view);
        Log.d(TAG, "removeViewFromPlayer end");
    }

    public void reportError(String title, String message) {
        Log.d(TAG, "reportError begin, s = " + title + ", s1 = " + message);
        super.reportError(title, message);
        Log.d(TAG, "reportError end");
    }

    protected void reportSoftInputArea(Rect rect) {
        // The rect is logged before and after super, so any change the call makes to the object's
        // fields shows up in the second line.
        Log.d(TAG, "reportSoftInputArea begin, rect = " + rect);
        super.reportSoftInputArea(rect);
        Log.d(TAG, "reportSoftInputArea end, rect = " + rect);
    }

    protected void reportSoftInputIsVisible(boolean visible) {
        Log.d(TAG, "reportSoftInputIsVisible begin, b = " + visible);
        super.reportSoftInputIsVisible(visible);
        Log.d(TAG, "reportSoftInputIsVisible end");
    }

    protected void reportSoftInputSelection(int start, int length) {
        Log.d(TAG, "reportSoftInputSelection begin, i = " + start + ", i1 = " + length);
        super.reportSoftInputSelection(start, length);
        Log.d(TAG, "reportSoftInputSelection end");
    }

    protected void reportSoftInputStr(String text, int command, boolean canceled) {
        // Text, command and canceled flag are all logged, so the log records each soft-input
        // string handed to the player.
        Log.d(TAG, "reportSoftInputStr begin, s = " + text + ", i = " + command + ", b = " + canceled);
        super.reportSoftInputStr(text, command, canceled);
        Log.d(TAG, "reportSoftInputStr end");
    }

    protected void requestUserAuthorization(String permission) {
        Log.d(TAG, "requestUserAuthorization begin, s = " + permission);
        super.requestUserAuthorization(permission);
        Log.d(TAG, "requestUserAuthorization end");
    }

    public void resume() {
        Log.d(TAG, "resume begin");
        super.resume();
        Log.d(TAG, "resume end");
    }

    protected void setCharacterLimit(int limit) {
        Log.d(TAG, "setCharacterLimit begin, i = " + limit);
        super.setCharacterLimit(limit);
        Log.d(TAG, "setCharacterLimit end");
    }

    protected void setClipboardText(String text) {
        Log.d(TAG, "setClipboardText begin, s = " + text);
        super.setClipboardText(text);
        Log.d(TAG, "setClipboardText end");
    }

    protected void setHideInputField(boolean hide) {
        Log.d(TAG, "setHideInputField begin, b = " + hide);
        super.setHideInputField(hide);
        Log.d(TAG, "setHideInputField end");
    }

    protected void setSelection(int start, int length) {
        Log.d(TAG, "setSelection begin, i = " + start + ", i1 = " + length);
        super.setSelection(start, length);
        Log.d(TAG, "setSelection end");
    }

    protected void setSoftInputStr(String text) {
        Log.d(TAG, "setSoftInputStr begin, s = " + text);
        super.setSoftInputStr(text);
        Log.d(TAG, "setSoftInputStr end");
    }

    /**
     * Unlike most wrappers, none of the nine arguments is logged, so the entered text, placeholder
     * and input flags stay out of the log.
     */
    protected void showSoftInput(String text, int type, boolean correction, boolean multiline, boolean secure, boolean alert, String placeholder, int characterLimit, boolean hideInput) {
        Log.d(TAG, "showSoftInput begin");
        super.showSoftInput(text, type, correction, multiline, secure, alert, placeholder, characterLimit, hideInput);
        Log.d(TAG, "showSoftInput end");
    }

    protected boolean showVideoPlayer(String path, int color, int control, int scaling, boolean isUrl, int offset, int length) {
        // All seven arguments are logged, in the order they are passed to super.
        Log.d(TAG, "showVideoPlayer begin, s = " + path + ", i = " + color + ", i1 = " + control + ", i2 = " + scaling + ", b = " + isUrl + ", i3 = " + offset + ", i4 = " + length);
        boolean result = super.showVideoPlayer(path, color, control, scaling, isUrl, offset, length);
        Log.d(TAG, "showVideoPlayer end, result = " + result);
        return result;
    }

    protected boolean skipPermissionsDialog() {
        Log.d(TAG, "skipPermissionsDialog begin");
        boolean result = super.skipPermissionsDialog();
        Log.d(TAG, "skipPermissionsDialog end, result = " + result);
        return result;
    }

    public boolean startOrientationListener(int rate) {
        Log.d(TAG, "startOrientationListener begin, i = " + rate);
        // The rate is passed to super as given and is not checked here.
        boolean result = super.startOrientationListener(rate);
        Log.d(TAG, "startOrientationListener end, result = " + result);
        return result;
    }

    public boolean stopOrientationListener() {
        Log.d(TAG, "stopOrientationListener begin");
        boolean result = super.stopOrientationListener();
        Log.d(TAG, "stopOrientationListener end, result");
        return result;
    }

    protected void toggleGyroscopeSensor(boolean enabled) {
        // The flag is logged first, so the log shows whether the gyroscope was being turned on or
        // off.
        Log.d(TAG, "toggleGyroscopeSensor begin, b = " + enabled);
        super.toggleGyroscopeSensor(enabled);
        Log.d(TAG, "toggleGyroscopeSensor end");
    }

    public void unload() {
        Log.d(TAG, "unload begin");
        super.unload();
        Log.d(TAG, "unload end");
    }

    public void windowFocusChanged(boolean hasFocus) {
        // Logs the new focus state before forwarding, so focus gains and losses can be told apart
        // in the log.
        Log.d(TAG, "windowFocusChanged begin, b = " + hasFocus);
        super.windowFocusChanged(hasFocus);
        Log.d(TAG, "windowFocusChanged end");
    }

}
