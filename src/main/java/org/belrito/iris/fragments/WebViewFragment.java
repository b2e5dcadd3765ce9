/*
 * Hosts a WebView that shows the account's landing link or a given URL, with a progress bar and an
 * overlay view. Calls may arrive before the view exists: loadUrl parks its URL in pendingUrl and
 * setShowLoading is remembered, and onCreateView applies both, preferring a pending URL over the
 * landing link. When the home screen hosts it, the landing link goes to the home screen to be
 * filled in and loaded. pageLoaded decides whether reload refreshes the current page or starts the
 * landing link again.
 */
package org.belrito.iris.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.belrito.android.umslibrary.model.LinkBean;
import com.broadcloudpbx.connect.R;

import org.belrito.iris.activity.HomeScreenActivity;

/**
 * A web page in the app: the landing page when the account lands on the web, with its loading
 * bar and an overlay that covers it while the drawer is open.
 */
public class WebViewFragment extends DialogFragment {
    public static final String TAG = WebViewFragment.class.getSimpleName();

    /**
     * Null until onCreateView; the public methods check for null before touching it.
     */
    private WebView webView;
    private ProgressBar progressBar;
    private View overlay;
    private LinkBean.Link landingLink;
    /**
     * Remembered so the loading state can be chosen before the view exists and applied in
     * onCreateView.
     */
    private boolean showLoading;
    /**
     * True once a page finishes loading; loadUrl resets it to false.
     */
    private boolean pageLoaded;
    private int pageId;
    /**
     * Set by loadUrl when no view exists yet; onCreateView loads it in place of the landing link.
     */
    private String pendingUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        webView = view.findViewById(R.id.web_view);
        progressBar = view.findViewById(R.id.web_progress);
        overlay = view.findViewById(R.id.web_overlay);
        // JavaScript is enabled for every page this view loads.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            /**
             * The app's own links (connect://) run the home screen's deep-link handling.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView page, String url) {
                Uri uri = Uri.parse(url);
                // Only URLs with the scheme "connect" (any case) are taken over, and only when the
                // host is the home screen. Returning false lets the WebView load everything else
                // itself.
                if ("connect".equalsIgnoreCase(uri.getScheme()) && getActivity() instanceof HomeScreenActivity) {
                    ((HomeScreenActivity) getActivity()).handleDeepLink(uri, page);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView page, String url) {
                // Once a page has finished, a later reload refreshes it instead of starting the
                // landing link over.
                setPageLoaded(true);
                setLoading(false);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView page, int progress) {
                setProgress(progress);
            }
        });
        // Applies the loading state chosen before the view existed.
        setLoading(showLoading);
        // A URL requested before the view existed wins over the landing link.
        if (pendingUrl != null) {
            webView.loadUrl(pendingUrl);
        } else if (getLandingUrl() != null) {
            loadLandingLink();
        }
        return view;
    }

    public void setLandingPage(LinkBean.Link link) {
        landingLink = link;
    }

    public void updateLandingLink(LinkBean.Link link) {
        landingLink = link;
    }

    public String getLandingUrl() {
        return landingLink != null ? landingLink.getUrl() : null;
    }

    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    public void setLoading(boolean loading) {
        if (progressBar != null) {
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    public void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
            // At 100 the bar hides even if onPageFinished has not arrived yet.
            if (progress >= 100) {
                setLoading(false);
            }
        }
    }

    public void setPageLoaded(boolean pageLoaded) {
        this.pageLoaded = pageLoaded;
    }

    public void setOverlayVisibility(int visibility) {
        if (overlay != null) {
            overlay.setVisibility(visibility);
        }
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public void loadUrl(String url) {
        // Reset first, so until the new page finishes, reload starts the landing link again
        // instead of refreshing.
        pageLoaded = false;
        if (webView != null) {
            webView.loadUrl(url);
        } else {
            pendingUrl = url;
        }
    }

    public String getCurrentUrl() {
        // Before the view exists, this is the URL waiting to load, which may be null.
        return webView != null ? webView.getUrl() : pendingUrl;
    }

    public void reload() {
        if (webView != null) {
            if (pageLoaded) {
                webView.reload();
            } else if (getLandingUrl() != null) {
                loadLandingLink();
            }
        }
    }

    /**
     * The link is filled in (user details, login token) by the home screen, which then loads it
     * here; without the home screen it loads as it is.
     */
    private void loadLandingLink() {
        if (getActivity() instanceof HomeScreenActivity) {
            ((HomeScreenActivity) getActivity()).fetchContactDetails(landingLink, false, isOwnLink());
        } else {
            webView.loadUrl(getLandingUrl());
        }
    }

    /**
     * A page of its own, not the landing page.
     */
    protected boolean isOwnLink() {
        return false;
    }

    public void onSideMenuClosed() {
        setOverlayVisibility(View.GONE);
    }

    /**
     * The page may show presence: it is loaded again.
     */
    public void onPresenceUpdated() {
        reload();
    }

    public void clearWebView() {
        if (webView != null) {
            webView.clearHistory();
            webView.loadUrl("about:blank");
        }
    }

    /**
     * Goes back in the page's history; false when there is none.
     */
    public boolean handleBackNavigation() {
        // Back goes through the web history first; false tells the caller to handle back itself.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
