/*
 * Drives the sign-up screens end to end under Robolectric: terms, phone number, OTP, profile form,
 * profile update and the connectivity receivers, against the local HTTPS server that TestSupport
 * runs. Each test builds activities with Robolectric.buildActivity, presses buttons by their label
 * through TestSupport.click, and follows the flow by draining started intents with
 * TestSupport.nextStarted. Screens hand state to each other through the app's shared preferences;
 * tests seed them with commit() and read them back to check what was stored. Background requests
 * are awaited with TestSupport.waitUntil. The helpers at the end chain these steps into a whole
 * sign-up.
 */
package in.cdot.wani.app.android;

import static in.cdot.wani.app.android.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.text.Spanned;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import in.cdot.wani.app.android.sangatech.R;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Terms, phone number, OTP, profile, connectivity notices, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    /**
     * Opaque ARGB colours a password-rule card is expected to have: green when its rule is met,
     * red when not. assertCards compares them as hex strings.
     */
    private static final int GREEN = 0xFF63E13D, RED = 0xFFCC0000;

    // ---- TermsAndCondition ----

    @Test
    public void termsForwardsRegisteredAndVerifiedUsers() {
        // commit() rather than apply() writes the preference synchronously, before the activity
        // reads it in setup. With flag 1 the terms screen forwards straight to
        // AccessPointDiscovery.
        prefs().edit().putInt("flag", 1).commit();
        Robolectric.buildActivity(TermsAndCondition.class).setup();
        assertStarted(AccessPointDiscovery.class, TestSupport.nextStarted());

        // flag 0 with otpverified 1 is a user who passed the OTP step but never sent a profile.
        // Terms forwards them to the profile form and passes the stored number as PHNNUMBER.
        prefs().edit().putInt("flag", 0).putInt("otpverified", 1).putString("phonenumber", "9876500001").commit();
        Robolectric.buildActivity(TermsAndCondition.class).setup();
        Intent next = TestSupport.nextStarted();
        assertStarted(UserDetailForm.class, next);
        assertEquals("9876500001", next.getStringExtra("PHNNUMBER"));
    }

    @Test
    public void termsLinkAgreeAndReleaseMenu() {
        // Pressing Agree before the terms link has been opened only shows a reminder dialog and
        // starts no activity.
        TermsAndCondition terms = Robolectric.buildActivity(TermsAndCondition.class).setup().get();
        TestSupport.click(terms, "Agree");
        assertEquals("Please read the Terms and Conditions to proceed further", shadowOf(latestDialog()).getMessage());
        assertNull(shadowOf(TestSupport.app()).getNextStartedActivity());

        // The link text carries a TermsLinkSpan, and its onClick is called directly. That sets
        // tncAgreed and opens tncUrl through ACTION_VIEW. Only after this does Agree go on to
        // VerifyPhoneNumber.
        Spanned link = (Spanned) terms.tncLink.getText();
        link.getSpans(0, link.length(), TermsAndCondition.TermsLinkSpan.class)[0].onClick(terms.tncLink);
        assertTrue(prefs().getBoolean("tncAgreed", false));
        Intent page = TestSupport.nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(terms.tncUrl, page.getDataString());
        TestSupport.click(terms, "Agree");
        assertStarted(VerifyPhoneNumber.class, TestSupport.nextStarted());

        // The release item sits on the toolbar used as the action bar. performIdentifierAction
        // returns true when the item was handled, and its dialog message ends with the standard's
        // name.
        Menu menu = ((Toolbar) terms.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        assertTrue(menu.performIdentifierAction(R.id.release, 0));
        assertTrue(shadowOf(latestDialog()).getMessage().toString().endsWith("Wani Standard 2.0"));
    }

    // ---- VerifyPhoneNumber → GetOtpTask → OtpVerification ----

    @Test
    public void phoneNumberRulesAndMissingInternetSendNothing() {
        VerifyPhoneNumber verify = Robolectric.buildActivity(VerifyPhoneNumber.class).setup().get();
        EditText field = verify.findViewById(R.id.phn_number);
        // Each pair is the typed input and the field error it must raise: empty, nine digits, and
        // a ten-digit number the app still rejects.
        String[][] cases = {{"", "Mobile number is required"}, {"987650000", "Mobile number must be of 10 digits"},
                {"5876500000", "Enter a valid mobile number"}};
        for (String[] c : cases) {
            field.setText(c[0]);
            TestSupport.click(verify, "Get OTP");
            // c[0] is the assertion message, so a failure names the input that broke.
            assertEquals(c[0], c[1], String.valueOf(field.getError()));
            assertNull(c[0], ShadowAlertDialog.getLatestAlertDialog()); // a number that passed would meet the dialog
        }
        // No setInternet(true) has been called in this test, so the valid number stops at the No
        // Internet Connection dialog and the server never issues a code.
        field.setText("9876500002");
        TestSupport.click(verify, "Get OTP");
        assertEquals("No Internet Connection", shadowOf(latestDialog()).getTitle());
        assertNull(TestSupport.server().lastOtp("9876500002"));
    }

    @Test
    public void goodNumberGetsOtpAndOpensVerification() {
        // The internet must be on and the app pointed at the server before GetOtpTask runs, or it
        // would stop at the no-internet dialog.
        connectToServer();
        OtpVerification otp = requestOtp("9876500003");
        assertNotNull(TestSupport.server().lastOtp("9876500003"));
        // A number the server has not seen before comes back as registeredUser "0". The header
        // prefixes the number with +91.
        assertEquals("0", otp.registeredUser);
        assertEquals("Verify +91 9876500003", ((TextView) otp.findViewById(R.id.header)).getText().toString());
    }

    // ---- OtpVerification → VerifyOtpTask ----

    @Test
    public void consentSmsFillsOtpAndNewUserGoesToProfileForm() {
        connectToServer();
        OtpVerification otp = requestOtp("9876500004");
        // Two consent targets. A consent intent aimed at another app's activity starts nothing.
        // Only the one aimed at the Play services prompt activity is launched.
        ComponentName other = new ComponentName("com.example.sms", "com.example.sms.Prompt");
        ComponentName prompt = new ComponentName("com.google.android.gms", "com.google.android.gms.auth.api.phone.ui.UserConsentPromptActivity");
        consentSms(other);
        assertNull(shadowOf(TestSupport.app()).getNextStartedActivity());
        consentSms(prompt);
        ShadowActivity screen = shadowOf(otp);
        // The prompt is started for a result with request code 200. The application shadow records
        // the same start, and reading it there also consumes it, so the later nextStarted sees
        // only the profile form.
        ShadowActivity.IntentForResult consent = screen.getNextStartedActivityForResult();
        assertEquals(prompt, consent.intent.getComponent());
        assertEquals(200, consent.requestCode);
        assertEquals(prompt, shadowOf(TestSupport.app()).getNextStartedActivity().getComponent());

        String code = TestSupport.server().lastOtp("9876500004");
        // Returning RESULT_OK with an SMS that has the code inside surrounding text leaves the OTP
        // view holding exactly that code.
        screen.receiveResult(consent.intent, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your WANI OTP is " + code + ". Do not share it."));
        assertEquals(code, otp.otpView.getOTP());
        // For a new user (registeredUser "0"), a correct code opens the profile form. It also
        // stores the number, otpverified = 1 and the code under totp.
        TestSupport.click(otp, "Verify");
        Intent next = TestSupport.nextStarted();
        assertStarted(UserDetailForm.class, next);
        assertEquals("9876500004", next.getStringExtra("PHNNUMBER"));
        assertEquals("9876500004", prefs().getString("phonenumber", null));
        assertEquals(1, prefs().getInt("otpverified", 0));
        assertEquals(code, prefs().getString("totp", null));
    }

    @Test
    public void wrongOtpToastsAndResendAndChangeNumberComeAfter30s() {
        connectToServer();
        OtpVerification otp = requestOtp("9876500005");
        String first = TestSupport.server().lastOtp("9876500005");
        // Chooses a code certain to be wrong: 000000, unless that happens to be the issued code,
        // in which case 111111.
        typeOtp(otp, first.equals("000000") ? "111111" : "000000");
        TestSupport.click(otp, "Verify");
        // VerifyOtpTask answers off the main thread. The progress dialog closing marks that its
        // reply has been handled.
        TestSupport.waitUntil("the OTP reply", () -> !otp.progressDialog.isShowing());
        assertEquals("OTP Incorrect! Try again", ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs().getInt("otpverified", 0));

        // Resend and change-number stay invisible until 30 seconds of delayed main-looper work
        // have run. idleFor advances the paused looper's clock by exactly that much.
        assertEquals(View.INVISIBLE, otp.resendText.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.VISIBLE, otp.resendText.getVisibility());
        assertEquals(View.VISIBLE, otp.changeNumberText.getVisibility());
        // Resend restarts OtpVerification and makes the server issue a new code, so the last OTP
        // for the number differs from the first.
        TestSupport.click(otp, "Resend OTP");
        assertStarted(OtpVerification.class, TestSupport.nextStarted());
        assertNotEquals(first, TestSupport.server().lastOtp("9876500005"));
        TestSupport.click(otp, "Change number");
        assertStarted(VerifyPhoneNumber.class, TestSupport.nextStarted());
    }

    @Test
    public void registeredUserGetsStoredProfileBack() {
        connectToServer();
        // signUp returns the form, and clearing preferences through it wipes everything a logout
        // would, sending the app back to the terms screen.
        Util.clearPreferences(signUp("9876500006", "reg@example.com", "Abc12")); // logout
        assertStarted(TermsAndCondition.class, TestSupport.nextStarted());

        // The server now knows the number, so it comes back as registeredUser "1". Verifying
        // restores flag, email, password and username from the reply and skips the profile form.
        OtpVerification otp = requestOtp("9876500006");
        assertEquals("1", otp.registeredUser);
        typeOtp(otp, TestSupport.server().lastOtp("9876500006"));
        TestSupport.click(otp, "Verify");
        assertStarted(AccessPointDiscovery.class, TestSupport.nextStarted());
        assertEquals(1, prefs().getInt("flag", 0));
        assertEquals("reg@example.com", prefs().getString("emailid", null));
        assertEquals("Abc12", prefs().getString("passwd", null));
        assertEquals("9876500006", prefs().getString("username", null));
    }

    @Test
    public void verifyOtpHttpErrorAndNonJsonReplies() {
        TestSupport.setInternet(true);
        // Built straight from the extras OtpVerification reads, without requesting a code, so the
        // server holds no OTP for this number.
        Intent start = new Intent(TestSupport.app(), OtpVerification.class).putExtra("PHNNUMBER", "9876500007").putExtra("REGISTEREDUSER", "0");
        OtpVerification otp = Robolectric.buildActivity(OtpVerification.class, start).setup().get();
        typeOtp(otp, "123456");
        // A non-2xx reply toasts the status code followed by (HTTP_NOTOK), starts nothing and
        // stores no otpverified.
        TestSupport.pointAppAt(TestSupport.server().port(), "/nowhere"); // every request answered 404
        TestSupport.click(otp, "Verify");
        TestSupport.waitUntil("the OTP reply", () -> !otp.progressDialog.isShowing());
        assertEquals("404(HTTP_NOTOK)", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(TestSupport.app()).getNextStartedActivity());
        assertFalse(prefs().contains("otpverified"));

        // A 200 reply whose body is a web page rather than JSON ends in the App Internal Error-2
        // toast, again storing nothing.
        TestSupport.pointAppAt(TestSupport.server().port(), "/pdoa/portal?to="); // answered 200 with a web page, as a captive portal would
        TestSupport.click(otp, "Verify");
        TestSupport.waitUntil("the OTP reply", () -> !otp.progressDialog.isShowing());
        assertEquals("App Internal Error-2", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("otpverified"));
    }

    // ---- UserDetailForm, with the device facts of DeviceAnalyticsTask ----

    @Test
    public void passwordAndEmailRulesGateTheProfileForm() {
        // Internet is never turned on here, so reaching the no-internet dialog is the sign that
        // validation passed.
        Intent start = new Intent(TestSupport.app(), UserDetailForm.class).putExtra("PHNNUMBER", "9876500008");
        UserDetailForm form = Robolectric.buildActivity(UserDetailForm.class, start).setup().get();
        // Cards are length, digit, lower, upper. "abcdefghijk" has 11 characters and fails the
        // length card, while "abc12" with 5 passes it, so the length rule has an upper bound.
        TestSupport.type(form, R.id.passwd, "abcdefghijk");
        assertCards(form, RED, RED, GREEN, RED);
        TestSupport.type(form, R.id.passwd, "abc12");
        assertCards(form, GREEN, GREEN, GREEN, RED);
        // With the upper-case card still red, Submit does nothing: no dialog appears.
        TestSupport.click(form, "Submit");
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // a valid form would meet the no-internet dialog

        TestSupport.type(form, R.id.passwd, "Abc12");
        assertCards(form, GREEN, GREEN, GREEN, GREEN);
        // A malformed address sets the field error and also blocks Submit, even though every
        // password card is green.
        TestSupport.type(form, R.id.emailid, "user@");
        assertEquals("Invalid Email Address", String.valueOf(form.emailField.getError()));
        TestSupport.click(form, "Submit");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With every rule met, Submit gets past validation to the internet check.
        TestSupport.type(form, R.id.emailid, "user@example.com");
        TestSupport.click(form, "Submit");
        assertEquals("No Internet Connection", shadowOf(latestDialog()).getTitle());
    }

    @Test
    public void profileRefusedWithoutABodyToastsTheHttpCode() throws Exception {
        // Binds to the loopback address on port 0, so the system picks a free port. A backlog of 0
        // takes the system default.
        HttpsServer busy = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        busy.setHttpsConfigurator(new HttpsConfigurator(serverTls()));
        busy.createContext("/", exchange -> {
            // The request body is read in full before replying. A response length of -1 sends the
            // 503 headers with no body at all.
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(503, -1); // no body
            exchange.close();
        });
        busy.start();
        try {
            TestSupport.setInternet(true);
            TestSupport.pointAppAt(busy.getAddress().getPort(), "/app/provider");
            Intent start = new Intent(TestSupport.app(), UserDetailForm.class).putExtra("PHNNUMBER", "9876500011");
            UserDetailForm form = Robolectric.buildActivity(UserDetailForm.class, start).setup().get();
            TestSupport.type(form, R.id.passwd, "Abc12");
            TestSupport.click(form, "Submit");
            // The reply arrives through a background task, so the test waits for any toast. Even
            // with no body, the toast shows the status code, and no flag is stored.
            TestSupport.waitUntil("the profile reply", () -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("503(HTTP_NOTOK)", ShadowToast.getTextOfLatestToast());
            assertFalse(prefs().contains("flag"));
        } finally {
            busy.stop(0);
        }
    }

    @Test
    public void profileFormSendsProfileWithDeviceFacts() {
        // The task writes device facts into preferences, and the fiveGHZ key appearing marks it as
        // finished.
        new DeviceAnalyticsTask(TestSupport.app()).execute(); // as SplashScreen starts it
        TestSupport.waitUntil("device facts", () -> prefs().contains("fiveGHZ"));
        connectToServer();
        signUp("9876500009", "new@example.com", "Pass1");

        Map<String, Object> profile = TestSupport.server().lastBody("/userProfile");
        assertEquals("new@example.com", profile.get("emailid"));
        assertEquals("Pass1", profile.get("passwd"));
        assertEquals("9876500009", profile.get("username"));
        // Both the OTP check and the profile request carry the same device facts: OS release,
        // manufacturer and model joined by one space, and the 5 GHz flag, which is false here.
        for (String path : new String[] {"/verifyOtp", "/userProfile"}) {
            Map<String, Object> body = TestSupport.server().lastBody(path);
            assertEquals(path, Build.VERSION.RELEASE, body.get("androidVersion"));
            assertEquals(path, Build.MANUFACTURER + " " + Build.MODEL, body.get("deviceName"));
            assertEquals(path, false, body.get("is5GHzBandSupported"));
        }
        assertEquals(1, prefs().getInt("flag", 0));
        assertEquals("new@example.com", prefs().getString("emailid", null));
        assertEquals("9876500009", prefs().getString("username", null));
        // A finished sign-up also starts TimerService, which shows as the next started service.
        assertEquals(TimerService.class.getName(), shadowOf(TestSupport.app()).getNextStartedService().getComponent().getClassName());
    }

    // ---- UpdateUserProfile ----

    @Test
    public void updateProfileIsPrefilledAndSendsChangedEmail() {
        connectToServer();
        signUp("9876500010", "old@example.com", "Pass1");
        // The update screen prefills email and password, and greets the user, from the preferences
        // that signUp left.
        UpdateUserProfile update = Robolectric.buildActivity(UpdateUserProfile.class).setup().get();
        assertEquals("old@example.com", update.emailField.getText().toString());
        assertEquals("Pass1", update.passwordField.getText().toString());
        assertEquals("Hello 9876500010 !", update.header.getText().toString());

        // Only the email changes. The request sends the number under phnnumber, the stored email
        // is replaced, and the screen toasts and returns to the list.
        TestSupport.type(update, R.id.emailid, "changed@example.com");
        TestSupport.click(update, "Submit");
        assertStarted(AccessPointDiscovery.class, TestSupport.nextStarted());
        Map<String, Object> body = TestSupport.server().lastBody("/updateuserProfile");
        assertEquals("changed@example.com", body.get("emailid"));
        assertEquals("9876500010", body.get("phnnumber"));
        assertEquals("changed@example.com", prefs().getString("emailid", null));
        assertEquals("Profile Updated", ShadowToast.getTextOfLatestToast());
    }

    // ---- connectivity receivers ----

    @Test
    public void receiversReportLostInternet() {
        connectToServer();
        // Makes the server fail the hotspot list sync. It is reset in finally so the server is
        // never left failing.
        TestSupport.server().setFailRegistry(true);
        try {
            Robolectric.buildActivity(TermsAndCondition.class).setup(); // copies the hotspot database
            Robolectric.buildActivity(VerifyPhoneNumber.class).setup();
            Robolectric.buildActivity(UpdateWaniApList.class).setup();
            // syncText is static on UpdateWaniApList. Turning red marks that the sync failure has
            // been shown.
            TestSupport.waitUntil("the failed sync", () -> UpdateWaniApList.syncText.getCurrentTextColor() == Color.RED);

            ConnectivityManager cm = (ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
            // No active network plus a CONNECTIVITY_ACTION broadcast makes the receivers of the
            // open screens react: two different offline toasts, and UpdateWaniApList records
            // updateFailed as 1 with a lost-connectivity message.
            shadowOf(cm).setActiveNetworkInfo(null);
            TestSupport.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            TestSupport.idle();
            assertTrue(ShadowToast.showedToast("You are offline! Please turn on mobile data"));
            assertTrue(ShadowToast.showedToast("You are offline!"));
            assertEquals(1, UpdateWaniApList.updateFailed);
            assertTrue(UpdateWaniApList.syncText.getText().toString().startsWith("Updation failed because Internet Connectivity was lost"));
        } finally {
            TestSupport.server().setFailRegistry(false);
        }
    }

    // ---- helpers ----


    private static AlertDialog latestDialog() {
        // Fails with "no dialog" instead of a NullPointerException further on when nothing was
        // shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    /**
     * Compares only the target class name of the started intent's component.
     */
    private static void assertStarted(Class<?> activity, Intent intent) {
        assertEquals(activity.getName(), intent.getComponent().getClassName());
    }

    /** The stand-in server's TLS key for localhost, for a server of the test's own. */
    private static SSLContext serverTls() throws Exception {
        // The key file path is relative to the working directory the tests run in.
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/localhost.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given. Trust managers and the random source are null, so the TLS
        // defaults apply.
        tls.init(keyManagers.getKeyManagers(), null, null);
        return tls;
    }

    /**
     * Both steps are needed before any request, or the app would stop at the no-internet dialog or
     * miss the server.
     */
    private static void connectToServer() {
        TestSupport.setInternet(true);
        TestSupport.pointAppAtServer();
    }


    /** VerifyPhoneNumber: type the number, press "Get OTP"; returns the OtpVerification that GetOtpTask opens. */
    private static OtpVerification requestOtp(String number) {
        // A fresh VerifyPhoneNumber each time. The OtpVerification is then built from the exact
        // intent GetOtpTask started, so its extras match.
        VerifyPhoneNumber verify = Robolectric.buildActivity(VerifyPhoneNumber.class).setup().get();
        TestSupport.type(verify, R.id.phn_number, number);
        TestSupport.click(verify, "Get OTP");
        Intent next = TestSupport.nextStarted();
        assertStarted(OtpVerification.class, next);
        return Robolectric.buildActivity(OtpVerification.class, next).setup().get();
    }

    /** Play services' SMS_RETRIEVED broadcast carrying a consent intent for that activity. */
    private static void consentSms(ComponentName activity) {
        // Registers the consent activity with the shadow package manager so that its intent can
        // resolve when the app starts it.
        shadowOf(TestSupport.app().getPackageManager()).addActivityIfNotPresent(activity);
        TestSupport.app().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, new Intent().setComponent(activity)));
        // Runs the main looper so the receiver handles the broadcast before the test checks for
        // started activities.
        TestSupport.idle();
    }

    /**
     * Writes the whole code into the first child of otpView, which is an EditText.
     */
    private static void typeOtp(OtpVerification otp, String code) {
        ((EditText) otp.otpView.getChildAt(0)).setText(code);
    }

    /** The whole sign-up of a new number: OTP, then the profile form, until AccessPointDiscovery opens. */
    private static UserDetailForm signUp(String number, String email, String password) {
        // Each step asserts its next screen, so a break in the flow fails at the step that broke
        // rather than later.
        OtpVerification otp = requestOtp(number);
        typeOtp(otp, TestSupport.server().lastOtp(number));
        TestSupport.click(otp, "Verify");
        Intent next = TestSupport.nextStarted();
        assertStarted(UserDetailForm.class, next);
        UserDetailForm form = Robolectric.buildActivity(UserDetailForm.class, next).setup().get();
        TestSupport.type(form, R.id.emailid, email);
        TestSupport.type(form, R.id.passwd, password);
        TestSupport.click(form, "Submit");
        assertStarted(AccessPointDiscovery.class, TestSupport.nextStarted());
        return form;
    }

    /**
     * Colours are compared as hex strings, and each assertion names its card by position, so a
     * failure shows which rule card was wrong and both colours readably.
     */
    private static void assertCards(UserDetailForm form, int length, int digit, int lower, int upper) {
        CardView[] cards = {form.lengthCard, form.digitCard, form.lowerCard, form.upperCard};
        int[] want = {length, digit, lower, upper};
        for (int i = 0; i < cards.length; i++) {
            assertEquals("card " + (i + 1), Integer.toHexString(want[i]), Integer.toHexString(cards[i].getCardBackgroundColor().getDefaultColor()));
        }
    }
}
