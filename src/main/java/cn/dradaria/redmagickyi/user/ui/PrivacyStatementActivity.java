/*
 * Shows agreement or policy text as a web page. The url intent extra is normalized and loaded
 * through WebViewHelper into a WebView that initViews sets up for JavaScript, zoom controls and
 * wide-viewport layout. The close button and the back key both finish the screen, finish plays a
 * fade-out, and onDestroy releases the helper.
 */
package cn.dradaria.redmagickyi.user.ui;

import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import cn.dradaria.redmagickyi.R;
import cn.dradaria.redmagickyi.user.base.BaseActivity;
import cn.dradaria.redmagickyi.user.util.NetworkUtils2;
import cn.dradaria.redmagickyi.util.WebViewHelper;

/**
 * 展示隐私声明的页面
 */
public class PrivacyStatementActivity extends BaseActivity implements View.OnClickListener {

    private WebView webView;

    private Button closeButton;
    private String pageUrl;
    private WebViewHelper webViewHelper;

    @Override
    protected int getLayoutId() {
        return R.layout.nubia_register_privacy_statement_view;
    }

    @Override
    protected void initData() {
        // Requires the url extra; when it is missing, this yields null.
        pageUrl = getIntent().getStringExtra("url");
        // A URL with no scheme gets the https scheme prefixed; for example host/page becomes
        // host/page with https in front.
        if (!pageUrl.startsWith("http://") && !pageUrl.startsWith("https://")) {
            pageUrl = "https://" + pageUrl;
        }
        // The app version is appended once, with & when a query string already exists and with ?
        // otherwise. A URL that already contains version= is left unchanged.
        if (!pageUrl.contains("version=") && pageUrl.contains("?")) {
            pageUrl += "&version=" + NetworkUtils2.getAppVersion(this);
        } else if (!pageUrl.contains("version=") && !pageUrl.contains("?")) {
            pageUrl += "?version=" + NetworkUtils2.getAppVersion(this);
        }
        // webViewHelper is created in initViews, which must have run before this call.
        webViewHelper.loadUrl(pageUrl);
    }

    private WebSettings.ZoomDensity chooseZoomDensity() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        WebSettings.ZoomDensity tmp = WebSettings.ZoomDensity.MEDIUM;
        // Only the high, medium and low densities are mapped. Any other value, such as extra-high,
        // keeps the MEDIUM default.
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_HIGH:
                tmp = WebSettings.ZoomDensity.FAR;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                tmp = WebSettings.ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_LOW:
                tmp = WebSettings.ZoomDensity.CLOSE;
                break;
            default:
                break;
        }
        return tmp;
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish so the exit fades out; the close button and the back key both
        // come through here.
        overridePendingTransition(0, R.anim.out_alpha);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers destruction before initViews has created the helper.
        if (webViewHelper != null) {
            webViewHelper.destroy();
        }
    }

    @Override
    protected void initViews() {
        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        webView = findViewById(R.id.webview);
        webViewHelper = new WebViewHelper(webView, null);
        webViewHelper.setOpenLinksExternally(false);
        webView.getSettings().setJavaScriptEnabled(true);// 可用js
        webView.getSettings().supportZoom();
        webView.getSettings().setBuiltInZoomControls(true); // 设置显示缩放按钮
        webView.getSettings().setDisplayZoomControls(true);
        webView.getSettings().setDefaultFontSize(15);
        WebSettings.ZoomDensity zoomDensity = chooseZoomDensity();
        webView.getSettings().setDefaultZoom(zoomDensity);
        // Together with overview mode below, the wide viewport fits the page width to the screen.
        webView.getSettings().setUseWideViewPort(true);// 缩放至屏幕的大小
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

    }
}
