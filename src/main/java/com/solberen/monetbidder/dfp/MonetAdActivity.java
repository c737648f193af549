/*
 * Shows a clicked ad's page in an embedded browser with a back, forward, refresh and close
 * toolbar. onCreate builds the view tree through createView (a vertical layout holding a relative
 * container, with the button bar pinned to the bottom and the WebView placed above it), then
 * configureWebView loads the "browser_url" intent extra, then bindButtonListeners wires the
 * toolbar. Each risky step is wrapped in its own try block that reports to AjaxErrorReporter under
 * a distinct tag, and most of them close the activity. Links with the market scheme go to
 * MarketAwareWebView.openMarketUri instead of loading in the page. finish clears the window and
 * tracks a "close" event for the URL.
 */
package com.solberen.monetbidder.dfp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.solberen.monetbidder.util.Icon2;

/**
 * In-app browser opened when an ad is clicked.
 */
public class MonetAdActivity extends Activity {

    /**
     * Assigned in createView and then configured in configureWebView, so it stays null if view
     * construction fails before the WebView is built.
     */
    private WebView webView;
    private ImageButton backButton, forwardButton, refreshButton, closeButton;
    /**
     * Read from the intent in configureWebView and passed to AdTracker in finish, so it is still
     * null if finish runs before configuration.
     */
    private String url;

    /**
     * Create an invisible button with an icon.
     *
     * @param icon Icon drawable to add to the button
     * @return ImageButton
     */
    private ImageButton createButton(Drawable icon) {
        ImageButton button = new ImageButton(this);
        // A weight of 1 on every button splits the bar's leftover width evenly across the four
        // buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                1f);
        params.gravity = Gravity.CENTER_VERTICAL;
        button.setLayoutParams(params);
        button.setBackgroundColor(Color.TRANSPARENT);
        // A null icon leaves a blank button that still takes its share of the bar.
        if (icon != null) {
            button.setImageDrawable(icon);
        }
        return button;
    }

    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        url = getIntent().getStringExtra("browser_url");
        if (url != null) {
            try {
                // If loading throws, the activity is reported and closed, and the return skips
                // installing the clients.
                webView.loadUrl(url);
            } catch (Exception e) {
                AjaxErrorReporter.report(e, "macLoadURL");
                finish();
                return;
            }
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // For market links the activity closes only when openMarketUri returns true,
                    // and the superclass is not told that the page started.
                    Uri uri = Uri.parse(url);
                    if (uri.getScheme().equals("market")) {
                        if (MarketAwareWebView.openMarketUri(view, uri)) {
                            finish();
                        }
                    } else {
                        super.onPageStarted(view, url, favicon);
                    }
                }

                @Override
                @TargetApi(21)
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    boolean result;
                    // request.getUrl needs API 21. Lower levels fall back to the default handling,
                    // and a true result stops the WebView from loading the URL itself.
                    if (Build.VERSION.SDK_INT >= 21) {
                        Uri uri = request.getUrl();
                        if (uri.getScheme().equals("market")) {
                            result = MarketAwareWebView.openMarketUri(view, uri);
                        } else {
                            result = super.shouldOverrideUrlLoading(view, request);
                        }
                    } else {
                        result = super.shouldOverrideUrlLoading(view, request);
                    }
                    return result;
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                /**
                 * Suppress webview's console messages.
                 */
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    // Returning true marks each console message as handled, so the WebView does
                    // not pass it on.
                    return true;
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // The title reads "Loading" on every progress step. Once progress reaches 100
                    // it becomes the current URL, so a later reload shows "Loading" again.
                    MonetAdActivity.this.setTitle("Loading");
                    super.onProgressChanged(view, newProgress);
                    if (newProgress >= 100 && webView != null) {
                        MonetAdActivity.this.setTitle(webView.getUrl());
                    }
                }
            });
        } else {
            // Without a URL there is nothing to show, so the browser closes at once.
            finish();
        }
    }

    /**
     * Wire the toolbar buttons to webview navigation.
     */
    private void bindButtonListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These calls do nothing at either end of the history because of the canGoBack and
                // canGoForward checks.
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private LinearLayout createContentLayout() {
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        ));
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        return contentLayout;
    }

    private RelativeLayout createWebContainer() {
        RelativeLayout webContainer = new RelativeLayout(this);
        webContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        ));
        return webContainer;
    }

    private LinearLayout createButtonBar() {
        LinearLayout buttonBar = new LinearLayout(this);
        // The WebView's ABOVE rule refers to this id, so changing one means changing the other.
        buttonBar.setId(1);
        RelativeLayout.LayoutParams buttonBarLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        // Pins the bar to the bottom of the container.
        buttonBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        buttonBar.setLayoutParams(buttonBarLayoutParams);
        return buttonBar;
    }

    /**
     * @return view pane with webview, buttons, toolbar
     */
    private View createView() {
        View view;
        LinearLayout contentLayout;
        RelativeLayout webContainer;
        LinearLayout buttonBar;
        // Each stage has its own try block and report tag, which shows which stage failed. A null
        // return makes onCreate finish the activity.
        try {
            contentLayout = createContentLayout();
            webContainer = createWebContainer();
            buttonBar = createButtonBar();
        } catch (Exception e) {
            AjaxErrorReporter.report(e, "macGetBrowser");
            return null;
        }
        contentLayout.addView(webContainer);
        // The bar goes in first. The WebView is then added to the same container and placed above
        // it by id 1.
        webContainer.addView(buttonBar);
        view = contentLayout;

        try {
            backButton = createButton(Icon2.LEFT_ARROW.toDrawable(this));
            forwardButton = createButton(Icon2.RIGHT_ARROW.toDrawable(this));
            refreshButton = createButton(Icon2.REFRESH.toDrawable(this));
            closeButton = createButton(Icon2.CLOSE.toDrawable(this));
        } catch (Exception e) {
            AjaxErrorReporter.report(e, "macButtons");
            return null;
        }

        try {
            buttonBar.setBackgroundColor(Color.DKGRAY);
            buttonBar.addView(backButton);
            buttonBar.addView(forwardButton);
            buttonBar.addView(refreshButton);
            buttonBar.addView(closeButton);
        } catch (Exception e) {
            AjaxErrorReporter.report(e, "macAttach");
            return null;
        }

        try {
            webView = new MarketAwareWebView(this, null);
            RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
            );
            // Keeps the WebView from sitting under the bar; without this rule the MATCH_PARENT
            // height would cover the toolbar.
            webViewLayoutParams.addRule(RelativeLayout.ABOVE, 1);
            webView.setLayoutParams(webViewLayoutParams);
            // Place webview above button bar
            webContainer.addView(webView);
        } catch (Exception e) {
            AjaxErrorReporter.report(e, "macWebView");
            return null;
        }

        return view;
    }

    @Override
    public void finish() {
        try {
            // Views are removed and the close is tracked before super.finish. Because of the
            // catch, a failure here is reported but the activity still closes.
            ViewGroup vg = (ViewGroup) (this.getWindow().getDecorView());
            vg.removeAllViews();
            // Sends the stored URL with the "close" event. The URL is null if the activity closes
            // before configureWebView reads it.
            AdTracker.track(url, "close");
        } catch (Exception e) {
            AjaxErrorReporter.report(e, "macFinish");
        }
        super.finish();
    }

    /**
     * Create and layout elements, configure internal webview.
     * @param savedInstanceState passed to the superclass
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is OK even when the activity ends early because of an error.
        setResult(RESULT_OK);
        View view = createView();
        if (view != null) {
            setContentView(view);
        } else {
            // Returning here keeps configureWebView from running against a view tree that was
            // never built.
            finish();
            return;
        }
        try {
            // configureWebView may already have called finish. bindButtonListeners still runs,
            // which works because the buttons exist once createView has succeeded.
            configureWebView();
            bindButtonListeners();
        } catch (Exception e) {
            AjaxErrorReporter.report(e, "macInit");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Runs after super.onDestroy. Any exception, including one from a WebView that was
            // never created, is reported rather than thrown.
            webView.destroy();
        } catch (Exception e) {
            AjaxErrorReporter.report(e, "macDestroy");
        }
    }

    @Override
    protected void onPause() {
        // Only delegates; the WebView is not paused here.
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Only delegates; the WebView is not resumed here.
        super.onResume();
    }
}
