/*
 * Shows an about page, or a VPN page when a service flag is effective, in a WebView, and mirrors
 * its load progress in a progress bar and a blinking status text. AboutPageClient receives the
 * WebView callbacks and tracks a LoadState that moves from INIT to LOADING and then to OK or
 * ERROR. It reports each change to the fragment through the Listener interface, and onEvent sets
 * view visibility from it. onCreateView must run before onResume, since onResume renders the
 * current state and then asks the client to reload. A tapped link that parses is either handed to
 * another app through an ACTION_VIEW intent or left to the WebView, and an analytics event is
 * logged in both cases.
 */
package com.dranenor.speedtest.softfacade.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranenor.framework.Listener;
import com.dranenor.framework.ServiceLocatorProvider;
import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.app.ActivityPromptController;
import com.dranenor.speedtest.app.PromptGate;
import com.dranenor.speedtest.softfacade.MainActivity;
import com.dranenor.speedtest.softfacade.style.AbstractSpeedTestFragment;
import com.dranenor.speedtest.view.StateFlags;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker.Attribute;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker.AttributeMapFactory;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker.Event;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker.Screen;

import org.zwanoo.android.speedtesu.R;

public class InfoFragment extends BaseSpeedTestFragment implements Listener<InfoFragment.AboutPageClient>, PromptGate {
	private TextView statusText;
	private WebView webView;
	private ProgressBar progressBar;
    private AboutPageClient aboutClient;
    private ActivityPromptController promptController;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Registers this instance in static slot 5 so other code can reach it.
        setFragmentSlot5(this);
        // The host activity must be a MainActivity; the controller is shown in onResume and hidden
        // in onPause.
        promptController = new ActivityPromptController((MainActivity)getActivity(), this);
    }

    public static class AboutPageClient extends WebViewClient {
        public enum LoadState {
            INIT,
            LOADING,
            ERROR,
            OK
        }
        private final Context context;
        private Listener<AboutPageClient> listener;
        /**
         * Starts as INIT so the first reload performs the initial load; in LOADING and OK, reload
         * does nothing.
         */
        private LoadState loadState = LoadState.INIT;
        protected String currentUrl;
        private WebView webView;
        private final AnalyticsTracker analytics;
        private String aboutUrl;

        // Set after a load error so that later callbacks are ignored until
        // the next explicit load.
        private boolean suppressed = false;
        /**
         * URL of the latest explicit load. While it is set, onPageStarted ignores starts for any
         * other URL, which drops late callbacks for the page being replaced.
         */
        private String pendingUrl;

        public AboutPageClient(Context context, WebView webView, AnalyticsTracker analytics, String aboutUrl){
            this.context = context;


            this.webView = webView;
            this.analytics = analytics;
            this.aboutUrl = aboutUrl;
            // Registers this object as the WebView's client, replacing any earlier one.
            webView.setWebViewClient(this);
        }

        public LoadState getState() {
            return loadState;
        }

        public void setListener(Listener<AboutPageClient> listener){
            this.listener = listener;
        }

        /**
         * Only INIT and ERROR trigger a load. INIT fetches the parameterized page URL and ERROR
         * retries the page that failed, so resuming after a successful load keeps the page already
         * shown.
         */
        public void reload() {
            switch (loadState) {
                case INIT:
                    loadUrl(buildUrl());
                    break;
                case ERROR:
                    suppressed = false;
                    loadUrl(currentUrl);
                    break;
            }
        }

        /**
         * @return true if there was a page to go back to and the back was handled
         */
        public boolean handleBack()
        {
            boolean retval = false;

            // Clears suppression before going back, so the history page's callbacks update the
            // state even after an error. With no history it returns false and leaves the back
            // press to the caller.
            if (webView.canGoBack()) {
                suppressed = false;
                webView.goBack();
                retval = true;
            }

            return retval;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (suppressed) {
                return;
            }

            // Example: after loadUrl(A), a late start for the previous page B is dropped, while
            // the start for A clears pendingUrl and is processed.
            if (pendingUrl != null) {
                if (pendingUrl.equals(url)) {
                    // A new page load was initiated explicitly, clear
                    // the pending.
                    pendingUrl = null;
                } else {
                    // This is a notification of page load for the old page
                    // so suppress it.
                    return;
                }
            }

            // Notifies only on entering LOADING, so a redirect chain that starts several pages
            // updates currentUrl without repeated callbacks.
            boolean notifyUpdate = loadState != LoadState.LOADING;

            loadState = LoadState.LOADING;
            currentUrl = url;

            if (notifyUpdate) {
                notifyListener();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (suppressed) {
                return;
            }

            // Only react to the page that is currently being loaded
            if (currentUrl != null && currentUrl.equals(url)) {
                // currentUrl follows the latest started page, so a finish for a URL that a
                // redirect left behind does not set OK.
                loadState = LoadState.OK;
                notifyListener();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            // Errors for other URLs, such as subresources or earlier pages, are ignored. A
            // matching error sets suppressed, so later start and finish callbacks cannot overwrite
            // ERROR until reload, handleBack or loadUrl clears it.
            if (!suppressed && currentUrl != null && currentUrl.equals(failingUrl)) {
                loadState = LoadState.ERROR;
                suppressed = true;
                notifyListener();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL itself.
            return handleUrl(url);
        }

        private void loadUrl(String url) {
            // Resets suppression and records the URL before the load starts, so the start callback
            // for this URL is accepted.
            suppressed = false;
            pendingUrl = url;
            webView.loadUrl(pendingUrl);
        }

        private boolean handleUrl(String url) {

            Uri uri;

            try {
                uri = Uri.parse(url);
            } catch (UnsupportedOperationException ex) {
                // If the url can't be parsed, let the web view handle it.
                return false;
            }

            boolean consumed = true;

            // External links are consumed: the WebView stays on the current page and the intent
            // goes to another app.
            if (shouldOpenExternally(uri)) {
                analytics.trackEvent(Event.TAP_ABOUT_PAGE_LINK, AttributeMapFactory.buildAttributeMap(Attribute.ABOUT_PAGE_LINK, url));
                launchIntent(new Intent(Intent.ACTION_VIEW, uri));
            } else {
                Screen screen = null;
                // Checked in order, so a URL containing both words counts as terms. Only the
                // analytics event differs here; the WebView loads the page in all three cases.
                if (url.contains("terms")) {
                    screen = Screen.TERMS_OF_USE;
                } else if (url.contains("privacy")) {
                    screen = Screen.PRIVACY_POLICY;
                }
                if (screen != null) {
                    analytics.trackEvent(Event.OPEN_SCREEN, AttributeMapFactory.buildAttributeMap(Attribute.SCREEN_NAME, screen.toString()));
                } else {
                    analytics.trackEvent(Event.WEBVIEW_LINK, AttributeMapFactory.buildAttributeMap(Attribute.WEBVIEW_LINK_URL, url));
                }
                consumed = false;
            }

            return consumed;
        }

        private boolean shouldOpenExternally(Uri uri) {
            // Opaque URIs such as mailto: have no query to read, and getQueryParameter throws on
            // them, so they are sent outside before it is called.
            if (uri.isOpaque()) {
                return true;
            }
            String inapp = uri == null ? null : uri.getQueryParameter("inapp");
            // Only an inapp value that parses to exactly 1 keeps a link inside: inapp=1 gives
            // false, while inapp=0, inapp=yes or a missing parameter give true.
            boolean openExternally = true;
            if (!TextUtils.isEmpty(inapp)) {
                try {
                    openExternally = Integer.parseInt(inapp) != 1;
                } catch (NumberFormatException ex) {
                    // keep openExternally as true;
                }
            }
            return openExternally;
        }

        /**
         * The listener receives the client itself and reads the new state through getState.
         */
        private void notifyListener() {
            if (listener != null) {
                listener.onEvent(this);
            }
        }

        /**
         * Protected so a subclass can supply a different URL. The result carries inapp=1 plus app
         * and device parameters.
         */
        protected String buildUrl() {
            // Appends app and device parameters to the page URL.
            UrlParamBuilder builder = new UrlParamBuilder(context);
            return builder.buildInAppUrl(aboutUrl);
        }

        /**
         * Protected so the launch can be replaced in a subclass; it uses the context passed to the
         * constructor.
         */
        protected void launchIntent(Intent i) {
            context.startActivity(i);
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.info, container, false);
        webView = (WebView) view.findViewById(R.id.webview);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        statusText = (TextView) view.findViewById(R.id.statusText);

        // The transparent background lets the fragment's own background show behind the page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(0x00000000); // fully transparent
        ViewCompat.setLayerType(webView, 1, null);

        ViewCompat.setOverScrollMode(webView, 2);
        webView.setFocusable(true);


        AnalyticsTracker analytics = SpeedTestApplication.getAppOf(getActivity()).getAnalyticsSink();

        Context appContext = getActivity();
        // Looks up the VPN offer state by a string key; the registered object must be a StateFlags
        // or the cast fails.
        StateFlags vpnFlag = (StateFlags) ServiceLocatorProvider.getServiceLocator(appContext).get("serviceRegister.VpnOfferManager");
        String aboutPageUrl = appContext.getString(R.string.about_page_url_fmt);
        final String vpnPageUrl = appContext.getString(R.string.vpn_page_url_fmt);
        // The flag is read only here, so a change takes effect only when the view, and with it the
        // client, is created again.
        aboutPageUrl = vpnFlag.isEffective() ? vpnPageUrl : aboutPageUrl;

        // A new client starts in INIT, so the next onResume triggers a fresh load.
        aboutClient = new AboutPageClient(getActivity(), webView, analytics, aboutPageUrl);
        aboutClient.setListener(this);

	    return view;
	}

	@Override
	public void onResume() {
        super.onResume();

        SpeedTestApplication.getAppOf(getActivity()).getAnalyticsSink()
                .trackEvent(Event.OPEN_SCREEN, AttributeMapFactory.buildAttributeMap(Attribute.SCREEN_NAME, Screen.ABOUT.toString()));

		Log.d("SpeedTestDebug", "onResume");

        // Renders the current state before reloading. A client already in OK shows the page at
        // once; one in ERROR keeps the status text until reload's start callback moves it to
        // LOADING.
        onEvent(aboutClient);

        aboutClient.reload();
		webView.requestFocus();
        promptController.show();
	}

	@Override
	public void onPause() {
		// Clearing the animation stops the error blink while paused; onEvent sets a new one when
		// ERROR is reported again.
		statusText.setAnimation(null);
        promptController.hide();
		super.onPause();
	}

    /**
     * Runs on each client notification and once from onResume. INIT and LOADING leave the
     * WebView's visibility as it was, so after an error the page stays hidden during a retry until
     * OK shows it.
     */
    @Override
    public void onEvent(AboutPageClient sender) {
        AboutPageClient.LoadState state = sender.getState();
        switch (state) {
            case INIT:
                progressBar.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.GONE);
                statusText.setAnimation(null);
                break;
            case LOADING:
                progressBar.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.GONE);
                statusText.setAnimation(null);
                break;
            case OK:
                progressBar.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
                statusText.setAnimation(null);
                webView.setVisibility(View.VISIBLE);
                break;
            case ERROR:
                progressBar.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                // A fresh blink animation is created and started each time ERROR is reported.
                AlphaAnimation blinkAnimation = AbstractSpeedTestFragment.createBlinkAnimation();
                statusText.setAnimation(blinkAnimation);
                blinkAnimation.start();
                webView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Acts as the back gate: returns true only when the WebView stepped back a page, and the call
     * itself performs that navigation. Before onCreateView there is no client, so it returns
     * false.
     */
    @Override
    public boolean isAvailable() {
        return aboutClient == null ? false : aboutClient.handleBack();
    }
}
