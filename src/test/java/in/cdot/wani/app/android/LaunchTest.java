/*
 * Drives a first launch from end to end. The splash screen hides its action bar, records device
 * facts in shared preferences, and after about three seconds of main-looper time hands off to
 * TermsAndCondition and finishes. Building TermsAndCondition from that intent runs first-run
 * setup. The test checks that setup through the stored dbVersion, a cleared firstRun flag, a
 * non-empty certificate file and a database whose four tables can be queried.
 */
package in.cdot.wani.app.android;

import static in.cdot.wani.app.android.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launch from the splash, first-run setup. Also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashOpensTermsWhichCopiesDatabaseAndCertificate() {
        // Called only to start the test server before the splash is built; its return value is not
        // used.
        TestSupport.server();
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        assertFalse(splash.get().getSupportActionBar().isShowing());
        // The device facts are not in place right after setup, so the test polls for them instead
        // of asserting at once.
        TestSupport.waitUntil("device facts", () -> prefs().contains("androidVersion"));
        assertTrue(prefs().contains("devName"));

        // Advances the main looper's clock by 3000 ms so the splash's delayed hand-off can run;
        // with less idle time getNextStartedActivity would return null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(TermsAndCondition.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        Robolectric.buildActivity(TermsAndCondition.class, next).setup();
        assertEquals(AppConfig2.dbVersion, prefs().getInt("dbVersion", 0));
        assertFalse(prefs().getBoolean("firstRun", true));
        Context app = TestSupport.app();
        assertTrue(new File(app.getFilesDir(), AppConfig2.certFileName).length() > 0);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(AppConfig2.apListDbName).getPath(), null, 0);
        for (String table : new String[] {"waniap", "pdoa", "optAttr", "paymentMapping"}) {
            // A count query proves that the table exists, because rawQuery throws on an unknown
            // table. The cursor is closed at once since only that matters.
            db.rawQuery("select count(*) from " + table, null).close();
        }
        db.close();
    }

}
