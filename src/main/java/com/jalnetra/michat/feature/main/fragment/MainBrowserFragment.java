/*
 * Shows a web page in a tab, taking its home URL, icon and name from a cached applet entry
 * response. Page loads go through a shared tunnel proxy unless direct access is allowed. Entering
 * the tab shows an applet code dialog when needed. The first successful entry starts the tunnel,
 * whose ready callback loads the home page; later entries only reconnect. loadToken is bumped by
 * each connect, by clearing the applet and by view teardown, so late proxy callbacks are dropped.
 * Proxy changes, load errors, refresh and a server notification can reconnect, reload or refetch
 * the applet, and a failed or cancelled entry closes the host through MainActivity.
 */
package com.jalnetra.michat.feature.main.fragment;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.jalnetra.michat.R;
import com.jalnetra.michat.feature.main.MainActivity;
import com.jalnetra.michat.feature.main.base.MainTabFragment;
import com.nortanex.httpclient.model.request.AppletEnterReq;
import com.nortanex.httpclient.model.response.AppletEnterResp;
import com.nortanex.imclient.ImClient;
import com.nortanex.imclient.model.body.wx.WxUserSysNtf;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tunnel.net.AppletCache;
import tunnel.net.AppletCodeDialog;
import tunnel.net.AppletEnterCallback;
import tunnel.net.AppApiConfig;
import tunnel.net.TunnelErrorView;
import tunnel.net.TunnelWebProxy;

// 浏览 Fragment
public class MainBrowserFragment extends MainTabFragment implements TunnelWebProxy.ProxyStateListener {

    private TextView statusText;
    private TextView emptyText;
    private View tunnelDot;
    private ProgressBar progressBar;
    /**
     * Set to null in onDestroyView. Callbacks from the proxy, the handler and the dialog check it
     * first, because they can arrive after teardown.
     */
    private WebView webView;
    private TunnelErrorView tunnelIndicator;
    /**
     * Empty until an applet response supplies one. loadHomePage falls back to
     * AppletCache.getHomeUrl() while it is empty.
     */
    private String homeUrl = "";
    private String homeIconUrl = "";
    /**
     * True between onTabEnter and onTabLeave. The tunnel error view treats itself as seen only
     * while this holds.
     */
    private boolean visible;
    /**
     * Generation counter. connectTunnel captures ++loadToken, and a proxy callback acts only if
     * the value is still the same. For example, two quick connects capture 1 and 2, so the first
     * attempt's late callback returns early.
     */
    private int loadToken;
    /**
     * Set on the first successful entry and cleared when the applet is removed. Until it is set,
     * proxy changes are ignored and loadHomePage does not start a reconnect.
     */
    private boolean homeLoaded;
    /**
     * Makes the next proxy-ready go through reloadIfNoUserInput instead of calling loadHomePage
     * directly.
     */
    private boolean retryPending;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void setupViews() {
        // The view can already be gone if this runs after teardown, so setup is skipped.
        View root = getView();
        if (root == null) {
            return;
        }

        ViewGroup statusBar = root.findViewById(R.id.fl_statusBar);
        if (statusBar != null) {
            initStatusBar(statusBar);
        }

        webView = root.findViewById(R.id.browser_webview);
        tunnelDot = root.findViewById(R.id.v_tunnel_dot);
        statusText = root.findViewById(R.id.tv_browser_status);
        emptyText = root.findViewById(R.id.tv_browser_empty);
        progressBar = root.findViewById(R.id.browser_progress);
        // Neutral grey until a proxy callback reports the tunnel state.
        setDotColor(Color.LTGRAY);

        ImageView homeButton = root.findViewById(R.id.iv_browser_home);
        ImageView refreshButton = root.findViewById(R.id.iv_browser_refresh);
        ImageView closeButton = root.findViewById(R.id.iv_browser_close);

        configureWebView(webView);

        // isHostVisible combines tab visibility, attachment and app foreground, so the indicator
        // counts as shown only when the user can see this tab.
        tunnelIndicator = TunnelErrorView.attach(root, new TunnelErrorView.TunnelErrorListener() {
            @Override
            public boolean isHostVisible() {
                return visible && isAdded() && AppUtils.isAppForeground();
            }

            @Override
            public void onRetry() {
                connectTunnel(false);
            }
        });

        homeButton.setOnClickListener(this::onHomeClick);
        refreshButton.setOnClickListener(this::onRefreshClick);
        closeButton.setOnClickListener(this::onCloseClick);

        // Both registrations are undone in onDestroyView, tying them to the view's lifetime rather
        // than the fragment's.
        ImClient.getInstance().getEventBus().register(this);
        AppletCache.addListener(appletListener);
    }

    /**
     * Kept in a field so that the exact instance added here is the one passed to removeListener.
     */
    private final AppletCache.Listener appletListener = this::onAppletUpdated;

    private void onAppletUpdated(AppletEnterResp resp) {
        // Only a null response, meaning the applet was cleared, is handled here. Non-null updates
        // are ignored.
        if (resp == null) {
            homeLoaded = false;
            homeUrl = "";
            retryPending = false;
            // Bumping the token makes any in-flight proxy callback return without loading.
            loadToken++;
            if (tunnelIndicator != null) {
                tunnelIndicator.hide();
            }
            if (webView != null) {
                webView.stopLoading();
                // A blank page makes hasHttpUrl false, so leaving the tab will also release the
                // tunnel.
                webView.loadUrl("about:blank");
            }
            // 800 ms later the tunnel client is released, unless a new entry has set homeLoaded
            // again in the meantime.
            mainHandler.postDelayed(this::releaseTunnelUnlessLoaded, 800);
        }
    }

    private void releaseTunnelUnlessLoaded() {
        if (!homeLoaded) {
            TunnelWebProxy.getInstance().releaseClient(this);
        }
    }

    private void onHomeClick(View v) {
        loadHomePage();
    }

    private void onRefreshClick(View v) {
        reloadPage();
    }

    private void onCloseClick(View v) {
        closeHost();
    }

    // [life]==================================================================================

    @Override
    public void onTabEnter(int previousPosition, boolean dragged) {
        super.onTabEnter(previousPosition, dragged);
        // Set before the dialog opens, so the tunnel indicator treats the tab as visible during
        // entry.
        visible = true;
        setTabActive(true);

        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            mainActivity.setBrowserActive(true);
        }

        // The first entry marks the home page as loaded and runs startLoading. Later entries only
        // reconnect, and the ready callback then reloads the home page.
        AppletCodeDialog.showIfNeeded(getContext(), new AppletCodeDialog.AppletCodeListener() {
            @Override
            public void onEntered(AppletEnterResp resp) {
                applyAppletInfo(resp);
                if (!homeLoaded) {
                    homeLoaded = true;
                    startLoading();
                } else {
                    connectTunnel(false);
                }
            }

            @Override
            public void onCancelled() {
                closeHost();
            }
        });
    }

    @Override
    public void onTabLeave() {
        super.onTabLeave();
        visible = false;
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            mainActivity.setBrowserActive(false);
        }

        // The tunnel is released on leave only when direct access is allowed or no http(s) page is
        // showing. Otherwise the client stays held for the loaded page.
        if (TunnelWebProxy.isDirectAllowed() || !hasHttpUrl()) {
            TunnelWebProxy.getInstance().releaseClient(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (tunnelIndicator != null) {
            tunnelIndicator.retryIfVisible();
        }
    }

    private boolean hasHttpUrl() {
        if (webView == null) {
            return false;
        }
        String url = webView.getUrl();
        // For example, about:blank or a null URL gives false.
        return url != null && (url.startsWith("https://") || url.startsWith("http://"));
    }

    @Override
    public void onDestroyView() {
        ImClient.getInstance().getEventBus().unregister(this);
        AppletCache.removeListener(appletListener);
        // Invalidates pending proxy callbacks before the WebView they would touch is destroyed.
        loadToken++;
        if (tunnelIndicator != null) {
            tunnelIndicator.hide();
        }
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        // Released on every teardown, whatever the tunnel state.
        TunnelWebProxy.getInstance().releaseClient(this);
        super.onDestroyView();
    }

    private void updateActivityIcon() {
        MainActivity mainActivity = getMainActivity();
        // Nothing is pushed until an icon URL has been resolved.
        if (mainActivity == null || TextUtils.isEmpty(homeIconUrl)) {
            return;
        }
        mainActivity.setBrowserIcon(homeIconUrl);
    }

    private MainActivity getMainActivity() {
        // Null when the fragment is detached or hosted by another activity.
        if (getActivity() instanceof MainActivity) {
            return (MainActivity) getActivity();
        }
        return null;
    }

    private void closeHost() {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            mainActivity.closeBrowser();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWxUserSysNtf(WxUserSysNtf wxUserSysNtf) {
        if (wxUserSysNtf == null) {
            return;
        }
        // Only this code triggers a refetch; any other notification is ignored.
        if (wxUserSysNtf.code == 35) {
            fetchApplet(true);
        }
    }

    public void fetchApplet(boolean updateWebView) {
        // Cached lines are dropped first so the next connect does not reuse them.
        TunnelWebProxy.getInstance().clearLinesCache();
        AppletEnterResp cached = AppletCache.get();
        // A refetch needs a code that was entered before; without one there is nothing to refresh.
        if (cached == null || TextUtils.isEmpty(cached.code)) {
            return;
        }
        new AppletEnterReq(cached.code).tag(this).enqueue(new AppletEnterCallback<AppletEnterResp>() {
            @Override
            public void onSuccess(AppletEnterResp resp) {
                // A response without a homeUrl is handled like a failure: the cache is cleared and
                // the browser host is closed.
                if (resp == null || TextUtils.isEmpty(resp.homeUrl)) {
                    AppletCache.clear();
                    closeHost();
                    return;
                }
                AppletCache.save(resp);
                applyAppletInfo(resp);
                // The page is reloaded only when asked, while the view exists and after the home
                // page was first started.
                if (updateWebView && webView != null && homeLoaded) {
                    loadHomePage();
                }
            }

            @Override
            public void onFailure(String msg) {
                AppletCache.clear();
                closeHost();
            }
        });
    }

    private void startLoading() {
        setDotColor(Color.LTGRAY);
        setStatusText(getString(R.string.browser_loading));
        // The empty text stays visible until onProxyReady hides it.
        setEmptyVisible(true);
        connectTunnel(false);
    }

    private void applyAppletInfo(AppletEnterResp resp) {
        if (resp == null) {
            return;
        }
        if (!TextUtils.isEmpty(resp.homeUrl)) {
            // An empty homeUrl in a response keeps the previous value.
            homeUrl = resp.homeUrl.trim();
        }
        // The home fields win over the plain ones. For example, an empty homeIcon with icon
        // "a.png" resolves "a.png" through resolveIconUrl.
        String icon = TextUtils.isEmpty(resp.homeIcon) ? resp.icon : resp.homeIcon;
        if (!TextUtils.isEmpty(icon)) {
            homeIconUrl = resolveIconUrl(icon);
            updateActivityIcon();
        }
        String name = TextUtils.isEmpty(resp.homeName) ? resp.name : resp.homeName;
        if (!TextUtils.isEmpty(name)) {
            MainActivity mainActivity = getMainActivity();
            if (mainActivity != null) {
                mainActivity.setBrowserName(name.trim());
            }
        }
    }

    // [tunnel]================================================================================

    private void connectTunnel(boolean forceRetry) {
        setDotColor(Color.LTGRAY);
        setStatusText(getString(R.string.browser_loading));
        if (tunnelIndicator != null) {
            tunnelIndicator.showRetrying();
        }

        // Pre-increment, so the captured token equals the field's new value, and any earlier
        // attempt's token is now stale.
        final int token = ++loadToken;
        TunnelWebProxy proxy = TunnelWebProxy.getInstance();
        proxy.startProxy(this, forceRetry, new TunnelWebProxy.ProxyCallback() {
            @Override
            public void onProxyReady(String status) {
                // Drops the callback if a newer connect or teardown happened, or the view or
                // attachment is gone.
                if (token != loadToken || webView == null || !isAdded()) {
                    return;
                }
                if (tunnelIndicator != null) {
                    tunnelIndicator.hide();
                }
                setDotColor(0xFF22C55E);
                setStatusText(TextUtils.isEmpty(status) ? getString(R.string.browser_tunnel_ok) : status);
                setEmptyVisible(false);
                // After an error or a proxy drop, the current page goes to reloadIfNoUserInput
                // with loadHomePage as its callback, instead of loadHomePage being called
                // directly.
                if (retryPending) {
                    retryPending = false;
                    TunnelWebProxy.reloadIfNoUserInput(webView, () -> loadHomePage());
                    return;
                }
                loadHomePage();
            }

            @Override
            public void onProxyFailed(String status) {
                if (token != loadToken || webView == null || !isAdded()) {
                    return;
                }
                setDotColor(0xFFEF4444);
                setStatusText(TextUtils.isEmpty(status) ? getString(R.string.browser_tunnel_fail) : status);
                // When direct access is not allowed the error view is shown; when it is allowed
                // the page is loaded without the tunnel.
                if (!TunnelWebProxy.isDirectAllowed()) {
                    showTunnelError(status);
                } else {
                    fallbackToDirect();
                }
            }
        });
    }

    private void showTunnelError(String status) {
        setDotColor(0xFFEF4444);
        setEmptyVisible(false);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (webView != null) {
            webView.stopLoading();
        }
        if (tunnelIndicator == null) {
            return;
        }
        // Devices without proxy override support get a separate message, since retrying cannot
        // help there.
        if (!TunnelWebProxy.isProxyOverrideSupported()) {
            tunnelIndicator.showUnsupported();
        } else {
            tunnelIndicator.showError(status);
        }
    }

    @Override
    public void onProxyChanged(boolean proxyReady, String status) {
        // Changes are ignored until the home page was first started, or while the view is gone.
        if (!homeLoaded || webView == null || !isAdded()) {
            return;
        }
        if (proxyReady) {
            if (tunnelIndicator != null) {
                tunnelIndicator.hide();
            }
            setDotColor(0xFF22C55E);
            setStatusText(TextUtils.isEmpty(status) ? getString(R.string.browser_tunnel_ok) : status);
        } else {
            if (!TunnelWebProxy.isDirectAllowed()) {
                setStatusText(TextUtils.isEmpty(status) ? getString(R.string.browser_tunnel_fail) : status);
                // The next proxy-ready then goes through the reloadIfNoUserInput path instead of
                // calling loadHomePage.
                retryPending = true;
                showTunnelError(status);
                return;
            }
            setDotColor(0xFFEF4444);
            setStatusText(TextUtils.isEmpty(status) ? getString(R.string.browser_tunnel_fail) : status);
            // Direct access is allowed, so the tunnel is dropped and the reload below goes direct.
            TunnelWebProxy.getInstance().releaseClient(this);
        }
        // Reached after the proxy is ready again, or after falling back to direct loading.
        TunnelWebProxy.reloadIfNoUserInput(webView, () -> loadHomePage());
    }

    private void fallbackToDirect() {
        // The client is released before loading, so the page loads without the tunnel.
        TunnelWebProxy.getInstance().releaseClient(this);
        setDotColor(0xFFEF4444);
        setEmptyVisible(false);
        loadHomePage();
    }

    private void loadHomePage() {
        if (webView == null) {
            return;
        }
        if (TextUtils.isEmpty(homeUrl)) {
            // Falls back to the cached applet's home URL. If that is empty too, the status shows
            // that there is no home page.
            homeUrl = AppletCache.getHomeUrl();
        }
        if (TextUtils.isEmpty(homeUrl)) {
            setStatusText(getString(R.string.browser_no_home));
            return;
        }
        // When the tunnel is required but not ready, nothing is loaded. A reconnect starts only
        // after the first entry; before that, onProxyReady calls this method again.
        if (!TunnelWebProxy.isDirectAllowed() && !TunnelWebProxy.getInstance().isProxyReady()) {
            if (homeLoaded) {
                connectTunnel(false);
            }
            return;
        }
        // Always loaded as https; see toHttpsUrl.
        webView.loadUrl(toHttpsUrl(homeUrl));
    }

    private void reloadPage() {
        // In tunnel mode, a shown error or a proxy that is not ready forces a reconnect
        // ((indicator shown) || !ready, since && binds first). Otherwise the applet is refetched,
        // which reloads the home page.
        if (!TunnelWebProxy.isDirectAllowed()) {
            if (tunnelIndicator != null && tunnelIndicator.isShowing()
                    || !TunnelWebProxy.getInstance().isProxyReady()) {
                connectTunnel(true);
                return;
            }
        }
        fetchApplet(true);
    }

    // [webview]===============================================================================

    private void configureWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // With no wide viewport and a single-column layout, pages are laid out at screen width;
        // the script in onPageFinished sets a matching viewport.
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // Blocks http resources on https pages, matching the https-only navigation rule below.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Multi-touch events are consumed. With zoom controls off, this prevents pinch zoom.
        webView.setOnTouchListener((v, event) -> shouldBlockTouch(v, event));

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressBar == null) {
                    return;
                }
                // At 100 or more the bar is hidden; below that it shows the current value.
                if (newProgress >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation inside the WebView. Any scheme other than
                // https or about is cancelled, http included.
                return isExternalUrl(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Older overload that takes the URL as a string, with the same rule.
                return isExternalUrl(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Runs for every load error. Only tunnel-type errors in tunnel mode also verify
                // the tunnel.
                TunnelWebProxy.retryReloadAfterRebuild(view);
                if (!TunnelWebProxy.isDirectAllowed() && TunnelWebProxy.isTunnelError(description)) {
                    TunnelWebProxy.getInstance().verifyTunnel(this::retryAfterError);
                }
            }

            private void retryAfterError() {
                // The fragment's field, not the callback's view, is checked, so a retry after
                // teardown does nothing.
                if (MainBrowserFragment.this.webView != null && isAdded() && homeLoaded) {
                    retryPending = true;
                    connectTunnel(true);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After each page load, adds or overwrites a viewport meta tag that sets device
                // width and disables user scaling. Script errors are swallowed.
                view.evaluateJavascript(
                        "(function(){try{var m=document.querySelector('meta[name=viewport]');"
                                + "if(!m){m=document.createElement('meta');m.name='viewport';document.head.appendChild(m);}"
                                + "m.content='width=device-width,initial-scale=1.0,maximum-scale=1.0,user-scalable=no';"
                                + "}catch(e){}})();",
                        null
                );
            }
        });
    }

    private static boolean shouldBlockTouch(View v, MotionEvent event) {
        // True consumes the event, so a second finger never reaches the page.
        return event.getPointerCount() > 1 || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN;
    }

    private boolean isExternalUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return !"https".equalsIgnoreCase(scheme) && !"about".equalsIgnoreCase(scheme);
    }

    private String toHttpsUrl(String url) {
        String trimmed = url == null ? "" : url.trim();
        if (trimmed.isEmpty()) {
            return trimmed;
        }
        if (trimmed.startsWith("http://")) {
            return "https://" + trimmed.substring("http://".length());
        }
        if (trimmed.startsWith("https://") || trimmed.startsWith("about:")) {
            return trimmed;
        }
        return "https://" + trimmed;
    }

    private static String resolveIconUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String trimmed = url.trim();
        // Absolute URLs are kept; anything else goes to AppApiConfig.resolve.
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return trimmed;
        }
        return AppApiConfig.resolve(trimmed);
    }

    private void setStatusText(String text) {
        if (statusText != null) {
            statusText.setText(text == null ? "" : text);
        }
    }

    private void setDotColor(int color) {
        if (tunnelDot == null) {
            return;
        }
        // A new oval drawable is built on each call, so the dot never shares a drawable whose
        // color was changed elsewhere.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        tunnelDot.setBackground(drawable);
    }

    private void setEmptyVisible(boolean visible) {
        if (emptyText != null) {
            emptyText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
