/*
 * Tests QR-code connection from the scanner and the captive portal WebView under Robolectric.
 * NetworkShadow is installed so that connections opened through an android.net.Network use the
 * host's own networking. Scanner tests reach ScannerView either from the access point list's menu,
 * with Dexter's permission activity run by hand, or by building it directly. They feed it decoded
 * Results and answer its dialogs with yes(). Portal tests call the WebView client and the
 * JavaScript bridge directly, and one routes plain HTTP through a local server that acts as a
 * proxy.
 */
package in.cdot.wani.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.karumi.dexter.DexterActivity;
import com.sun.net.httpserver.HttpServer;

import in.cdot.wani.app.android.sangatech.R;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** QR connect and the captive portal page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkShadow.class)
public class QrPortalTest {

    @Test
    public void qrCodeOfTheLaptopsHotspotSendsTheTokenForTheLaptop() {
        // The QR text's amc value equals the access point the list was opened with, so the scanner
        // accepts it and asks to connect.
        AccessPointDiscovery list = HotspotTest.openList("CDOT-PDO", HotspotTest.CDOT);
        ScannerView scanner = openScanner(list);
        scanner.handleResult(qr("{\"dmc\":\"02:aa:bb:cc:dd:ee\",\"dip\":\"10.1.2.9\",\"amc\":\"" + HotspotTest.CDOT + "\"}"));
        assertEquals("QR code detected. Proceed to connect to PMWANI hotspot?", HotspotTest.latestMessage());
        yes();
        // Connecting and sending the token happen off the main thread, so the test waits until the
        // success message replaces the question.
        TestSupport.waitUntil("success alert", () -> "Check connected device for further action".equals(HotspotTest.latestMessage()));
        assertEquals("Success", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void unknownHotspotOffersUpdateAndOtherCodesAreRefused() {
        TestSupport.server();
        // Opened for its setup, which copies the hotspot database before the scanner looks the
        // access point up.
        Robolectric.buildActivity(TermsAndCondition.class).setup();
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.CAMERA);
        WifiManager wifi = (WifiManager) TestSupport.app().getSystemService(Context.WIFI_SERVICE);
        // A scan result whose BSSID the app's hotspot database does not hold.
        shadowOf(wifi).setScanResults(Arrays.asList(HotspotTest.scanned("Cafe", "AA:BB:CC:00:00:99", 2412)));
        ScannerView scanner = Robolectric.buildActivity(ScannerView.class).setup().get();
        // Text that is not the app's JSON form is refused with the QR Code Error dialog.
        scanner.handleResult(qr("WIFI:S:Cafe;;"));
        assertEquals("QR Code Error", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

        // Valid JSON, but its amc is the unknown Cafe BSSID. Confirming gives a not-found toast
        // and an offer to update, and a second yes opens UpdateWaniApList.
        scanner.handleResult(qr("{\"dmc\":\"02:aa:bb:cc:dd:ee\",\"dip\":\"10.1.2.9\",\"amc\":\"AA:BB:CC:00:00:99\"}"));
        yes();
        assertEquals("Access Point not found.", ShadowToast.getTextOfLatestToast());
        assertEquals("Access Point does not exist in app. Do you want to update the app?", HotspotTest.latestMessage());
        yes();
        assertEquals(UpdateWaniApList.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
    }

    @Test
    public void captivePortalLoadsThePageAndClosesOnSslError() {
        String url = HotspotTest.portal();
        CaptivePortalActivity portal = Robolectric.buildActivity(CaptivePortalActivity.class,
                new Intent().setData(Uri.parse(url))).setup().get();
        WebView web = portal.findViewById(R.id.cpWebView);
        // The activity loads the URL from its intent's data and exposes a JavaScript interface
        // named app, whose makeToast shows the text.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        ((CaptivePortalActivity.JsBridge) shadowOf(web).getJavascriptInterface("app")).makeToast("Welcome", true);
        assertEquals("Welcome", ShadowToast.getTextOfLatestToast());

        // The error passes a null handler. The dialog's message names the reason and the address,
        // and its positive button finishes the activity.
        SslCertificate cert = new SslCertificate("localhost", "Unknown CA", new Date(), new Date());
        shadowOf(web).getWebViewClient().onReceivedSslError(web, null, new SslError(SslError.SSL_UNTRUSTED, cert, url));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Untrusted Certificate\nhttps://localhost:" + TestSupport.server().port() + "/pdoa/portal", HotspotTest.latestMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(portal.isFinishing());
    }

    @Test
    public void captivePortalPassesOnTheHotspotJsonOverPlainHttp() throws Exception {
        HttpServer hotspot = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        hotspot.createContext("/json", x -> {
            // 17 is the exact byte length of the JSON body that follows.
            x.sendResponseHeaders(200, 17);
            x.getResponseBody().write("{\"clientState\":0}".getBytes());
            x.close();
        });
        hotspot.start();
        CaptivePortalActivity portal = Robolectric.buildActivity(CaptivePortalActivity.class).setup().get();
        WebView web = portal.findViewById(R.id.cpWebView);
        // Stands for a GET of a subresource under the hotspot's /json path, not a main-frame load.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://hotspot.example/json/status"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // the hotspot's name resolves only on its network: the host reaches it as a proxy
        System.setProperty("http.proxyHost", "127.0.0.1");
        // These properties route plain-HTTP URL connections through the local server, which
        // answers the proxied request under its /json context.
        System.setProperty("http.proxyPort", String.valueOf(hotspot.getAddress().getPort()));
        try {
            WebResourceResponse json = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request);
            // The intercepted response must carry the hotspot's body byte for byte.
            assertEquals("{\"clientState\":0}", new String(json.getData().readAllBytes()));
        } finally {
            // Cleared in finally so no later test's HTTP goes through this proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            hotspot.stop(0);
        }
    }

    /** Opens the scanner from the list's menu: Dexter asks for the camera, the camera starts. */
    static ScannerView openScanner(AccessPointDiscovery list) {
        // Registers camera 0 so the scanner finds a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(list).clickMenuItem(R.id.scan_qr);
        ScannerView scanner = Robolectric.buildActivity(ScannerView.class, TestSupport.nextStarted()).setup().get();
        // Dexter asks for the permission through its own activity. Granting first and then running
        // that activity lets Dexter report the camera as granted.
        Intent ask = TestSupport.nextStarted();
        assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.CAMERA);
        Robolectric.buildActivity(DexterActivity.class, ask).setup();
        // The preview is added under the first child of the content view, and the test waits until
        // it appears.
        ViewGroup camera = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        TestSupport.waitUntil("the camera preview", () -> camera.getChildCount() > 0);
        return scanner;
    }

    /**
     * Only the text and the QR_CODE format are set; raw bytes and result points are null.
     */
    static Result qr(String text) {
        return new Result(text, null, null, BarcodeFormat.QR_CODE);
    }

    static void yes() {
        // Presses the positive button of the latest dialog, then idles the main looper so work
        // posted by its click handler runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }
}
