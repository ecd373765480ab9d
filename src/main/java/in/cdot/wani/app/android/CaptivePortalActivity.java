/*
 * Shows a captive portal page in a WebView and hands later navigation to a Custom Tab. onCreate
 * remembers a Wi-Fi network, sets up the WebView with JavaScript, pop-up windows and a JavaScript
 * object named "app", and loads the intent's http or https URI, or else a fixed start page. The
 * WebViewClient fetches matching JSON requests itself over the remembered network, turns load and
 * SSL errors into a dialog whose OK closes the screen, and sends each overridden navigation to a
 * Custom Tab before finishing. The WebChromeClient gives each pop-up its own child WebView, which
 * keeps its links inside it.
 */
package in.cdot.wani.app.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

import in.cdot.wani.app.android.sangatech.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

public class CaptivePortalActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressDialog progressDialog;
    Context appContext;

    /**
     * Set inside shouldInterceptRequest, and only when a Wi-Fi network was found.
     */
    WifiManager wifiManager;

    /**
     * The Wi-Fi Network found in onCreate, or null; when set, intercepted requests are opened
     * through it instead of the default network.
     */
    Network wifiNetwork = null;

    /**
     * Called by the error dialog's OK button; the View argument is not used.
     */
    public void closeWebView(View v){
        AppLog.logInfo("CaptivePortalActivity", "Closing webview");
        finish();
    }

    // Keyed by SslError primary error codes
    private static final Map<Integer, String> errorMessages =
            Map.of(
                SslError.SSL_NOTYETVALID, "Certificate not yet valid",
                SslError.SSL_EXPIRED, "Certificate Expired",
                SslError.SSL_IDMISMATCH, "Certificate mismatch",
                SslError.SSL_UNTRUSTED, "Untrusted Certificate",
                SslError.SSL_DATE_INVALID, "Invalid Date in Certificate",
                SslError.SSL_INVALID, "SSL Error"
            );

    /**
     * alert is created once here and reused by every error callback, so a later error replaces the
     * title and message of the same dialog. The progress dialog stays up until the first page
     * finishes loading.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        appContext = getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_captive_portal);

        AlertDialog alert = new AlertDialog.Builder(this).create();
        this.progressDialog = ProgressDialog.show (this, "Please keep your Mobile Data disabled", "Loading Captive Portal Page....");

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = connManager.getAllNetworks();
        // Every network is checked and the last one of Wi-Fi type is kept; e.g. of three networks
        // where the first and third are Wi-Fi, the third wins.
        if (networks != null) {
            if (networks.length > 0) {
                for (int i = 0; i < networks.length; i++) {
                    NetworkInfo netInfo = connManager.getNetworkInfo(networks[i]);
                    if (netInfo != null && ConnectivityManager.TYPE_WIFI == netInfo.getType()) {
                        AppLog.logInfo("CaptivePortalActivity", "WiFi Network: " + networks[i].toString() + " " + netInfo.toString());
                        wifiNetwork = networks[i];
                    }
                }
            }
        }

        this.webView = findViewById(R.id.cpWebView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setAllowFileAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Page scripts can call app.makeToast(message, lengthLong) through this object.
        webView.addJavascriptInterface(new JsBridge(this), "app");

        String uriString = null;
        Uri pageUri = getIntent().getData();

        // Only http and https URIs from the intent are loaded; any other scheme, or no data at
        // all, falls back to the fixed start page.
        if (pageUri != null && isWebScheme(pageUri)) {
            uriString = pageUri.toString();
        }
        else {
            uriString="http://start.example";
        }

        AppLog.logDebug("CaptivePortalActivity", "Load the captive portal page:" + uriString);
        AppLog.logDebug("CaptivePortalActivity", "Build variant:release");

        this.webView.loadUrl(uriString);


        webView.setWebViewClient(new WebViewClient() {

            // Dismisses the progress dialog on the first finished page; later pages find it
            // already gone.
            public void onPageFinished(WebView view, String url) {
                AppLog.logInfo("CaptivePortalActivity", "Finished loading URL: " +url);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // Shared by WebView load errors and onReceivedSslError. The dialog's OK button closes
            // the whole activity, not only the dialog.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                AppLog.logError("CaptivePortalActivity", "Error: " + description);
                Toast.makeText(CaptivePortalActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();

                alert.setTitle("Error");
                alert.setMessage(description + "\n" + failingUrl);
                alert.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        closeWebView(view);
                    }
                });
                alert.show();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                AppLog.logError("CaptivePortalActivity", "WebView SSL Error:" + error.toString());
                AppLog.logError("CaptivePortalActivity", "Calling onReceivedError()");
                String url="";
                try {
                    URI baseUrl = new URI(error.getUrl());
                    url = new URI(baseUrl.getScheme(), baseUrl.getAuthority(), baseUrl.getPath(), null, baseUrl.getFragment()).toString();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

                onReceivedError(view, (error.getPrimaryError()), errorMessages.get(error.getPrimaryError()), url);
            }

            // Called on a WebView worker thread for each request. Only requests whose URL contains
            // the fixed host text and whose path starts with /json are fetched here, over the
            // Wi-Fi network when one was found, with a 15 s connect and 10 s read timeout.
            // Returning null after an IOException, or the super result for other requests, leaves
            // loading to the WebView.
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                String requestPath = request.getUrl().toString();

                AppLog.logInfo("CaptivePortalActivity", "URL: " + requestPath + " PATH: " + request.getUrl().getPath());

                if (requestPath.contains("hotspot.example") && request.getUrl().getPath().startsWith("/json")) {
                    AppLog.logInfo("CaptivePortalActivity", "ChilliScript Call");
                    URL chilliUrl = null;
                    try {
                        HttpURLConnection connection = null;

                        chilliUrl = new URL(requestPath);

                        if (wifiNetwork != null) {
                            wifiManager = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
                            AppLog.logDebug("CaptivePortalActivity", "Connected to WiFi BSSID:" + wifiManager.getConnectionInfo().getBSSID() + " " + wifiManager.getConnectionInfo().getIpAddress());
                            AppLog.logDebug("CaptivePortalActivity", "Wifi id=" + wifiManager.getConnectionInfo().getNetworkId());
                            AppLog.logDebug("CaptivePortalActivity", "wifiNetwork String:" + wifiNetwork.toString());
                            connection = (HttpURLConnection) wifiNetwork.openConnection(chilliUrl); // pass Network
                        }
                        else {
                            connection = (HttpURLConnection) chilliUrl.openConnection();
                        }

                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(10000);

                        connection.connect();

                        // The connection's content type and encoding are passed on unchanged, and
                        // the WebView reads the body from the connection's stream.
                        return new WebResourceResponse(connection.getContentType(), connection.getContentEncoding(),
                                connection.getInputStream());
                    } catch (IOException e) {
                        String errorMessage = Util.getErrorMessage(e, chilliUrl);
                        AppLog.logError("CaptivePortalActivity", errorMessage);
                        return null;
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            // Each navigation the WebView offers to this callback opens in a Custom Tab with the
            // primary-color toolbar, sharing off and the title hidden, and the activity then
            // finishes. Returning true stops the WebView from loading it itself.
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                AppLog.logInfo("CaptivePortalActivity", "redirecting..." + url);

                //Open in custom tab and close
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                int customTabColor = Color.parseColor(getResources().getString(R.color.colorPrimary));
                CustomTabColorSchemeParams.Builder defaultColors = new CustomTabColorSchemeParams.Builder();
                defaultColors.setToolbarColor(customTabColor);
                builder.setDefaultColorSchemeParams(defaultColors.build());
                builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);
                builder.addMenuItem("menuItemTitle", null);
                builder.setShowTitle(false);
                builder.setUrlBarHidingEnabled(true);
                builder.build().launchUrl(CaptivePortalActivity.this, Uri.parse(url));

                AppLog.logInfo("CaptivePortalActivity", "Closing webview");
                finish();

                return true;
            }
        }
        );
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                AppLog.logInfo("CaptivePortalActivity", "Inside Create Window");
                WebView newWebView = new WebView(CaptivePortalActivity.this);
                WebSettings settings = newWebView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setSupportZoom(true);
                settings.setBuiltInZoomControls(true);
                settings.setSupportMultipleWindows(true);
                view.addView(newWebView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        AppLog.logInfo("CaptivePortalActivity", "New Window URL:"+url);
                        view.loadUrl(url);
                        AppLog.logInfo("CaptivePortalActivity", "returning true");
                        return true;
                    }
                });
                return true;
            }
        });
    }

    /**
     * Compares without regard to case, so "HTTPS" passes; a URI with no scheme gives null, which
     * fails both checks.
     */
    private static boolean isWebScheme(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public class JsBridge {
        private Context context;

        public JsBridge(Context context) {
            this.context = context;
        }

        /**
         * lengthLong true shows a long toast, false a short one.
         */
        @JavascriptInterface
        public void makeToast(String message, boolean lengthLong) {
            Toast.makeText(context, message, (lengthLong ? Toast.LENGTH_LONG:Toast.LENGTH_SHORT)).show();
        }
    }
}
