/*
 * Hosts a WebView that shows a page whose URL and optional title come from the launching intent.
 * initLoadUrl adds a scheme if needed and appends the app version as a query parameter; initViews
 * configures the WebView and initData loads the URL with version headers. A chrome client and a
 * view client share the activity's fields: the title map, the loadFailed flag, the failure layout
 * and the pending file-chooser callbacks. Account-host URLs open a native login screen, downloads
 * go to an external viewer, and page file uploads use a system image picker whose result comes
 * back in onActivityResult.
 */
package cn.dradaria.redmagickyi.user.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;
import cn.dradaria.redmagickyi.user.base.BasePresenter;
import cn.dradaria.redmagickyi.user.base.MvpActivity;
import cn.dradaria.redmagickyi.user.util.NetworkUtils2;
import cn.dradaria.redmagickyi.user.util.ToastHelper;
import cn.dradaria.redmagickyi.user.view.SimpleView;
import cn.dradaria.redmagickyi.user.presenter.UserInfoPresenter;

import java.util.HashMap;
import java.util.Map;

public class WebActivity extends MvpActivity implements SimpleView {
    private static final String TAG = WebActivity.class.getSimpleName();

    private WebView webView;

    /**
     * The prepared URL; the refresh button reloads it with the same headers.
     */
    private String loadUrl = "";

    private String loadTitle;

    /**
     * Page titles stored per URL when no fixed title was given, so onPageFinished can show a
     * page's title again, for example after going back.
     */
    private HashMap<String, String> titleByUrl;

    /**
     * HTTP headers passed with each explicit loadUrl call of this class; filled in initData.
     */
    private Map extraHeaders = new HashMap();

    private LinearLayout layoutLoadFailed;

    private Button refreshButton;

    /**
     * Set by showLoading and cleared by hideLoading; onPageFinished reads it to dismiss the dialog
     * and show the WebView again.
     */
    private boolean loadFailed = false;

    /**
     * Pending single-Uri upload callback; each callback is answered once and then cleared.
     */
    private ValueCallback<Uri> filePathCallback;

    /**
     * Pending multi-Uri callback stored by onShowFileChooser.
     */
    private ValueCallback<Uri[]> filePathsCallback;


    private void destroyWebView() {
        if (this.webView != null)
        {
            // The WebView is detached from its parent before destroy(), and the field is nulled so
            // a second call does nothing.
            this.webView.removeAllViews();
            ((ViewGroup)this.webView.getParent()).removeView(this.webView);
            this.webView.setTag(null);
            this.webView.destroy();
            this.webView = null;
        }
    }

    /**
     * 选择图片
     */
    private void openImageChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // Request code 1 routes the picked image to the file-chooser branch of onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "请选择图片："), 1);
    }

    private void initLoadUrl() {
        loadTitle = getIntent().getStringExtra("load_title");
        loadUrl = getIntent().getStringExtra("load_url");
        if (!loadUrl.startsWith("http://") && !loadUrl.startsWith("https://")) {
            loadUrl = "http://" + loadUrl;
        }
        // The branches choose the separator before version=. A query without a fragment gets "&",
        // so host/p?a=1 becomes host/p?a=1&version=<name>. No query and no fragment gets "?". A
        // fragment case inserts the parameter before '#'. A URL that already has version= is left
        // unchanged.
        if (!loadUrl.contains("version=") && loadUrl.contains("?") && !loadUrl.contains("#")) {
            loadUrl = loadUrl + "&";
        } else if (!loadUrl.contains("version=") && !loadUrl.contains("?") && !loadUrl.contains("#")) {
            loadUrl = loadUrl + "?";
        } else if (!loadUrl.contains("version=") && loadUrl.contains("#")) {
            try {
                // For host/p#top the split gives host/p and top, so the result is
                // host/p?version=<name>#top; the method returns early so the append below is not
                // applied.
                String[] arr = loadUrl.split("#");
                loadUrl = arr[0] + (arr[0].contains("?") ? "&" : "?") + "version=" + NetworkUtils2.getVersionName(RedmagickyiApplication.getAppContext()) + "#" + arr[1];
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        } else {
            return;
        }
        // Reached only from the first two branches, after the separator was added.
        loadUrl = loadUrl + "version=" + NetworkUtils2.getVersionName(RedmagickyiApplication.getAppContext());
    }

    /**
     * Maps densityDpi 120 to CLOSE, 160 to MEDIUM and 240 to FAR; every other density falls back
     * to MEDIUM.
     */
    private WebSettings.ZoomDensity getZoomDensity() {
        int screenDensity = getResources().getDisplayMetrics().densityDpi;
        WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
        switch (screenDensity) {
            case 120:
                return WebSettings.ZoomDensity.CLOSE;
            case 160:
                return WebSettings.ZoomDensity.MEDIUM;
            case 240:
                return WebSettings.ZoomDensity.FAR;
            default:
                return zoomDensity;
        }
    }

    private void startLoginActivity() {
        // Request code 2 marks the login result.
        startActivityForResult(new Intent(this,NubiaLoginActivity.class),2);
    }

    @Override
    public void showMessage(String message) {
        ToastHelper.show(this,message);
    }

    @Override
    public void showLoading() {
        // The flag makes the next onPageFinished hide this dialog.
        loadFailed = true;
        showLoadingDialog();
    }

    @Override
    public void hideLoading() {
        loadFailed = false;
        hideLoadingDialog();
    }

    @Override
    public void onSessionExpired() {

    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void showNetworkError() {
        ToastHelper.show(this,getString(R.string.network_is_invalid));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.nubia_web_layout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1, the image chooser, is handled here; with no pending callback there
        // is nothing to answer.
        if (requestCode == 1) {
            if (this.filePathCallback == null && this.filePathsCallback == null) {
                return;
            }
            // -1 is Activity.RESULT_OK; any other result, such as a cancel, answers pending
            // callbacks with null and clears them.
            if (resultCode != -1) {
                if (this.filePathCallback != null) {
                    this.filePathCallback.onReceiveValue(null);
                    this.filePathCallback = null;
                }
                if (this.filePathsCallback != null) {
                    this.filePathsCallback.onReceiveValue(null);
                    this.filePathsCallback = null;
                }
            }
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = null;
                // data may be null, which leaves uri null.
                if (requestCode == 1 && data != null) {
                    uri = data.getData();
                }

                if (this.filePathCallback != null) {
                    this.filePathCallback.onReceiveValue(uri);
                    this.filePathCallback = null;
                }

                if (this.filePathsCallback != null) {
                    // The array callback gets a one-element array, or null when no image came
                    // back.
                    this.filePathsCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
                    this.filePathsCallback = null;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history before closing the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_refresh) {
            // Refresh hides the dialog, swaps the failure layout for the WebView and reloads with
            // the same headers.
            if(!TextUtils.isEmpty(loadUrl)){
                hideLoading();
                webView.setVisibility(View.VISIBLE);
                layoutLoadFailed.setVisibility(View.GONE);
                webView.loadUrl(loadUrl,extraHeaders);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent is read before the base class runs, so loadUrl and loadTitle are filled
        // before initViews and initData read them.
        initLoadUrl();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Any pending chooser callback is answered with null so the page's request does not stay
        // open after the activity is gone.
        destroyWebView();
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        if (filePathsCallback != null) {
            filePathsCallback.onReceiveValue(null);
            filePathsCallback = null;
        }
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        // A fixed title from the intent wins; with an empty one, onReceivedTitle uses the page's
        // own title.
        setTitle(TextUtils.isEmpty(loadTitle) ? "" : loadTitle);
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().supportZoom();
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDefaultFontSize(15);
        webView.getSettings().setTextZoom(100);
        // Default zoom follows the screen density from getZoomDensity.
        WebSettings.ZoomDensity zoomDensity = getZoomDensity();
        webView.getSettings().setDefaultZoom(zoomDensity);
        webView.getSettings().setSavePassword(false);

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= 21) {
            // setMixedContentMode exists only from API 21.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBlockNetworkImage(false);
        // Both clients work on this activity's fields, so they must be set before the first load
        // in initData.
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(viewClient);
        webView.setDownloadListener(new FileDownloadListener());
        this.layoutLoadFailed = (LinearLayout) findViewById(R.id.layout_load_failed);
        this.refreshButton = (Button) findViewById(R.id.btn_refresh);
        refreshButton.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        super.initData();
        // Created before the first load, because onReceivedTitle and onPageFinished read it.
        titleByUrl = new HashMap<String, String>();
        // The version name and isinapk=1 are sent with this load and with the refresh reload.
        extraHeaders.put("version", NetworkUtils2.getVersionName(RedmagickyiApplication.getAppContext()));
        extraHeaders.put("isinapk", "1");
        webView.loadUrl(loadUrl, extraHeaders);
    }

    private class FileDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            // Downloads are not handled in the app; the URL goes to an ACTION_VIEW intent for
            // another app to open.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

    }

    private WebChromeClient chromeClient = new WebChromeClient(){
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view,url,message,defaultValue,result);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Log.v(TAG,"title:"+title+",url:"+view.getUrl());
            // With no fixed title, the page title is shown and stored under the current URL for
            // later lookups.
            if(TextUtils.isEmpty(loadTitle)){
                setTitle(title);
                titleByUrl.put(view.getUrl(),title);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Stores the callback until onActivityResult or onDestroy answers it; returning true
            // tells the WebView the app shows the chooser.
            filePathsCallback = filePathCallback;
            openImageChooser();
            return true;
        }


    };

    private WebViewClient viewClient = new WebViewClient() {
        public void onPageFinished(WebView view, String url) {
            Log.i(TAG,"onPageFinished:"+url);
            super.onPageFinished(view, url);
            // A page that finishes after showLoading hides the dialog and restores the WebView.
            if (loadFailed) {
                hideLoading();
                webView.setVisibility(View.VISIBLE);
                layoutLoadFailed.setVisibility(View.GONE);
            }
            // Shows the title stored for this URL, if there is one.
            if(!TextUtils.isEmpty(titleByUrl.get(url))){
                setTitle(titleByUrl.get(url));
            }
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.v(TAG,"onPageStarted:"+url);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.i(TAG,"onReceivedError1");
            // Older error callback; from API 23 it returns at once, and the request-based overload
            // below handles errors.
            if(Build.VERSION.SDK_INT>=23)
            {
                return;
            }
            hideLoading();
            webView.setVisibility(View.GONE);
            layoutLoadFailed.setVisibility(View.VISIBLE);
        }

        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.i(TAG,"onReceivedError2");
            // Only main-frame failures switch to the failure layout; errors for subresources are
            // only logged.
            if(request.isForMainFrame()){
                hideLoading();
                webView.setVisibility(View.GONE);
                layoutLoadFailed.setVisibility(View.VISIBLE);
            }

        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(TAG,"shouldOverrideUrlLoading:"+url);
            // Account pages (except the agreement) are handled by the native login screen
            if (((url.contains("account.vendor.example")) || (url.contains("account-test.server.vendor-cn.example")) || (url.contains("account-test.vendor.example")))&&(!url.contains("res/html/agreement")))
            {
                // Returning true stops the WebView from loading the account page.
                startLoginActivity();
                return true;
            }
            // Links containing "live800" show the loading dialog until onPageFinished hides it.
            if(url.contains("live800")){
                showLoading();
            }
            Log.v(TAG, "shouldOverrideUrlLoading:" + url);
            // false lets the WebView load the URL itself.
            return false;
        }
    };

    @Override
    protected BasePresenter createPresenter() {
        return createWebPresenter();
    }

    /**
     * createPresenter goes through this protected method, so a subclass can return a different
     * UserInfoPresenter.
     */
    protected UserInfoPresenter createWebPresenter() {
        return new UserInfoPresenter();
    }
}
