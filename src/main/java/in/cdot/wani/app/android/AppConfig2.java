/*
 * Static settings read by the WANI token code: the app-provider base path, the public-key file
 * name, the default provider id, the standard version and the local host. The derived URLs are
 * concatenated once at class initialisation, so assigning serverPath later does not change them.
 */
package in.cdot.wani.app.android;

public class AppConfig2 {
    public static String serverHost = "localhost";
    public static String serverPath = "wanipaas.maker-portal.example/app/provider";
    public static String deregisterUrl = "https://" + AppConfig2.serverPath + "/deregisteraccount";
    public static String requestOtpUrl = "https://" + AppConfig2.serverPath + "/requestOtp";
    public static String verifyOtpUrl = "https://" + AppConfig2.serverPath + "/verifyOtp";
    public static String userProfileUrl = "https://" + AppConfig2.serverPath + "/userProfile";
    public static String updateProfileUrl = "https://" + AppConfig2.serverPath + "/updateuserProfile";
    public static String registeredProfileUrl = "https://" + AppConfig2.serverPath + "/getregisteredProfile";
    public static String helpUrl = "https://" + AppConfig2.serverPath + "/help.html";
    public static String deltaUrl = "https://" + AppConfig2.serverPath + "/ap/delta";
    public static String apUrl = "https://" + AppConfig2.serverPath + "/ap";
    public static String providersUrl = "https://pmwani.gov.in/wani/registry/wani_providers.xml";
    /**
     * Fallback used by WaniTokenTask when the "appProviderId" preference is missing; it becomes
     * the prefix of the waniapptoken value.
     */
    public static String appProviderId = "YOUR_APP_PROVIDER_ID";
    public static String certFileName = "appProvider.crt";
    /**
     * Value 2 makes the token carry the password, device and AP fields, and it is sent as "2.0".
     */
    public static int waniStandardVersion = 2;
    public static int maxAttempts = 3;
    public static int dbVersion = 3;
    public static int retryDelay = 6;
    public static String apListDbName = "waniaplist.db";
}
