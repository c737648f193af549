/*
 * Serves fixed HTML to a WebView in place of network loads whose URL starts with a fixed
 * speedtest.net prefix or the given intercept prefix, encoding it as UTF-8 text/html. The
 * String-URL callback also answers URLs containing "h--k" with a page that loads a script from the
 * URL's u query parameter. If that page can't be built, it falls back to default handling.
 */
package com.solberen.monetbidder.dfp;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

public class DfpInterceptWebViewClient<T> extends WebViewClient {
    private final String html;
    private final String interceptPrefix;
    /**
     * Built once in the constructor; it is null below API 11, which turns off the intercept in the
     * request-object callback.
     */
    private final WebResourceResponse precomputedResponse;

    public DfpInterceptWebViewClient(T dfpBannerAdView, String html, String interceptPrefix) {
        this.html = html;
        this.interceptPrefix = interceptPrefix;
        this.precomputedResponse = buildHtmlResponse(this.html);
    }

    /**
     * Each call wraps a fresh stream over the bytes, so every intercepted request gets its own
     * readable body.
     */
    private WebResourceResponse buildHtmlResponse(String html) {
        ByteArrayInputStream inputStream = new ByteArrayInputStream((html.getBytes(Charset.forName("UTF-8"))));
        if (Build.VERSION.SDK_INT >= 11) {
            return new WebResourceResponse("text/html", "UTF-8", inputStream);
        }
        return null;
    }

    private WebResourceResponse buildScriptResponse(String uri) {
        Uri parsedUri;
        try {
            parsedUri = Uri.parse(uri);
            if (parsedUri == null) {
                return null;
            }
        }
        catch (Exception e) {
            return null;
        }
        // A missing u parameter becomes the text "null" through String.valueOf; the value is
        // HTML-escaped before it goes into the src attribute.
        String address = parsedUri.getQueryParameter("u");
        return buildHtmlResponse(String.format("<html><body><script src=\"%s\"></script></body></html>",
                TextUtils.htmlEncode(String.valueOf(address))));
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if ((url.startsWith("http://speedtest.net/sdk?v=09m=") || url.startsWith(interceptPrefix)) && precomputedResponse != null) {
            return buildHtmlResponse(this.html);
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse response;
        // This overload doesn't check precomputedResponse, so below API 11 it returns null, and
        // the WebView then loads the URL normally.
        if (url.startsWith("http://speedtest.net/sdk?v=09m=") || url.startsWith(interceptPrefix)) {
            response = buildHtmlResponse(this.html);
        } else {
            try {
                if (url.contains("h--k")) {
                    WebResourceResponse r = buildScriptResponse(url);
                    if (r != null) {
                        return r;
                    }
                }
            } catch (Exception e) {
                // Failures while building the script page are reported, and the request falls
                // through to default handling.
                AjaxErrorReporter.report(e, "ajax");
            }
            response = super.shouldInterceptRequest(view, url);
        }
        return response;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return super.shouldOverrideUrlLoading(view, url);
    }
}
