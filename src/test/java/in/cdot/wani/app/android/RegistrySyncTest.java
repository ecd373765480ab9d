package in.cdot.wani.app.android;

import static in.cdot.wani.app.android.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import in.cdot.wani.app.android.sangatech.R;
import in.cdot.wani.stub.StandInServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The hotspot registry sync against the stand-in's /ap and /ap/delta, and its "Updation failed" notice. */
@RunWith(RobolectricTestRunner.class)
public class RegistrySyncTest {

    @Before
    public void setUp() {
        TestSupport.pointAppAtServer();
        Robolectric.buildActivity(TermsAndCondition.class).setup(); // first run copies the empty bundled database
        // Validated internet lets the update screen's connectivity check pass.
        // losingInternetMidSyncFailsTheUpdateAndLetsBackLeave replaces this with an unvalidated
        // network.
        TestSupport.setInternet(true);
    }

    @Test
    public void firstSyncStoresTheDeltaAndTheNextStartIsUpToDate() {
        // Nothing is stored in nextUpdate yet, so the update is due. The helper also waits for
        // lastUpdate to change, so the counts below are read after the write.
        UpdateWaniApList screen = sync("Update successful!");
        assertEquals("10", UpdateWaniApList.dbApsText.getText().toString());
        assertEquals("3", UpdateWaniApList.dbPdoasText.getText().toString());
        assertEquals("100%", UpdateWaniApList.progressText.getText().toString());
        // SQLite's || joins the four table counts into one string, so one assertEquals checks all
        // four: 10 APs, 3 PDOAs, 8 optAttr rows and 4 paymentMapping rows.
        assertEquals("10|3|8|4", sql("select (select count(*) from waniap)||'|'||(select count(*) from pdoa)||'|'"
                + "||(select count(*) from optAttr)||'|'||(select count(*) from paymentMapping)"));
        // MACs stored without colons in lower case; absent loc, hours, speed and payment modes stored as markers
        assertEquals("CDOT-PDO|0|0|https://localhost:" + TestSupport.server().port() + "/pdoa/authreqpost",
                sql("select SSID||'|'||LAT||'|'||LONG||'|'||CPURL from waniap join pdoa using (CPURL_ID) where BSSID='aabbccddee03'"));
        // ee06 has only a free band of 15. Its hours and speed read 0, and ifnull turns its
        // missing payment id into the text null.
        assertEquals("0|0|15|0|null", sql("select STARTSAT||'|'||ENDSAT||'|'||FREEBAND||'|'||AVGSPEED||'|'"
                + "||ifnull(PAYMENTMODES_ID,'null') from optAttr where BSSID='aabbccddee06'"));
        // ee01 carries every optional field: hours 6 to 22, free band 30, speed 25.5 and its
        // payment modes, reached through the paymentMapping join.
        assertEquals("6|22|30|25.5|UPI,Card", sql("select STARTSAT||'|'||ENDSAT||'|'||FREEBAND||'|'||AVGSPEED||'|'"
                + "||PAYMENTMODES from optAttr join paymentMapping using (PAYMENTMODES_ID) where BSSID='aabbccddee01'"));
        // APs with no optional data get no optAttr row at all.
        assertEquals("0", sql("select count(*) from optAttr where BSSID in ('aabbccddee02','aabbccddee03')"));
        assertEquals("0", sql("select count(*) from waniap where BSSID='aabbccddee04'"));
        LocalDateTime last = LocalDateTime.parse(prefs().getString("lastUpdate", ""));
        // nextUpdate is exactly one hour after lastUpdate. Both values are parsed and printed
        // again, so the comparison does not depend on how each was stored.
        assertEquals(last.plusHours(1).toString(), LocalDateTime.parse(prefs().getString("nextUpdate", "")).toString());

        screen.onBackPressed(); // allowed once the sync is complete
        // nextStarted polls until the intent started by back appears.
        assertEquals(AccessPointDiscovery.class.getName(), TestSupport.nextStarted().getComponent().getClassName());

        // The up-to-date message prints both times day first, with a 24-hour clock and seconds.
        DateTimeFormatter shown = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
        // This text does not start with "Update", so the helper does not wait for lastUpdate to
        // change; nothing is fetched because nextUpdate is still an hour ahead.
        sync("AP List is up to date! Last update was at " + shown.format(last)
                + " and next update will be available at " + shown.format(last.plusHours(1)));
        // The progress line still reads 100% when the list was already current.
        assertEquals("100%", UpdateWaniApList.progressText.getText().toString());
    }

    @Test
    public void dueSyncAppliesModifiedDeactivatedAndRemovedAps() {
        StandInServer registry = StandInServer.start(0, TestSupport.PROVIDER_ID); // its registry changes stay its own
        try {
            // Only this private server sees the edits below. Later tests still use the shared one,
            // which setUp points the app back at.
            TestSupport.pointAppAt(registry.port(), "/app/provider");
            sync("Update successful!");
            registry.modifyAp("AA:BB:CC:DD:EE:01", "CDOT-NEW", true);
            registry.deactivateAp("AA:BB:CC:DD:EE:05");
            registry.removeAp("AA:BB:CC:DD:EE:09");
            prefs().edit().putString("nextUpdate", prefs().getString("lastUpdate", "")).commit(); // the clock passed it
            // The second sync is due again, and it applies only what changed after lastUpdate.
            sync("Update successful!");
        } finally {
            registry.stop();
        }
        // Ten APs, less the deactivated ee05 and the removed ee09, leave 8.
        assertEquals("8", UpdateWaniApList.dbApsText.getText().toString());
        assertEquals("CDOT-NEW", sql("select SSID from waniap where BSSID='aabbccddee01'"));
        // ee05 and ee09 are gone from both tables. The modified ee01 also loses its optAttr row,
        // so its optional data is not kept across the change.
        assertEquals("0|0", sql("select (select count(*) from waniap where BSSID in ('aabbccddee05','aabbccddee09'))||'|'"
                + "||(select count(*) from optAttr where BSSID in ('aabbccddee01','aabbccddee05','aabbccddee09'))"));
        // Eight optAttr rows, less those of ee01, ee05 and ee09, give 5.
        assertEquals("5", sql("select count(*) from optAttr"));
    }

    @Test
    public void emptyNextUpdateFetchesTheFullList() {
        // a reply without nextUpdate is stored as ""
        prefs().edit().putString("lastUpdate", "2024-01-01T00:00:00").putString("nextUpdate", "").commit();
        // An empty nextUpdate counts as due and fetches the whole list, not the delta since
        // lastUpdate. That is why the counts match a first sync.
        sync("Update successful!");
        assertEquals("100%", UpdateWaniApList.progressText.getText().toString());
        assertEquals("10|3|8", sql("select (select count(*) from waniap)||'|'||(select count(*) from pdoa)"
                + "||'|'||(select count(*) from optAttr)")); // one optAttr row per AP with optional data
        // The reply's nextUpdate replaces the empty value.
        assertFalse(prefs().getString("nextUpdate", "").isEmpty());
    }

    @Test
    public void fullListPassesOverAPdoaWithoutAps() throws Exception {
        // Only context and dbHelper are set, so insertAllAps runs without a screen, network or
        // server.
        ApListSynchronizer sync = new ApListSynchronizer();
        sync.context = TestSupport.app();
        sync.dbHelper = new AccessPointDbHelper(sync.context);
        // P1 declares count 0 and an empty APs array and comes first. The insert has to move past
        // it and still store P2's one AP. org.json accepts the unquoted keys and the single-quoted
        // strings.
        sync.insertAllAps(new JSONObject("{count:1,Pdoas:[{id:P1,name:Empty,count:0,APs:[]},{id:P2,name:Next,count:1,"
                + "APs:[{macid:'AA:BB:CC:DD:EE:FF',ssid:S,cpurl:'https://localhost/cp'}]}]}"));
        // One row comes back: the AP under P2, with its MAC lowercased and its colons removed.
        assertEquals("aabbccddeeff|Next", sql("select BSSID||'|'||PDOA_NAME from waniap join pdoa using (CPURL_ID)"));
    }

    @Test
    public void registryErrorsKeepTheTableAndShowRedText() {
        // Both times are in the past, so the sync is due and asks for the delta.
        prefs().edit().putString("lastUpdate", "2024-01-01T00:00:00").putString("nextUpdate", "2024-01-01T01:00:00").commit();
        // The shared server is reused by later tests, so the finally block turns the failure off
        // again, even when the wait times out.
        TestSupport.server().setFailRegistry(true);
        try {
            sync("There was some error in fetching data. Please try again after some time");
        } finally {
            TestSupport.server().setFailRegistry(false);
        }
        assertEquals(Color.RED, UpdateWaniApList.syncText.getCurrentTextColor());
        // Stopping a server right after starting it leaves a port where nothing answers, which
        // gives the connection-failure message.
        StandInServer gone = StandInServer.start(0, TestSupport.PROVIDER_ID);
        gone.stop();
        TestSupport.pointAppAt(gone.port(), "/app/provider");
        sync("Not able to contact our server. Please check your Internet speed");
        assertEquals(Color.RED, UpdateWaniApList.syncText.getCurrentTextColor());
        // Neither failure wrote anything. The table stays empty and lastUpdate keeps its old
        // value.
        assertEquals("0", sql("select count(*) from waniap"));
        assertEquals("2024-01-01T00:00:00", prefs().getString("lastUpdate", ""));
    }

    @Test
    public void losingInternetMidSyncFailsTheUpdateAndLetsBackLeave() {
        // The network has internet but is not validated.
        TestSupport.setInternet(false);
        List<Runnable> held = new ArrayList<>(); // the sync's tasks wait until onResume has run
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        UpdateWaniApList screen = Robolectric.buildActivity(UpdateWaniApList.class).setup().get();
        // The sync's tasks are still held, so this text comes from the screen's own connectivity
        // check and not from a finished fetch.
        assertTrue(UpdateWaniApList.syncText.getText().toString().startsWith("Updation failed because Internet Connectivity was lost"));
        assertEquals(View.VISIBLE, UpdateWaniApList.internetStatusText.getVisibility());
        assertEquals(Color.RED, UpdateWaniApList.internetStatusText.getCurrentTextColor());
        // Back leaves after a failure, just as it does after a completed sync.
        screen.onBackPressed();
        assertEquals(AccessPointDiscovery.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        // The override is cleared first, so AsyncTasks started later use the normal executor. The
        // held runnables are then handed to the pool directly.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        // The test waits for the released sync to write lastUpdate, so it does not run into the
        // next test.
        TestSupport.waitUntil("the sync to end", () -> prefs().contains("lastUpdate"));
    }

    @Test
    public void connectivityChangeIsCheckedThreeSecondsLaterWithoutHoldingTheMainThread() {
        // nextUpdate is an hour ahead, so the sync is not due. withNano drops the fraction of a
        // second from the stored text.
        prefs().edit().putString("lastUpdate", "2023-01-01T00:00:00")
                .putString("nextUpdate", LocalDateTime.now().plusHours(1).withNano(0).toString()).commit();
        sync("AP List is up to date!");
        TestSupport.setInternet(false); // connected, not yet validated
        long before = SystemClock.uptimeMillis();
        TestSupport.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle();
        assertEquals(before, SystemClock.uptimeMillis()); // the receiver did not sleep on the main thread
        // Moving the paused clock three seconds forward runs the delayed check. It finds no
        // validated internet and shows the toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(ShadowToast.showedToast("You are offline"));
    }

    @Test
    public void discoveryScansAfterItsSyncDialogEvenWhenNotDue() {
        ScanResult inRange = new ScanResult();
        inRange.SSID = "NXT Wifi";
        inRange.BSSID = "AA:BB:CC:DD:EE:0A";
        shadowOf((WifiManager) TestSupport.app().getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(inRange));
        // not due in a fresh process: nothing is fetched, and the scan must still start
        prefs().edit().putString("lastUpdate", "2023-01-01T00:00:00")
                .putString("nextUpdate", LocalDateTime.now().plusHours(1).withNano(0).toString()).commit();
        // The update is not due, so the sync dialog only opens and closes. The scan still runs,
        // and the database stays empty.
        Robolectric.buildActivity(AccessPointDiscovery.class).setup();
        TestSupport.waitUntil("the scan", () -> shadowOf(AccessPointDiscovery.scanProgressDialog).hasBeenDismissed());
        assertTrue(shadowOf(ApListSynchronizer.progressDialog).hasBeenDismissed());
        assertEquals("0", sql("select count(*) from waniap"));

        prefs().edit().putString("nextUpdate", "2023-01-01T01:00:00").commit(); // due: the delta after lastUpdate
        AccessPointDiscovery screen = Robolectric.buildActivity(AccessPointDiscovery.class).setup().get();
        // The update is due, so the sync dialog stays up while the delta is fetched.
        assertTrue(ApListSynchronizer.progressDialog.isShowing());
        ListView list = screen.findViewById(R.id.ap_list);
        TestSupport.waitUntil("the scanned hotspot", () -> list.getAdapter().getCount() == 1); // matched against the synced list
        // The dialog is dismissed by the time the scanned hotspot shows up in the list.
        assertFalse(ApListSynchronizer.progressDialog.isShowing());
    }

    @Test
    public void timerServiceSyncsOnTheMainLooperUntilDestroyed() {
        prefs().edit().putInt("ttlValue", 0).commit(); // a non-positive TTL ticks every second
        // The service gets start flags 0 and start id 1.
        ServiceController<TimerService> service = Robolectric.buildService(TimerService.class).create().startCommand(0, 1);
        TestSupport.waitUntil("the timer's sync", () -> prefs().contains("lastUpdate"));
        // The first tick ran a full sync, which stored all 10 APs.
        assertEquals("10", sql("select count(*) from waniap"));
        // Destroying the service cancels its timer. Ticks already posted to the main looper can
        // still run.
        service.destroy();
        for (int i = 0; i < 7; i++) { // ticks queued before the cancel and their syncs (up to 5 s) run out
            TestSupport.idle();
            pause(1000);
        }
        TestSupport.idle();
        pause(1500);
        // A last drain and pause follow. The looper must then be idle, so no tick arrived after
        // the cancel.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void timerServiceTakesAMonthTtlAndAStartAgainReplacesItsTimer() throws Exception {
        prefs().edit().putInt("ttlValue", 720).commit(); // a month, in hours
        ServiceController<TimerService> service = Robolectric.buildService(TimerService.class).create().startCommand(0, 1);
        // The service's Timer is private, so it is read by reflection to check that it gets
        // replaced.
        Field timer = TimerService.class.getDeclaredField("timer");
        timer.setAccessible(true);
        Timer first = (Timer) timer.get(service.get());
        // A second start of the same service builds a new Timer.
        service.startCommand(0, 2);
        // java.util.Timer throws IllegalStateException when something is scheduled on it after
        // cancel, so the throw proves the first timer was cancelled.
        assertThrows("the first timer is cancelled", IllegalStateException.class, () -> first.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 60000));
        // Destroying the service stops the second timer as well.
        service.destroy();
    }

    @Test
    public void updateIsDueWhenEmptyOrPast() {
        // An empty string is due, one minute ago is due, and one hour ahead is not.
        assertTrue(ApListSynchronizer.isUpdateDue(""));
        assertTrue(ApListSynchronizer.isUpdateDue(LocalDateTime.now().minusMinutes(1).toString()));
        assertFalse(ApListSynchronizer.isUpdateDue(LocalDateTime.now().plusHours(1).toString()));
    }

    /** Opens the update screen (as the discovery menu does) and waits until its status line reads text. */
    private static UpdateWaniApList sync(String text) {
        String before = prefs().getString("lastUpdate", null);
        UpdateWaniApList screen = Robolectric.buildActivity(UpdateWaniApList.class).setup().get();
        // syncText is static and can still read "Update successful!" from an earlier screen. In
        // dueSyncAppliesModifiedDeactivatedAndRemovedAps, the second call would return at once
        // without the extra lastUpdate check. Only "Update successful!" starts with "Update";
        // "Updation failed" does not.
        TestSupport.waitUntil(text, () -> UpdateWaniApList.syncText.getText().toString().startsWith(text)
                && (!text.startsWith("Update") || !Objects.equals(before, prefs().getString("lastUpdate", null))));
        return screen;
    }


    private static String sql(String query) {
        // The database file is opened on its own with flags 0, read-write. Each query must return
        // one row with one column, which is why several values are joined with ||.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(TestSupport.app().getDatabasePath(AppConfig2.apListDbName).getPath(), null, 0);
        try (Cursor c = db.rawQuery(query, null)) {
            // If a query returns no row, moveToFirst gives false and getString then throws, which
            // fails the test.
            c.moveToFirst();
            return c.getString(0);
        } finally {
            // The database is closed after the cursor, on every path.
            db.close();
        }
    }


    private static void pause(long ms) {
        try {
            // This is a wall-clock sleep, so background threads and the server keep working. An
            // interrupt fails the test.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
