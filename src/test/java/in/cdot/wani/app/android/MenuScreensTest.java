/*
 * Exercises the screens reached from the menus under Robolectric, with two shadows installed for
 * the whole class: PlaceGeocoder makes place search deterministic, and SystemUp turns Up into a
 * visible start plus finish. Most tests either point the app at the local test server through
 * TestSupport or seed prefs first, then assert on stored preferences and on static AppConfig2
 * fields. Certificate tests follow a fixed order: select a certificate, answer the picker, build
 * CertificateViewer from the next started-for-result intent, feed its result back to AppConfig,
 * then Save. The private helpers at the end wrap these picker, viewer and view-text steps.
 */
package in.cdot.wani.app.android;

import static in.cdot.wani.app.android.TestSupport.prefs;
import static in.cdot.wani.app.android.TestSupport.app;
import static in.cdot.wani.app.android.TestSupport.click;
import static in.cdot.wani.app.android.TestSupport.find;
import static in.cdot.wani.app.android.TestSupport.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.textfield.TextInputLayout;

import in.cdot.wani.app.android.sangatech.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Map search, app configuration with the certificate viewer, help, plans, logout. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MenuScreensTest.PlaceGeocoder.class, MenuScreensTest.SystemUp.class})
public class MenuScreensTest {

    /** The host's geocoder: a typed place name gives its coordinates. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Ignores maxResults and always returns exactly one address. Names starting with "MG Road"
         * get one fixed point, and every other name, such as "Mysuru Palace", gets the other
         * point, which the map test expects as 12.3052,76.6552.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            Address address = new Address(Locale.ROOT);
            address.setLatitude(name.startsWith("MG Road") ? 12.9716 : 12.3052);
            address.setLongitude(name.startsWith("MG Road") ? 77.5946 : 76.6552);
            return Collections.singletonList(address);
        }
    }

    /** The system's part of Up: the activity finishes and the up target comes to the front. */
    @Implements(Activity.class)
    public static class SystemUp extends ShadowActivity {
        /**
         * Up then shows as the next started activity while the activity reports finishing, which
         * the map test asserts. Returning true reports the navigation as done.
         */
        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            realActivity.startActivity(upIntent);
            realActivity.finish();
            return true;
        }
    }

    @Test
    public void mapSearchMarksListedHotspotsNearThePlaceOrThePlaceItself() {
        // Internet is on only for the registry sync; it is removed again before the map opens.
        TestSupport.setInternet(true);
        TestSupport.pointAppAtServer();
        Robolectric.buildActivity(TermsAndCondition.class).setup();
        Robolectric.buildActivity(UpdateWaniApList.class).setup();
        // lastUpdate turning non-null signals that the sync finished, so the searches below have
        // listed hotspots to match.
        TestSupport.waitUntil("registry sync", () -> prefs().getString("lastUpdate", null) != null);

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes MapsActivity show its "No Internet!" message, yet the
        // already synced hotspots still serve the searches.
        shadowOf(cm).setActiveNetworkInfo(null);
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        assertNotNull(find(maps.getWindow().getDecorView(), "No Internet! Mapactivity will not work."));
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        assertEquals("lat/lng: (12.97,77.58)", map[0].getCamera().getTarget().toString());
        assertTrue(map[0].getMarkers().isEmpty());

        // Three listed hotspots are marked near the first point. Titles are sorted because only
        // the names are compared, while the camera is checked against the unsorted third marker.
        search(maps, "MG Road, Bengaluru");
        List<String> titles = new ArrayList<>();
        for (Marker marker : map[0].getMarkers()) titles.add(marker.getTitle());
        Collections.sort(titles);
        assertEquals(List.of("0ne Free Wifi", "0ne Free Wifi", "CDOT-PDO"), titles);
        assertEquals(map[0].getMarkers().get(2).getPosition().toString(), map[0].getCamera().getTarget().toString());
        // Hotspots were found, so the no-nearby message must not have been queued.
        assertNull(find(maps.getWindow().getDecorView(), "No nearby PMWANI WiFi Network!"));

        // No listed hotspot lies near this point, so the place itself is marked as the last,
        // title-less marker and the camera centres on it.
        search(maps, "Mysuru Palace");
        Marker place = map[0].getMarkers().get(map[0].getMarkers().size() - 1);
        assertNull(place.getTitle());
        assertEquals("lat/lng: (12.3052,76.6552)", place.getPosition().toString());
        assertEquals(place.getPosition().toString(), map[0].getCamera().getTarget().toString());
        // queued behind "No Internet!": shown once that one's dismissal has run on the main looper's clock
        for (int ms = 0; ms < 2000 && find(maps.getWindow().getDecorView(), "No nearby PMWANI WiFi Network!") == null; ms += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertNotNull(find(maps.getWindow().getDecorView(), "No nearby PMWANI WiFi Network!"));

        // Through SystemUp, Up starts AccessPointDiscovery and finishes the map; the started
        // intent is read from the application's shadow.
        shadowOf(maps).clickMenuItem(android.R.id.home);
        assertEquals(AccessPointDiscovery.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(maps.isFinishing());
    }

    @Test
    public void distanceMetersOfOneDegreeOfLatitude() {
        // Built with new instead of Robolectric because distanceMeters needs no lifecycle. One
        // degree of latitude is expected to be about 111,170 m, within 100 m.
        MapsActivity maps = new MapsActivity();
        assertEquals(111_170, maps.distanceMeters(12.0, 77.0, 13.0, 77.0), 100);
    }

    @Test
    public void appConfigSavesEveryUrlAndReopensWithTheStoredValues() {
        // Seeded before configuring so the test can check that saving keeps the custom-tabs choice
        // and that the reopened screen checks radio_CT.
        prefs().edit().putBoolean("UseCustomTabs", true).commit();
        // The saving happens inside pointAppAtServer; everything below only reads what it left in
        // prefs and in AppConfig2.
        TestSupport.pointAppAtServer();
        String provider = "127.0.0.1:" + TestSupport.server().port() + "/app/provider";
        // keys, paths and inAppConfig2 are parallel arrays: index i pairs a prefs key with its
        // path suffix and with the AppConfig2 field that must hold the same URL.
        String[] keys = {"logutUrl", "getOtpUrl", "verifyOtpUrl", "submitUserProfileUrl", "updateUserProfileUrl",
                "getRegisteredProfileUrl", "deltaUrl", "getAPListUrl"};
        String[] paths = {"/deregisteraccount", "/requestOtp", "/verifyOtp", "/userProfile", "/updateuserProfile",
                "/getregisteredProfile", "/ap/delta", "/ap"};
        String[] inAppConfig2 = {AppConfig2.deregisterUrl, AppConfig2.requestOtpUrl, AppConfig2.verifyOtpUrl,
                AppConfig2.userProfileUrl, AppConfig2.updateProfileUrl, AppConfig2.registeredProfileUrl,
                AppConfig2.deltaUrl, AppConfig2.apUrl};
        for (int i = 0; i < keys.length; i++) {
            assertEquals("https://" + provider + paths[i], prefs().getString(keys[i], null));
            assertEquals("https://" + provider + paths[i], inAppConfig2[i]);
        }
        assertEquals(provider, prefs().getString("appProviderUrl", null));
        assertEquals(AppConfig2.providersUrl, prefs().getString("crUrl", null));
        assertEquals(TestSupport.PROVIDER_ID, prefs().getString("appProviderId", null));
        assertTrue(prefs().getBoolean("UseCustomTabs", false));
        assertEquals(provider, AppConfig2.serverPath);
        assertEquals(TestSupport.PROVIDER_ID, AppConfig2.appProviderId);

        // A fresh AppConfig instance proves that the form is filled from stored values and not
        // carried over from an earlier activity.
        AppConfig again = Robolectric.buildActivity(AppConfig.class).setup().get();
        assertEquals(provider, text(again, R.id.app_provider_url));
        assertEquals(TestSupport.PROVIDER_ID, text(again, R.id.app_provider_id));
        assertEquals(AppConfig2.providersUrl, text(again, R.id.crurl));
        assertEquals(R.id.radio_CT, ((RadioGroup) again.findViewById(R.id.select_cp)).getCheckedRadioButtonId());
    }

    @Test
    public void appConfigRefusesEmptyCrUrlBadProviderUrlAndNonUuidId() {
        // Each Save below repairs the previous problem and introduces the next one, so exactly one
        // validation error fires per click.
        AppConfig config = Robolectric.buildActivity(AppConfig.class).setup().get();
        String crUrl = text(config, R.id.crurl);
        type(config, R.id.app_provider_id, TestSupport.PROVIDER_ID);
        // The empty crUrl error is read from the TextInputLayout wrapper, while the later errors
        // sit on the EditTexts themselves, hence the two ways of reading them.
        type(config, R.id.crurl, "");
        click(config, "Save");
        assertEquals("Plz enter Central Registry xml url",
                ((TextInputLayout) config.findViewById(R.id.input_layout_crurl)).getError().toString());

        type(config, R.id.crurl, crUrl);
        // With crUrl restored, validation moves on to the provider URL.
        type(config, R.id.app_provider_url, "no url here");
        click(config, "Save");
        assertEquals("Plz enter valid Central Registry xml url", error(config, R.id.app_provider_url));

        type(config, R.id.app_provider_url, "127.0.0.1:8443/app/provider");
        // A UUID has five dash-separated groups and this value has four, so the id check fails
        // even though the URL now passes.
        type(config, R.id.app_provider_id, "3f6c1d2e-8a4b-4c5d-9e7f");
        click(config, "Save");
        assertEquals("Plz enter valid App Provider ID(UUID)", error(config, R.id.app_provider_id));
        // None of the three refusals closes the screen or writes anything, so prefs stay
        // completely empty.
        assertFalse(config.isFinishing());
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void acceptedCertificateReplacesTheAppProviderCertificateOnSave() throws Exception {
        // Seeds the stored certificate with the text "old" so the test can tell whether Save
        // replaced it and what was backed up.
        File stored = storedCertificate();
        AppConfig config = Robolectric.buildActivity(AppConfig.class).setup().get();
        type(config, R.id.app_provider_id, TestSupport.PROVIDER_ID);
        // The picker intent carries the actual document request inside EXTRA_INTENT, which is
        // unwrapped here.
        Intent open = pick(config, CERT).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertEquals("application/x-x509-ca-cert", open.getType());

        // A readable certificate makes AppConfig start CertificateViewer for a result; the fields
        // below are parsed from appProvider.crt.
        CertificateViewer viewer = viewer(config);
        assertEquals("Test App Provider", text(viewer, R.id.owner_cn));
        assertEquals("Test App Provider Pvt Ltd", text(viewer, R.id.issuer_org));
        assertTrue(text(viewer, R.id.valid_to).startsWith("2046-12-1"));
        assertEquals("293128989001174639291559981011316278984597766920", text(viewer, R.id.serial_number));
        assertEquals("SHA256withRSA", text(viewer, R.id.sig_algorithm));
        click(viewer, "Accept");
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        // Hands the viewer's result to AppConfig, matched to the request by the viewer's start
        // intent; without it AppConfig never learns of the acceptance.
        shadowOf(config).receiveResult(viewer.getIntent(), shadowOf(viewer).getResultCode(), null);

        click(config, "Save");
        // Save writes the accepted file over the stored certificate byte for byte and keeps the
        // previous content in a sibling file ending in _old.
        assertArrayEquals(Files.readAllBytes(CERT.toPath()), Files.readAllBytes(stored.toPath()));
        assertEquals("old", Files.readString(new File(stored.getPath() + "_old").toPath()));
    }

    @Test
    public void declinedCertificateOrAFileThatIsNoCertificateLeavesTheStoredOne() throws Exception {
        File stored = storedCertificate();
        AppConfig config = Robolectric.buildActivity(AppConfig.class).setup().get();
        type(config, R.id.app_provider_id, TestSupport.PROVIDER_ID);
        pick(config, new File("src/test/resources/two-units.crt")); // two OU parts, and a comma inside O
        // The viewer has to join several OU values with ", " and keep a comma inside O intact
        // instead of splitting the subject on it.
        CertificateViewer viewer = viewer(config);
        assertEquals("Two Unit Provider", text(viewer, R.id.owner_cn));
        assertEquals("Wi-Fi, Apps", text(viewer, R.id.issuer_ou));
        assertTrue(text(viewer, R.id.owner_org).contains("Example, Ltd"));
        assertEquals("IN", text(viewer, R.id.owner_country));
        click(viewer, "Decline");
        assertTrue(viewer.isFinishing());
        // Decline finishes with RESULT_CANCELED, and once that result is fed back AppConfig holds
        // no certificate to install.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
        shadowOf(config).receiveResult(viewer.getIntent(), shadowOf(viewer).getResultCode(), null);

        // A JSON file parses as no certificate: AppConfig shows a toast and starts no viewer.
        pick(config, new File("stubs/server/registry.json"));
        assertEquals("Please choose a valid App Provider certificate.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(config).getNextStartedActivityForResult());

        // With no accepted certificate, Save still succeeds and finishes, but the stored file
        // keeps "old" and no _old backup appears.
        click(config, "Save");
        assertTrue(config.isFinishing());
        assertEquals("old", Files.readString(stored.toPath()));
        assertFalse(new File(stored.getPath() + "_old").exists());
    }

    @Test
    public void helpFromTheListLoadsTheProvidersHelpPageAndUpReturns() {
        AccessPointDiscovery list = openList();
        AppConfig2.helpUrl = "https://wanipaas.maker-portal.example/app/provider/help.html"; // a restart: the default again
        // The loaded page is built from the configured provider, so it carries the test server's
        // port and not the host left in helpUrl.
        shadowOf(list).clickMenuItem(R.id.help);
        WebViewActivity help = Robolectric.buildActivity(WebViewActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        assertEquals("https://127.0.0.1:" + TestSupport.server().port() + "/app/provider/help.html",
                shadowOf((WebView) help.findViewById(R.id.GenWebView)).getLastLoadedUrl());
        // Up on the help screen must at least finish it.
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }

    @Test
    public void selectPlanShowsSixPlanCells() {
        SelectPlan plans = Robolectric.buildActivity(SelectPlan.class).setup().get();
        GridView grid = plans.findViewById(R.id.grid_view);
        // Six cells alternate between two plans: even positions show 1GB, 24 hrs, Rs 10, and odd
        // ones show 500MB, 12 hrs, Rs 5; cell 3, for example, is odd, so 500MB.
        assertEquals(6, grid.getChildCount());
        for (int i = 0; i < 6; i++) {
            String[] cell = i % 2 == 0 ? new String[] {"1GB", "24 hrs", "Rs 10"} : new String[] {"500MB", "12 hrs", "Rs 5"};
            assertEquals(cell[0], ((TextView) grid.getChildAt(i).findViewById(R.id.plan_data)).getText().toString());
            assertEquals(cell[1], ((TextView) grid.getChildAt(i).findViewById(R.id.plan_validity)).getText().toString());
            assertEquals(cell[2], ((TextView) grid.getChildAt(i).findViewById(R.id.plan_price)).getText().toString());
        }
    }

    @Test
    public void logoutFromTheListClearsTheAccountAndOpensTerms() {
        // Seeds a registered account so logout has four keys to remove.
        prefs().edit().putString("phonenumber", "9876543210").putInt("otpverified", 1).putInt("flag", 1)
                .putString("emailid", "a@b.in").commit();
        shadowOf(openList()).clickMenuItem(R.id.logout);
        assertEquals(TermsAndCondition.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // dbVersion, written by TermsAndCondition's first run inside openList, survives, which
        // shows that logout removes only the account keys and does not wipe preferences wholesale.
        for (String key : new String[] {"phonenumber", "otpverified", "flag", "emailid"}) assertFalse(key, prefs().contains(key));
        assertEquals(AppConfig2.dbVersion, prefs().getInt("dbVersion", 0));
    }

    /** A registered user's start: TermsAndCondition with flag 1 opens the hotspot list (which syncs from the server). */
    private static AccessPointDiscovery openList() {
        // Configured first, since the list syncs from the provider as soon as it opens.
        TestSupport.pointAppAtServer();
        prefs().edit().putInt("flag", 1).commit();
        Robolectric.buildActivity(TermsAndCondition.class).setup();
        // The list is built from the intent TermsAndCondition actually started, so it opens the
        // way the app routes it.
        return Robolectric.buildActivity(AccessPointDiscovery.class, shadowOf(app()).getNextStartedActivity()).setup().get();
    }

    // Resolved against the working directory; serves both as a file to pick and as the reference
    // bytes in the byte comparison.
    private static final File CERT = new File("src/main/assets/appProvider.crt");

    // Overwrites the file AppConfig2.certFileName names in the app's files directory with "old"
    // and returns it for later comparison.
    private static File storedCertificate() throws Exception {
        File stored = new File(app().getFilesDir(), AppConfig2.certFileName);
        Files.writeString(stored.toPath(), "old");
        return stored;
    }

    /** "Select certificate", then the file chosen in the system picker; returns the picker's intent. */
    private static Intent pick(AppConfig config, File file) {
        click(config, "Select certificate");
        // AppConfig must have started the picker for a result; if it started nothing, reading
        // .intent throws a NullPointerException.
        Intent picker = shadowOf(config).getNextStartedActivityForResult().intent;
        // Answers the picker with a file: URI so AppConfig reads the chosen file straight from
        // disk.
        shadowOf(config).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return picker;
    }

    private static CertificateViewer viewer(AppConfig config) {
        // Consumes the next started-for-result intent, so it must come right after picking a valid
        // certificate; a second call would find none.
        Intent intent = shadowOf(config).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(CertificateViewer.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String error(Activity activity, int id) {
        // String.valueOf turns an absent error into "null", so the assertion still compares
        // strings instead of failing on a null dereference.
        return String.valueOf(((EditText) activity.findViewById(id)).getError());
    }

    private static void search(MapsActivity maps, String place) {
        // The search bar is a framework fragment whose root view is the EditText, hence
        // getFragmentManager instead of the support manager used for the map.
        EditText field = (EditText) maps.getFragmentManager().findFragmentById(R.id.search_bar).getView();
        field.setText(place);
        // Simulates the keyboard's search key, and the idle after it lets the geocoding and marker
        // work finish before the caller asserts.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.idle();
    }

}
