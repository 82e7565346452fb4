/*
 * Wraps a WebView and an optional placeholder view that is shown when the main page fails to load.
 * The constructor configures settings and listeners once. loadUrl and loadHtml remember what was
 * last requested, so a tap on the placeholder can retry it. The inner client keeps the two views'
 * visibility in step with page start and error, fetches http and https image GETs through the
 * shared OkHttp client, and routes link clicks either to an external app or back into the same
 * view. destroy detaches and releases the WebView, and the helper must not be used after that.
 */
package cn.dradaria.redmagickyi.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.dradaria.redmagickyi.network.NetworkUtils;
import cn.dradaria.redmagickyi.network.okhttp.OKHttpManager;
import cn.dradaria.redmagickyi.redmagicapp.RedmagickyiApplication;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

public class WebViewHelper {

    private WebView webView;
    private View placeholderView;
    /**
     * Defaults to true: http and https links tapped in a page are sent to the system as
     * ACTION_VIEW intents instead of loading in place.
     */
    private boolean openLinksExternally = true;
    /**
     * The last HTML and the last URL passed in, kept for the placeholder's retry click.
     */
    private String pendingHtml, currentUrl;

    public WebViewHelper(WebView webView, View placeholderView) {
        this.webView = webView;
        this.placeholderView = placeholderView;
        setupWebView();
    }

    /**
     * Inserts the snippet just before the first "</head>". If there is none, or it sits at index
     * 0, a new head holding the snippet is prepended instead. Example: in "<html><head></head>",
     * "</head>" is found at 12, so the style lands between the two head tags.
     */
    private String injectHeadStyle(final String htmlDoc, String headInjectHtml) {
        int index = htmlDoc.indexOf("</head>");
        if (index > 0) {
            return htmlDoc.substring(0, index) + headInjectHtml + htmlDoc.substring(index, htmlDoc.length());
        } else {
            return "<head>" + headInjectHtml + "</head>" + htmlDoc;
        }

    }

    /**
     * Queues a one-time idle task on the calling thread's message queue. The task builds and
     * discards a WebView with the application context, which warms up the WebView engine before a
     * page needs it. Returning false removes the handler after one run. Must be called on a thread
     * that has a Looper.
     */
    public static void preloadWebView() {
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                new WebView(RedmagickyiApplication.getAppContext());
                return false;
            }
        });
    }

    private void setupWebView() {
        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // The cache mode is fixed at construction from the connectivity at that moment and is not
        // updated if the network changes later.
        if (NetworkUtils.isNetworkConnected(RedmagickyiApplication.getAppContext())) {
            // 根据cache-control决定是否从网络上取数据
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            // 没网时优先从缓存加载
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        settings.setAllowFileAccess(true);
        settings.setSavePassword(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("utf-8");

        final ResourceWebViewClient webClient = new ResourceWebViewClient();
        webView.setWebViewClient(webClient);

        // Only a view with no background of its own is made fully transparent, so a background set
        // in layout is kept.
        if (webView.getBackground() == null) {
            // 透明背景
            webView.setBackground(new ColorDrawable(0x00000000));
            webView.setBackgroundColor(0x00000000);
            webView.getBackground().setAlpha(0);
        }

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is handled only on key up and only while there is history to return to;
                // otherwise returning false lets the key reach the activity.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                        if (placeholderView != null) {
                            placeholderView.setVisibility(View.GONE);
                        }
                        webView.goBack();
                        return true;
                    }

                }
                return false;
            }
        });

        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // 屏蔽长按
                return true;
            }
        });

        if (placeholderView != null) {
            placeholderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retries in this order: the last URL a link navigated to, then the last URL
                    // given to loadUrl, then the last HTML given to loadHtml.
                    if (webClient.lastUrl != null) {
                        loadUrl(webClient.lastUrl);
                    } else if (currentUrl != null) {
                        loadUrl(currentUrl);
                    } else if (pendingHtml != null) {
                        loadHtml(pendingHtml);
                    }
                }
            });
        }
    }

    public void loadUrl(String url) {
        this.currentUrl = url;
        webView.loadUrl(url);
    }

    public void setOpenLinksExternally(boolean openLinksExternally) {
        this.openLinksExternally = openLinksExternally;
    }

    public void destroy() {
        // Loads empty HTML and clears history before detaching, then nulls the field so a second
        // call does nothing. The cast assumes the WebView's parent is a ViewGroup.
        if (webView != null) {
            loadHtml("");
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    public void loadHtml(String html) {
        this.pendingHtml = html;
        // Only a document that starts with exactly "<html>", in any letter case, is used as is.
        // Anything else, including "<html lang=...>", is wrapped in a skeleton with an empty head
        // and a zero-margin body. pendingHtml keeps the original text, not the wrapped one.
        int index = html.toLowerCase().startsWith("<html>") ? 6 : -1;
        if (index <= 0) {
            html = String.format("<html><head></head><body style='margin:0;padding:0'>%s</body></html>", html);
        }
        String navtive = "<style type=\"text/css\">\n" +
                "    * {\n" +
                "        -webkit-tap-highlight-color: rgba(255, 255, 255, 0);\n" +
                "        -webkit-focus-ring-color: rgba(0, 0, 0, 0);\n" +
                "        -webkit-touch-callout: none;\n" +
                "        -webkit-user-select: none;\n" +
                "        -khtml-user-select: none;\n" +
                "        -moz-user-select: none;\n" +
                "        -ms-user-select: none;\n" +
                "        user-select: none;\n" +
                "    }\n" +
                "</style>";
        html = injectHeadStyle(html, navtive.trim().replace("\n", ""));
        webView.loadDataWithBaseURL("http://", html, "text/html", "UTF-8", null);
    }

    class ResourceWebViewClient extends WebViewClient {

        private final String tag = getClass().getSimpleName();


        /**
         * The last URL navigated to through shouldOverrideUrlLoading, ignoring about:blank; the
         * placeholder's retry click reads it.
         */
        String lastUrl;

        /**
         * Checks only how the URL ends, so a URL with a query string after the extension does not
         * count as an image.
         */
        private boolean isImageUrl(String url) {
            return url.toLowerCase().endsWith(".jpg")
                    || url.toLowerCase().endsWith(".png")
                    || url.toLowerCase().endsWith(".gif")
                    || url.toLowerCase().endsWith(".jpeg")
                    || url.toLowerCase().endsWith(".bmp");
        }


        @Override
        public void onPageFinished(WebView view, String url) {

            // Turns automatic image loading back on if it was disabled during the load.
            if(!webView.getSettings().getLoadsImagesAutomatically()){
                webView.getSettings().setLoadsImagesAutomatically(true);
            }
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // An about:blank start leaves the views as they are. A real page start hides the
            // placeholder and shows the WebView, but only when a placeholder exists.
            if (!"about:blank".equals(url)) {
                if (placeholderView != null) {
                    placeholderView.setVisibility(View.INVISIBLE);
                    webView.setVisibility(View.VISIBLE);

                }
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only main-frame failures swap in the placeholder; a failed subresource such as an
            // image leaves the page visible. Loading empty HTML here also sets pendingHtml to "".
            if (request.isForMainFrame()) {
                loadHtml("");
                if (placeholderView != null) {
                    placeholderView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                }
            }

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            try {
                String url = request.getUrl().toString();

                // Intercepts only GET requests for http or https URLs that end in an image
                // extension. Everything else falls through to the default handling, which lets the
                // WebView load it itself.
                if ("GET".equalsIgnoreCase(request.getMethod())) {
                    if (isImageUrl(url)) {
                        String scheme = url.toLowerCase();
                        if (scheme.startsWith("http://") || scheme.startsWith("https://")) {
                            // 已有相同请求在进行时不重复拦截
                            List<Call> calls = OKHttpManager.getOkHttpClient().dispatcher().runningCalls();
                            for (Call c : calls) {
                                if (url.equals(c.request().url().toString())) {
                                    return null;
                                }
                            }

                            final Request.Builder okRequest = new Request.Builder()
                                    .url(request.getUrl().toString())
                                    .tag(url);
                            // Copies the WebView's request headers onto the OkHttp request one by
                            // one.
                            final Map<String, String> headers = request.getRequestHeaders();
                            if (headers != null) {
                                for (Iterator iterator = headers.entrySet().iterator(); iterator.hasNext(); ) {
                                    Map.Entry entry = (Map.Entry) iterator.next();
                                    okRequest.addHeader((String)entry.getKey(), (String)entry.getValue());
                                }
                            }

                            // execute() blocks. This callback runs off the UI thread, and the
                            // response body stream is handed straight to the WebView.
                            final Response response = OKHttpManager.getOkHttpClient()
                                    .newCall(okRequest.build()).execute();
                            final MediaType contentType = response.body().contentType();
                            if (contentType == null) {
                                response.close();
                                return super.shouldInterceptRequest(view, request);
                            }
                            // The MIME type is built from type and subtype only. The encoding is
                            // the response's charset, or UTF-8 when none is declared.
                            return new WebResourceResponse(
                                    contentType.type() + "/" + contentType.subtype(), /* mimetype */
                                    contentType.charset(Charset.forName("utf-8")).name(), /* encoding */
                                    response.body().byteStream());
                        }
                    }
                }
            } catch (Exception e) {
                // 拦截失败时交由WebView自行加载
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // lastUrl is recorded before any routing, so a retry from the placeholder reloads the
            // URL inside the view even if the link was sent to an external app.
            if (!"about:blank".equals(url)) {
                lastUrl = url;
            }
            if (url != null) {
                // With external opening on, http and https links start an ACTION_VIEW activity;
                // FLAG_ACTIVITY_NEW_TASK is required because the application context is not an
                // activity. Other schemes, or every link when the option is off, load in this
                // view, and returning true tells the WebView the load was handled.
                if (openLinksExternally) {
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        RedmagickyiApplication.getAppContext().startActivity(intent);
                        return true;
                    }
                }
                view.loadUrl(url);
                return true;
            }
            return false;
        }

    }

}
