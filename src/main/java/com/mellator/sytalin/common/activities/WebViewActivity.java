/*
 * Hosts a web view that shows either a remote page or an inline HTML string, both passed in the
 * launching intent's extras, under a toolbar with back, close and refresh buttons. onCreate reads
 * the extras and picks one way to load: a POST carrying an access token, a plain GET, inline HTML,
 * or an empty-state message. The WebViewClient keeps the current page URL, and the SSO JavaScript
 * bridge checks it before acting on a message and routing to the login screen. A chrome client
 * swaps the web view for full-screen custom views, and onResume relaunches the activity with a
 * fresh token once the stored expiry has passed.
 */
package com.mellator.sytalin.common.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mellator.sytalin.pinkerton.R;
import com.sytalin.sdk.ApiToken;
import com.sytalin.sdk.Sytalin;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONObject;

public class WebViewActivity extends RootActivity {

    @BindView(R.id.webView)
    WebView mWebView;

    @BindView(R.id.toolbar_overlay)
    Toolbar toolbar_overlay;

    @BindView(R.id.toolbar_overlay_title)
    TextView toolbar_overlay_title;

    @BindView(R.id.action_back)
    ImageView action_back;

    @BindView(R.id.action_close)
    ImageView action_close;

    @BindView(R.id.action_refresh)
    ImageView action_refresh;

    @BindView(R.id.no_content)
    TextView no_content;

    @BindView(R.id.progress_bar)
    ProgressBar progressBar;

    @BindView(R.id.customViewContainer)
    FrameLayout customViewContainer;

    /**
     * Non-null only while a full-screen view from the chrome client is showing, so inCustomView
     * and the back-key handling use it as the full-screen flag.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FullscreenChromeClient chromeClient;

    /**
     * Stays null when the intent has no TOKEN extra, which makes onCreate take the plain GET path
     * instead of the token POST.
     */
    private String token = "";
    /**
     * Set only when TOKEN_EXPIRATION is above zero, so onResume never tries a token refresh for
     * pages opened without one.
     */
    private Date tokenExpiration = null;
    private String launchUrl = "";
    /**
     * Turned on only by IS_SSO_URL; leaving by back or close then opens the login screen with
     * LoginAction 1.
     */
    private Boolean returnToLogin = false;
    private String launchContent = "";
    private String toolbarTitle = "";
    private Integer showRefresh = 0;
    /**
     * Volatile because onPageStarted writes it on the UI thread while the JavaScript bridge reads
     * it on a WebView background thread.
     */
    private volatile String currentPageUrl = "";

    private boolean isLaunchOrigin(String pageUrl) {
        try {
            URL page = new URL(pageUrl);
            URL launch = new URL(launchUrl);
            return page.getProtocol().equalsIgnoreCase(launch.getProtocol())
                    && page.getHost().equalsIgnoreCase(launch.getHost())
                    && page.getPort() == launch.getPort();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fetches a new API token and then the e-learning portal URL through two chained promises. The
     * first call must succeed before the second is made. A failure at either step shows the SDK
     * error dialog, and this activity stays open.
     */
    private void openElearning(Context context)
    {
        Sytalin.getApiToken(context)
                .done(new DoneCallback<ApiToken>() {
                    @Override
                    public void onDone(ApiToken result) {

                        Sytalin.getPortalUrl(context, Sytalin.PortalUrlType.ELEARNING)
                                .done(new DoneCallback<URL>() {
                                    @Override
                                    public void onDone(URL launchUrl) {

                                        // These extras are the same ones onCreate reads, so the
                                        // new instance takes the token POST path and stores the
                                        // new expiry.
                                        Intent intent = new Intent(context, WebViewActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("LAUNCH_URL", launchUrl.toString());
                                        intent.putExtra("TOKEN_EXPIRATION", result.getExpirationTimestamp().getTime());
                                        intent.putExtra("TOKEN", result.getToken());

                                        // Finishes this instance, whose token has expired, so only
                                        // the new one stays on the back stack.
                                        WebViewActivity.this.finish();
                                        WebViewActivity.this.startActivity(intent);
                                    }
                                })
                                .fail(new FailCallback<Sytalin.Error>() {
                                    @Override
                                    public void onFail(Sytalin.Error e) {
                                        WebViewActivity.this.setSdkErrorDialog(e);
                                    }
                                });
                    }
                })
                .fail(new FailCallback<Sytalin.Error>() {
                    @Override
                    public void onFail(Sytalin.Error e) {
                        WebViewActivity.this.setSdkErrorDialog(e);
                    }
                });
    }

    class ErrorTrackingWebViewClient extends WebViewClient {
        /**
         * Zero means no error. Either onReceivedError overload sets it, and onPageFinished logs it
         * and clears it, so each load starts clean.
         */
        int errorCode = 0;
        CharSequence errorDescription = "";

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            currentPageUrl = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (errorCode != 0) {
                Log.e("WebViewActivity", "Webview Error description: " + errorDescription);
            }
            // Runs whether or not an error was recorded, so a failed load ends with the spinner
            // gone and no empty-state text.
            no_content.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            errorCode = 0;
            errorDescription = "";
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            this.errorCode = errorCode;
            this.errorDescription = description;
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            this.errorCode = error.getErrorCode();
            this.errorDescription = error.getDescription();
        }

        /**
         * Both overloads load the requested URL in this same web view rather than handing it to
         * another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            view.loadUrl(request.getUrl().toString());
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    class FullscreenChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view is allowed at a time; a second request is turned down at once
            // through its own callback.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            // Hides the web view and toolbar so that the container, once filled, takes the whole
            // screen.
            mWebView.setVisibility(View.GONE);
            toolbar_overlay.setVisibility(View.GONE);
            setFullscreen(true);

            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Makes a repeated hide, for example from both onKeyDown and onStop, a no-op after the
            // first one.
            if (customView == null)
                return;

            mWebView.setVisibility(View.VISIBLE);
            toolbar_overlay.setVisibility(View.VISIBLE);
            setFullscreen(false);
            customViewContainer.setVisibility(View.GONE);
            customView.setVisibility(View.GONE);
            customViewContainer.removeView(customView);
            // Tells the web content that full screen has ended; customView is cleared only after
            // this so the guard above stays accurate during teardown.
            customViewCallback.onCustomViewHidden();

            customView = null;
        }
    }

    /**
     * Added as the JavaScript object "ssoResponse" only for SSO launches; the page calls
     * ssoResponse.postMessage with a JSON string.
     */
    private class SsoResponseBridge {
        private Context context;

        public SsoResponseBridge(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void postMessage(String json) {

            // Messages are ignored unless the page currently shown has the same origin as the
            // launch URL.
            if (!isLaunchOrigin(currentPageUrl)) {
                return;
            }

            try {
                JSONObject jsonObj = new JSONObject(json);

                int code = jsonObj.getInt("returnValue");

                // A returnValue of 0 means success and forwards the subscription key with
                // LoginAction 3. Any other value opens login with LoginAction 1 after the
                // invalid-credentials dialog.
                if (code == 0) {

                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("LoginAction", 3);
                    intent.putExtra("LoginSubcriptkey", jsonObj.getString("subscriptionkey"));

                    WebViewActivity.this.startActivity(intent);
                    WebViewActivity.this.finish();

                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("LoginAction", 1);
                    WebViewActivity.this.setInfoDialogAndStartIntent(getString(com.mellator.sytalin.common.R.string.err_message_invalid_credentials), intent);
                }
            } catch (Throwable e) {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("LoginAction", 1);
                WebViewActivity.this.setInfoDialogAndStartIntent(getString(com.mellator.sytalin.common.R.string.err_message_unknown_error), intent);
            }
        }
    }

    /**
     * Sets one flag and clears its opposite; FLAG_FORCE_NOT_FULLSCREEN overrides a full-screen
     * theme when leaving full screen.
     */
    private void setFullscreen(boolean enabled) {
        if (enabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void hideCustomView() {
        chromeClient.onHideCustomView();
    }

    public boolean inCustomView() {
        return (customView != null);
    }

    @Override
    public void onBackPressed() {
        // Web history is used up first; only when there is none left does back close the activity,
        // going to login when returnToLogin is set.
        if(mWebView.canGoBack())
            mWebView.goBack();
        else {
            if (returnToLogin) {

                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("LoginAction", 1);
                startActivity(intent);
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.mellator.sytalin.common.R.layout.activity_webview);

        ButterKnife.bind(this);

        action_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button is disabled and dimmed for 500 ms so repeated taps do not start a
                // chain of reloads.
                action_refresh.setEnabled(false);
                action_refresh.setClickable(false);
                action_refresh.setAlpha(0.2f);
                action_refresh.postDelayed (
                        new Runnable() {
                            @Override
                            public void run() {
                                action_refresh.setEnabled(true);
                                action_refresh.setClickable(true);
                                action_refresh.setAlpha(1.0f);
                            }
                        }, 500
                );

                mWebView.reload();
            }
        });

        action_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // evaluateJavascript hands back the result JSON-encoded, so a returned string
                // arrives as "\"onOverview\"" with quotes; the bare form is checked as well. Any
                // other result, including "null" when the page has no such function, leaves the
                // activity open.
                mWebView.evaluateJavascript("backToOverview()",
                        new ValueCallback<String>() {

                            @Override
                            public void onReceiveValue(String result) {

                                if (result != null) {
                                    if (result.equals("onOverview") || result.equals("\"onOverview\"")) {
                                        WebViewActivity.this.finish();
                                    }
                                }
                            }
                        });
            }
        });

        action_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (returnToLogin) {
                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("LoginAction", 1);
                    WebViewActivity.this.startActivity(intent);
                }
                WebViewActivity.this.finish();
            }
        });

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);

        // Lets embedded media start with no tap, and LOAD_NO_CACHE makes every load hit the
        // network.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);

        mWebView.setWebViewClient(new ErrorTrackingWebViewClient());
        chromeClient = new FullscreenChromeClient();
        mWebView.setWebChromeClient(chromeClient);

        try {
            // display loading process
            progressBar.setVisibility(View.VISIBLE);

            // getExtras returns null when the intent has no extras; the NullPointerException then
            // falls to the catch below and shows the empty state.
            Long tokenExp = getIntent().getExtras().getLong("TOKEN_EXPIRATION", 0);
            token = getIntent().getExtras().getString("TOKEN", null);
            launchUrl = getIntent().getExtras().getString("LAUNCH_URL");
            // The launch page is the first one loaded, before the web view reports its start.
            currentPageUrl = launchUrl;
            launchContent = getIntent().getExtras().getString("LAUNCH_CONTENT", "");
            toolbarTitle = getIntent().getExtras().getString("TOOLBAR_TITLE", "");
            int clearCookies = getIntent().getExtras().getInt("CLEAR_COOKIES", 0);
            int isSsoUrl = getIntent().getExtras().getInt("IS_SSO_URL", 0);
            showRefresh = getIntent().getExtras().getInt("SHOW_REFRESH", 0);

            if (tokenExp > 0)
                tokenExpiration = new Date(tokenExp);

            if (clearCookies > 0)
            {
                mWebView.clearCache(true);

                // API 21 replaced removeAllCookie with an asynchronous removeAllCookies, which is
                // passed a null callback here.
                if (Build.VERSION.SDK_INT >= 21) {
                    CookieManager.getInstance().removeAllCookies(null);
                } else {
                    CookieManager.getInstance().removeAllCookie();
                }
            }

            if (isSsoUrl > 0)
            {
                returnToLogin = true;
                mWebView.addJavascriptInterface(new SsoResponseBridge(this), "ssoResponse");
            }

            if (launchUrl.length() > 0) {

                URL url = new URL(launchUrl);

                // With a token the page is opened by POST, with the token as a form field; for
                // example token "a b+c" is sent as "accesstoken=a+b%2Bc".
                if (token != null) {
                    toolbar_overlay_title.setText(com.mellator.sytalin.common.R.string.more_elearning);
                    action_back.setVisibility(View.VISIBLE);

                    String postData = "accesstoken=" +
                    URLEncoder.encode(token, "UTF-8");

                    mWebView.postUrl(launchUrl, postData.getBytes());
                } else {
                    action_back.setVisibility(View.GONE);
                    toolbar_overlay_title.setText(url.getHost());
                    mWebView.loadUrl(launchUrl);
                }
            } else if (launchContent.length() > 0) {

                mWebView.clearCache(true);

                mWebView.getSettings().setBuiltInZoomControls(true);
                mWebView.getSettings().setDisplayZoomControls(false);
                mWebView.getSettings().setUseWideViewPort(true);

                // The android_res base URL lets the inline HTML refer to the app's resources by
                // relative paths.
                mWebView.loadDataWithBaseURL("file:///android_res/", launchContent, "text/html", "UTF-8", "");

                action_back.setVisibility(View.GONE);

            } else {
                no_content.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            // An explicit TOOLBAR_TITLE overrides whatever title the chosen load path set.
            if (toolbarTitle.length() > 0) {
                toolbar_overlay_title.setText(toolbarTitle);
            }

            // Refresh shows only when back is hidden, so it never appears on the token path, which
            // shows back.
            if (showRefresh > 0 && action_back.getVisibility() == View.GONE) {
                action_refresh.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            no_content.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first leaves full screen, then walks web history, and otherwise falls through
            // to the activity's default back handling.
            if (inCustomView()) {
                hideCustomView();
                return true;
            }
            else if ((customView == null) && mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Date now = new Date(System.currentTimeMillis());

        // Once the stored expiry has passed, openElearning restarts the activity with a fresh
        // token; mWebView.onResume still runs for this instance in the meantime.
        if (tokenExpiration != null && tokenExpiration.before(now)) {
            openElearning(getApplicationContext());
        }

        mWebView.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // close an open custom view when the activity stops
        if (inCustomView()) {
            hideCustomView();
        }
    }
}
