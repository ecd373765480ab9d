package in.cdot.wani.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import in.cdot.wani.app.android.sangatech.R;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/** Jobs 10-12: the hotspot list after a scan, connecting by tap and the WANI token to the stand-in's captive portal. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkShadow.class)
public class HotspotTest {
    static final String CDOT = "AA:BB:CC:DD:EE:01", ONE = "AA:BB:CC:DD:EE:05";

    @Test
    public void listShowsTheScannedHotspotsTheRegistryKnows() {
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        AccessPointDiscovery list = openList(CDOT);
        ListView view = list.findViewById(R.id.ap_list);
        assertEquals(2, view.getChildCount());
        View cdot = view.getChildAt(0), one = view.getChildAt(1);
        assertEquals("CDOT-PDO", text(cdot, R.id.ssid));
        assertEquals("Connected, Internet", text(cdot, R.id.status));
        assertEquals("0ne Free Wifi", text(one, R.id.ssid));
        assertEquals("Tap to connect", text(one, R.id.status));
        assertEquals(R.drawable.ic_signal_wifi_2_bar_black_24dp, icon(one, R.id.signal_strength_logo));
        assertEquals(R.drawable.cdotlogo, icon(cdot, R.id.pdoa_logo));
        assertEquals(R.drawable.i2e1, icon(one, R.id.pdoa_logo));

        one.findViewById(R.id.relativelayout).performLongClick();
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertEquals("MAC ID:\n\t" + ONE + "\nCP URL:\nhttps://localhost:" + TestSupport.server().port() + "/pdoa/2/authreqpost", info);
    }

    @Test
    public void tapOnTheCurrentNetworkSendsTheTokenAndOpensThePortal() throws Exception {
        AccessPointDiscovery list = openList(CDOT);
        row(list, 0).performClick();
        Thread.sleep(200);
        WaniTokenTask second = new WaniTokenTask(list, null, null, "CDOT-PDO", AccessPointDiscovery.wifiManager);
        assertEquals("", second.execute("https://localhost:1/pdoa/authreqpost", CDOT).get());

        Intent tab = TestSupport.nextStarted();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://localhost:" + TestSupport.server().port() + "/pdoa/portal?user=9876543210", tab.getDataString());
        NotificationManager nm = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("You are connected to CDOT-PDO",
                shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));

        JSONObject token = token(NetworkShadow.lastUrl.getQuery());
        assertEquals("9876543210", token.getString("username"));
        assertEquals("Secret1", token.getString("password"));
        assertEquals("CDOT-PDO", token.getString("ssid"));
        assertEquals(CDOT, token.getString("apMacId"));
        assertEquals(6, token.getInt("apChannel"));
        assertEquals("10.1.2.3", token.getString("deviceIp"));
        assertEquals("12.97,77.59", token.getString("geoLocation"));
        assertTrue(token.has("totp") && token.has("deviceMacId"));
    }

    static AccessPointDiscovery openList(String connectedBssid) {
        TestSupport.server();
        android.app.Application app = TestSupport.app();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(TermsAndCondition.class).setup();
        TestSupport.pointAppAtServer();
        TestSupport.setInternet(true);
        UserDetailForm form = Robolectric.buildActivity(UserDetailForm.class,
                new Intent().putExtra("PHNNUMBER", "9876543210")).setup().get();
        TestSupport.type(form, R.id.emailid, "user@example.com");
        TestSupport.type(form, R.id.passwd, "Secret1");
        TestSupport.click(form, "Submit");
        Intent next = TestSupport.nextStarted();
        while (!next.getComponent().getClassName().equals(AccessPointDiscovery.class.getName())) next = TestSupport.nextStarted();

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.97);
        here.setLongitude(77.59);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(scanned("CDOT-PDO", CDOT, 2437),
                scanned("Elsewhere", "11:22:33:44:55:66", 2412), scanned("0ne Free Wifi", ONE, 5180)));
        connectTo(wifi, "CDOT-PDO", connectedBssid);
        AccessPointDiscovery list = Robolectric.buildActivity(AccessPointDiscovery.class, next).setup().get();
        TestSupport.waitUntil("the hotspot list", () -> ((ListView) list.findViewById(R.id.ap_list)).getChildCount() > 0);
        return list;
    }

    static void connectTo(WifiManager wifi, String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setFrequency(2437);
        try {
            shadowOf(info).setInetAddress(InetAddress.getByName("10.1.2.3"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(wifi).setConnectionInfo(info);
    }

    static ScanResult scanned(String ssid, String bssid, int frequency) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        r.frequency = frequency;
        r.level = -60;
        return r;
    }

    static View row(AccessPointDiscovery list, int i) {
        return ((ListView) list.findViewById(R.id.ap_list)).getChildAt(i).findViewById(R.id.relativelayout);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The WANI token of a "waniapptoken=<id>|<token>" query, decrypted with the stand-in's key. */
    static JSONObject token(String query) throws Exception {
        String raw = query.substring(query.indexOf('|') + 1);
        return new JSONObject(decrypt(Base64.getDecoder().decode(URLDecoder.decode(raw, "UTF-8"))));
    }

    static String decrypt(byte[] data) throws Exception {
        String pem = new String(Files.readAllBytes(Path.of(System.getProperty("stub.dir"), "appProvider.key")));
        pem = pem.substring(pem.indexOf("KEY-----") + 8, pem.indexOf("-----END"));
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        StringBuilder plain = new StringBuilder();
        for (int off = 0; off < data.length; off += 256) plain.append(new String(cipher.doFinal(data, off, 256), "UTF-8"));
        return plain.toString();
    }
}
