/*
 * Shows the page whose URL arrives as the launching intent's data, in a WebView with JavaScript,
 * DOM storage and pop-up windows enabled. The WebViewClient logs navigation and turns load errors,
 * SSL errors included, into a toast plus an alert dialog whose OK button finishes the activity.
 * The WebChromeClient serves script-opened windows by nesting a new WebView inside the current
 * one, and WebAppInterface lets page scripts show toasts. The up button navigates using the
 * launching intent.
 */
package in.cdot.wani.app.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;

import in.cdot.wani.app.android.sangatech.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

/**WebView for showing help pages */

public class WebViewActivity extends androidx.appcompat.app.AppCompatActivity {
    private WebView webView;
    Intent intent;
     /**
      * Maps SslError primary error codes to the text shown in the error dialog. A code missing
      * from the map gives a null description.
      */
     private static final Map<Integer, String> errorMessages = Map.of( SslError.SSL_NOTYETVALID,
             "Certificate not yet valid", SslError.SSL_EXPIRED, "Certificate Expired",
             SslError.SSL_IDMISMATCH, "Certificate mismatch", SslError.SSL_UNTRUSTED,
             "Untrusted Certificate", SslError.SSL_DATE_INVALID, "Invalid Date in Certificate",
             SslError.SSL_INVALID, "SSL Error");

    /** Closes the WebView activity.*/

    public void closeWebView(View v){
        AppLog.logInfo("GenericWebView", "Closing webview");
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Kept in a field because onOptionsItemSelected passes it to navigateUpTo.
        intent = getIntent();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_webview);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is used without a null check, so the activity theme must provide an
        // action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("Help");

        // One dialog instance is reused for every error, and a later error overwrites its title,
        // message and button.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        webView = findViewById(R.id.GenWebView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Multiple-window support, together with automatic window opening, routes script-opened
        // windows to onCreateWindow below.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Page scripts reach WebAppInterface under the name GenWebView, for example
        // GenWebView.makeToast("Saved", false).
        webView.addJavascriptInterface( new WebAppInterface(this), "GenWebView" );

        Uri data = intent.getData();
        String loadPage = data != null ? data.toString() : "";

        AppLog.logDebug( "GenericWebView", "Load page:" + loadPage );
        AppLog.logDebug( "GenericWebView", "Build variant:release" );
        webView.loadUrl( loadPage );

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished( WebView view, String url) {
                AppLog.logInfo("GenericWebView", "Finished loading URL: " + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                AppLog.logError("GenericWebView", "Error: " + description);
                Toast.makeText( WebViewActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();

                //Alert dialog because the redirect happens quickly
                alertDialog.setTitle("Error");
                // The URL goes on a new line so the dialog names the page that failed.
                alertDialog.setMessage(description + '\n' + failingUrl );
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        closeWebView(view);
                    }
                });
                alertDialog.show();
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                AppLog.logError("GenericWebView", "WebView SSL Error:" + error.toString() );
                AppLog.logError("GenericWebView", "Calling onReceivedError()");
                String url = "";
                try {
                    URI newUri = new URI(error.getUrl());
                    // Rebuilds the failing URL with a null query, so everything from the ? up to
                    // any fragment is dropped from what is shown. If the URL cannot be parsed, the
                    // shown URL stays empty.
                    url = new URI(newUri.getScheme(), newUri.getAuthority(), newUri.getPath(), null, newUri.getFragment()).toString();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                // Reuses the generic error path, passing the primary error code and its mapped
                // message.
                onReceivedError( view, error.getPrimaryError(), errorMessages.get(error.getPrimaryError()), url );
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppLog.logInfo("GenericWebView","redirecting...");
                AppLog.logDebug( "My Webview", url);
                // Returning false lets this WebView load the new URL itself instead of handing it
                // to another app.
                return false;
            }
        });
        webView.setWebChromeClient( new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                AppLog.logInfo("GenericWebView","Inside Create Window");
                // The child WebView gets its own settings and is added inside the current view. It
                // is then handed back through the WebViewTransport in resultMsg, and sendToTarget
                // completes the window creation.
                WebView newWebView = new WebView(WebViewActivity.this);
                WebSettings webSettings = newWebView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setSupportZoom(true);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setSupportMultipleWindows(true);
                view.addView(newWebView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        AppLog.logInfo("GenericWebView","New Window URL:" + url);
                        // Links followed in the child window load in that same child view, and
                        // returning true marks the navigation as handled here.
                        view.loadUrl(url);
                        AppLog.logInfo("GenericWebView","returning true");
                        return true;
                    }
                });
                return true;
            }
        });
    }
     /** Navigates up to the parent activity when a menu item is selected.*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppLog.logInfo("GenericWebView", "itemId:"+item.getItemId()+", home:"+android.R.id.home);
        // Any menu item, not only home, navigates up using the launching intent, and the event is
        // always reported as handled.
        NavUtils.navigateUpTo(this, intent);
         return true;
    }
     /**
      * Only methods annotated with JavascriptInterface are callable from page scripts. makeToast
      * shows a long toast when lengthLong is true and a short one otherwise.
      */
     public class WebAppInterface {
         private Context context;

         public WebAppInterface(Context context) {
             this.context = context;
         }

         @JavascriptInterface
         public void makeToast(String message, boolean lengthLong) {
             Toast.makeText(context, message, lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
         }

     }

}
