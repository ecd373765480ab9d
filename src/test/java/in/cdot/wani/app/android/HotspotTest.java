package in.cdot.wani.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import in.cdot.wani.app.android.sangatech.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/** The hotspot list after a scan, connecting by tap, the WANI token to the stand-in's captive portal; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkShadow.class)
public class HotspotTest {
    static final String CDOT = "AA:BB:CC:DD:EE:01", ONE = "AA:BB:CC:DD:EE:05", HOME = "02:00:00:00:00:01";

    @Test
    public void listShowsTheScannedHotspotsTheRegistryKnows() {
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        AccessPointDiscovery list = openList("CDOT-PDO", CDOT);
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
        AccessPointDiscovery list = openList("CDOT-PDO", CDOT);
        NetworkShadow.lastUrl = null;
        row(list, 0).performClick();
        // the first task opens its connection only after its running check; its onPostExecute waits for the main looper
        for (long end = System.currentTimeMillis() + 30000; NetworkShadow.lastUrl == null && System.currentTimeMillis() < end; ) Thread.sleep(10);
        WaniTokenTask second = new WaniTokenTask(list, null, null, "CDOT-PDO", AccessPointDiscovery.wifiManager);
        assertEquals("", second.execute("https://localhost:1/pdoa/authreqpost", CDOT).get());

        Intent tab = TestSupport.nextStarted();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://localhost:" + TestSupport.server().port() + "/pdoa/portal?user=9876543210", tab.getDataString());
        NotificationManager nm = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification connected = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("You are connected to CDOT-PDO", connected.extras.getString("android.text"));
        assertNotNull(nm.getNotificationChannel(connected.getChannelId()));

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

    @Test
    public void tapJoinsTheHotspotAndSendsTheTokenWhenItsSsidConnects() {
        ShadowWifiManager.setSignalLevelInPercent(1f);
        AccessPointDiscovery list = openList("Home", HOME);
        WifiManager wifi = AccessPointDiscovery.wifiManager;
        row(list, 1).performClick();
        WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"0ne Free Wifi\"", added.SSID);
        assertEquals(Pair.create(added.networkId, true), shadowOf(wifi).getLastEnabledNetwork());
        assertTrue(list.progressDialog.isShowing());

        ssidConnects("Home");
        assertFalse(list.progressDialog.isShowing());
        assertEquals(1, dialogs("Unable to Connect"));
        ssidConnects("Home");
        assertEquals(1, dialogs("Unable to Connect"));
        ssidConnects("0ne Free Wifi");
        assertEquals(portal(), TestSupport.nextStarted().getDataString());
    }

    @Test
    public void networkAddedResultSendsTheTokenForTheTappedRowNotTheLastBound() {
        ShadowWifiManager.setSignalLevelInPercent(1f);
        AccessPointDiscovery list = openList("Home", HOME);
        row(list, 0).performClick();
        list.onActivityResult(10, Activity.RESULT_OK, null);
        ssidConnects("CDOT-PDO");
        assertEquals(portal(), TestSupport.nextStarted().getDataString());
    }

    @Test
    public void tapOffersWifiLowSignalAndManualConnectDialogs() {
        ShadowWifiManager.setSignalLevelInPercent(0.25f);
        AccessPointDiscovery list = openList("Home", HOME);
        WifiManager wifi = AccessPointDiscovery.wifiManager;
        wifi.setWifiEnabled(false);
        row(list, 0).performClick();
        assertEquals("Your Wi-Fi seems to be disabled, do you want to enable it?", latestMessage());
        wifi.setWifiEnabled(true);

        row(list, 1).performClick();
        assertEquals(1, dialogs("Low Signal Strength"));
        assertEquals(HOME, wifi.getConnectionInfo().getBSSID());

        wifi.removeNetwork(wifi.getConfiguredNetworks().get(0).networkId);
        shadowOf(wifi).setAddNetworkFailure();
        row(list, 0).performClick();
        assertEquals(1, dialogs("Unable to Connect"));
        TestSupport.setInternet(false);
        ssidConnects("CDOT-PDO");
        assertEquals(portal(), TestSupport.nextStarted().getDataString());
    }

    @Test
    public void tokenTaskOutcomes() throws Exception {
        AccessPointDiscovery list = openList("CDOT-PDO", CDOT);
        list.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("passwd", "Wrong1").commit();
        row(list, 0).performClick();
        TestSupport.waitUntil("409 snackbar", () -> TestSupport.find(list.getWindow().getDecorView(), "Error: Invalid user credentials") != null);

        sendToken(list, "https://localhost:1/pdoa/authreqpost");
        TestSupport.waitUntil("error snackbar", () -> TestSupport.find(list.getWindow().getDecorView(), "Error:Network Error! Please try again after some time") != null);

        sendToken(list, "https://localhost:" + TestSupport.server().port() + "/none");
        TestSupport.waitUntil("other code toast", () -> "Error in response: 404".equals(ShadowToast.getTextOfLatestToast()));

        String listed = "http://wani.maker-portal.example/login";
        sendToken(list, redirectingPortal(listed));
        Intent page = TestSupport.nextStarted();
        assertEquals(CaptivePortalActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(listed, page.getDataString());
        AppConfig config = Robolectric.buildActivity(AppConfig.class).setup().get();
        TestSupport.click(config, "Custom Tabs");
        TestSupport.click(config, "Save");
        sendToken(list, redirectingPortal(listed));
        page = TestSupport.nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(listed, page.getDataString());

        shadowOf((ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        new WaniTokenTask(list, null, null, "CDOT-PDO", null).execute(portal(), CDOT, "true", "02:aa:bb:cc:dd:ee", "10.1.2.9", "6");
        TestSupport.waitUntil("no network alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "No network detected! Please turn on mobile data or WiFi".equals(latestMessage()));

        Files.delete(list.getFileStreamPath(AppConfig2.certFileName).toPath());
        sendToken(list, portal());
        TestSupport.waitUntil("encryption error snackbar", () -> TestSupport.find(list.getWindow().getDecorView(), "Error:Wani Token could not be encrypted") != null);
    }

    static void sendToken(AccessPointDiscovery list, String cpUrl) {
        new WaniTokenTask(list, list.progressDialog, list.findViewById(R.id.ap_discovery_root), "CDOT-PDO", AccessPointDiscovery.wifiManager).execute(cpUrl, CDOT);
    }

    /** A captive portal that answers one request with a redirect to a plain-HTTP page. */
    static String redirectingPortal(String location) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pw = "changeit".toCharArray();
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("stub.dir"), "localhost.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        ServerSocket server = ctx.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (server; Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                while (!in.readLine().isEmpty()) {
                    // request line and headers
                }
                s.getOutputStream().write(("HTTP/1.1 302 Found\r\nLocation: " + location + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
            } catch (IOException e) {
                // the test fails on its own
            }
        }).start();
        return "https://localhost:" + server.getLocalPort() + "/pdoa/authreqpost";
    }

    @Test
    public void adapterBindsRowsLogosAndSignalIconsInRange() {
        List<AccessPoint> aps = new ArrayList<>();
        aps.add(new AccessPoint(" cdot-x ", CDOT, "u", 0, 0, 0, "Connected, No internet", ""));
        aps.add(new AccessPoint("NXT Wifi", "b", "u", 0, 0, 4, "Tap to connect", ""));
        aps.add(new AccessPoint("Wi-DOT Free", "c", "u", 0, 0, 5, "Tap to connect", ""));
        aps.add(new AccessPoint("Cafe", "d", "u", 0, 0, -1, "Tap to connect", ""));
        ApListAdapter adapter = new ApListAdapter(TestSupport.app(), aps, null, null);
        View row = adapter.getView(0, null, null);
        assertEquals(" cdot-x ", text(row, R.id.ssid));
        assertEquals("Connected, No internet", text(row, R.id.status));
        assertEquals(R.drawable.ic_signal_wifi_0_bar_black_24dp, icon(row, R.id.signal_strength_logo));
        assertEquals(R.drawable.cdotlogo, icon(row, R.id.pdoa_logo));
        assertTrue(row.findViewById(R.id.signal_strength_logo).getAnimation() != null);
        row = adapter.getView(1, null, null);
        assertEquals(R.drawable.ic_signal_wifi_4_bar_black_24dp, icon(row, R.id.signal_strength_logo));
        assertEquals(R.drawable.nxtwifi, icon(row, R.id.pdoa_logo));
        assertNull(row.findViewById(R.id.signal_strength_logo).getAnimation());
        adapter.getView(2, row, null);
        assertEquals(R.drawable.ic_signal_wifi_4_bar_black_24dp, icon(row, R.id.signal_strength_logo));
        assertEquals(R.drawable.widot, icon(row, R.id.pdoa_logo));
        adapter.getView(3, row, null);
        assertEquals("Cafe", text(row, R.id.ssid));
        assertEquals(R.drawable.ic_signal_wifi_4_bar_black_24dp, icon(row, R.id.signal_strength_logo));
        assertEquals(R.drawable.widot, icon(row, R.id.pdoa_logo));
    }

    @Test
    public void toChannelCoversBothBands() {
        assertEquals(1, Util.toChannel(2412));
        assertEquals(6, Util.toChannel(2437));
        assertEquals(13, Util.toChannel(2472));
        assertEquals(36, Util.toChannel(5180));
        assertEquals(165, Util.toChannel(5825));
    }

    @Test
    public void rsaCipherEncryptsALongTextBlockByBlock() throws Exception {
        Robolectric.buildActivity(TermsAndCondition.class).setup();
        StringBuilder text = new StringBuilder();
        while (text.length() < 600) text.append("WANI token ₹ ").append(text.length());
        String sealed = new RsaCipher().encrypt(text.toString(), RsaCipher.loadPublicKey(TestSupport.app(), AppConfig2.certFileName));
        byte[] data = Base64.getDecoder().decode(sealed);
        assertEquals(3 * 256, data.length);
        assertEquals(text.toString(), decrypt(data));
    }

    /** The radio reports a connection: the connection info names the SSID, then NETWORK_STATE_CHANGED goes out. */
    static void ssidConnects(String ssid) {
        WifiManager wifi = AccessPointDiscovery.wifiManager;
        connectTo(wifi, ssid, wifi.getConnectionInfo().getBSSID());
        for (boolean up : new boolean[] {false, true}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            TestSupport.app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
            TestSupport.idle();
        }
    }

    static int dialogs(String title) {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) n++;
        }
        return n;
    }

    static String latestMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    static String portal() {
        return "https://localhost:" + TestSupport.server().port() + "/pdoa/portal?user=9876543210";
    }

    static AccessPointDiscovery openList(String connectedSsid, String connectedBssid) {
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
        connectTo(wifi, connectedSsid, connectedBssid);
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
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += 256) plain.write(cipher.doFinal(data, off, 256));
        return plain.toString("UTF-8");
    }
}
