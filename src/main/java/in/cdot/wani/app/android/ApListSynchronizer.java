/*
 * Downloads the access-point registry over HTTPS and mirrors it into local SQLite tables (waniap,
 * optAttr, pdoa, paymentMapping), reporting progress on one of two screens. start() reads the
 * current counts and launches ApListFetcher. Its doInBackground uses the stored lastUpdate and
 * nextUpdate preferences to decide whether a fetch is due and whether to ask for a delta or the
 * full list, then hands the JSON to applyDelta or insertAllAps, which write through the shared
 * database field. Progress moves only through plain fields (apProgress, progressMax, apiSucceeded,
 * apiFailed, errorMessage). Either ProgressNotifier or the dialog updater thread from
 * showProgressDialog polls them, depending on which screen the context belongs to. The fetcher's
 * onPostExecute stores the server's update times and, on the discovery screen, waits for
 * uiFinished before dismissing the dialog and starting a Wi-Fi scan.
 */
package in.cdot.wani.app.android;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.View;

import in.cdot.wani.app.android.sangatech.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance carries the state of one sync run in its fields; start() must run first because it
 * sets context and dbHelper, which every database and UI method here relies on.
 */
public class ApListSynchronizer {

    //  passing current context of activity
    Context context;
    /**
     * Source of the writable handle that openDatabase and insertAllAps store in the database
     * field.
     */
    AccessPointDbHelper dbHelper;
    /**
     * Static so that the fetcher's onPostExecute and ProgressNotifier can reach the dialog built
     * by showProgressDialog; it stays null until that method runs.
     */
    public static ProgressDialog progressDialog;
    /**
     * Counts AP entries handled during a delta (inserted, deleted or INACTIVE) but PDOAs handled
     * during a full load, where insertAllAps derives apProgress from it.
     */
    int processedCount = 0;
    /**
     * Denominator of every percentage shown; set from the response counts, lowered at the end of
     * applyDelta (a delta with no changes ends at -1), and reset to 0 by the fetcher's
     * onPostExecute after a failed or skipped fetch.
     */
    int progressMax = 0;
    /**
     * True only when the server reports zero changes or no fetch was due; ProgressNotifier uses it
     * to tell the up-to-date case from a failure when progressMax is 0.
     */
    boolean upToDate = false;
    /**
     * Grows with each waniap row written or deleted and each INACTIVE entry; here it is only
     * logged and reset.
     */
    int changedRows = 0;

    //  URL where AP list and their details needs to be fetched are present
    URL url;
    HttpsURLConnection connection = null;
    /**
     * Below 300 the body is parsed, exactly 200 also sets apiSucceeded, and 300 or more is handled
     * as a failed fetch.
     */
    int responseCode;

    //  Variables needed to create entry in database
    SQLiteDatabase database;

    List<String> pendingAps = new ArrayList<>();
    List<String> pendingPdoas = new ArrayList<>();

    /**
     * Kept after doInBackground returns because onPostExecute reads lastUpdate and nextUpdate from
     * it.
     */
    JSONObject responseJson;
    /**
     * Read from preferences in doInBackground; showUpToDate and ProgressNotifier.onPostExecute
     * parse them with the yyyy-MM-dd'T'HH:mm:ss pattern, so they must be set before those run.
     */
    String lastUpdate = null, nextUpdate = null;

    /**
     * Output of buildApValues: each call replaces both objects, so the caller must take them, and
     * optCount, right after the call and before building the next AP.
     */
    ContentValues apValues = new ContentValues();
    ContentValues optValues = new ContentValues();
    /**
     * Number of optional attributes found for the last AP; 0 means optValues holds no BSSID and
     * must not be stored.
     */
    int optCount = 0;

    /**
     * apCount and pdoaCount are what the database holds before and after a sync; totalAps is the
     * server total during insertAllAps and the number of distinct PDOAs touched during applyDelta.
     */
    long pdoaCount = 0, apCount = 0, totalAps = 0;

    /**
     * Static so it outlives the instance; set true when a fetch finishes with errorMessage still
     * null or when no update was due, and false on every failure path.
     */
    public static boolean syncSucceeded;
    /**
     * Set by the fetcher once a 200 response arrives (and when a body fails to parse); both
     * progress reporters wait on it, and the dialog's first runnable clears it so its setup branch
     * runs once.
     */
    boolean apiSucceeded = false;
    /**
     * Starts true; doInBackground sets it false when no update is due, which ends
     * ProgressNotifier's polling and shows the up-to-date state.
     */
    boolean needsFetch = true;
    /**
     * Set on any failed request or unparsable body; it ends the waiting loops in both progress
     * reporters.
     */
    boolean apiFailed = false;
    /**
     * Set by insertRows when a replace returns no row id; it keeps the stored update times
     * unchanged and switches the final messages to error text.
     */
    private boolean insertFailed = false;
    /**
     * doInBackground marks the sync successful only while this is null; both reporters show it in
     * place of their own progress text.
     */
    String errorMessage = null;
    /**
     * Starts at -1 so that it lines up with progressMax after the decrement in applyDelta. Only
     * waniap inserts, AP deletes and INACTIVE entries of the delta advance it.
     */
    int apProgress = -1;
    /**
     * new Handler() binds to the looper of the thread that builds this object; the dialog
     * runnables and the uiFinished poll both touch views, so that thread must be the main one.
     */
    private Handler handler = new Handler();
    /**
     * Set once the dialog shows its final message, or when no fetch was due; the fetcher's
     * onPostExecute waits on it before dismissing the dialog.
     */
    public static boolean uiFinished;
    /**
     * Distinct PDOA ids seen in the new and modified sections of a delta; its size is shown as the
     * PDOA count.
     */
    List<String> seenPdoaIds = new ArrayList<>();

    /**
     * Must be called on the main thread: executeOnExecutor runs the fetcher's onPreExecute on the
     * calling thread, and that is where the progress UI is created.
     */
    public void start(Context activityContext) {
        AppLog.logDebug("WaniRegistrySync", "getGetRegistry()");
        pendingAps.clear();
        pendingPdoas.clear();

        context = activityContext;
        // A new helper for each call; the counts below come from a separate WaniDatabaseQueries
        // that is closed straight away.
        dbHelper = new AccessPointDbHelper(context);

        //  Read current counts from database
        WaniDatabaseQueries queries = new WaniDatabaseQueries(context);
        // These are the figures ProgressNotifier.onPreExecute shows as the database state before
        // the sync.
        apCount = queries.countAps();
        pdoaCount = queries.countPdoas();
        queries.close();

        AppLog.logDebug("WaniRegistrySync", "Context=" + context);

        if (dbHelper != null) {
            if(apCount > 0 && pdoaCount > 0) {
                AppLog.logDebug("WaniRegistrySync", "Got Database containing " + apCount + " APs and " + pdoaCount + " PDOAs");
            } else {
                AppLog.logDebug("WaniRegistrySync", "Readable database did not return values and default of 0 will be shown");
            }
            // The thread-pool executor lets the fetcher run alongside ProgressNotifier, which is
            // started on the same pool; on the default serial executor the notifier would wait for
            // the fetch to finish. The string argument is never read.
            new ApListFetcher().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"Nothing");
        } else {
            AppLog.logError("WaniRegistrySync", "Unable to create database");
            Util.showDatabaseError(context);
        }
    }

     //  Progress bar showed to users during synchronizing list of access points
    private void showProgressDialog() {
        final int[] apiTimeout = {0};   //  Array so that the anonymous thread below can update the counter
        AppLog.logDebug("WaniRegistrySync", "Creating WANI List ProgressDialog");
        // Not cancelable, and indeterminate until the first runnable below learns whether the API
        // answered; only the fetcher's onPostExecute dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("PMWANI Hotspot Sync");
        progressDialog.setMessage("Checking for updates. Please keep Internet on....");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        // The updater thread runs in three phases: wait for the API outcome, wait for progressMax
        // to be known, then post a progress runnable to the main thread every 100 ms until
        // apProgress passes progressMax.
        Thread uiProgressUpdater= new Thread(new Runnable() {
            @Override
            public void run() {
                // Phase one polls every 100 ms and ends on HTTP 200 (apiSucceeded) or on any
                // failure (apiFailed).
                while (!apiSucceeded) {
                    try {
                        Thread.sleep(100);
                        if(apiFailed) {
                            AppLog.logDebug("WaniRegistrySync", "Breaking since apiNullResponse is true");
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                AppLog.logDebug("WaniRegistrySync", "apiCallSuccessful=true in UI");
                //  Wait up to 60 seconds for the number of impacted APs
                while (progressMax <= 0 && apiTimeout[0] < 60 && !apiFailed && apiSucceeded) {
                    try {
                        Thread.sleep(1000);
                        apiTimeout[0]++;
                        // applyDelta leaves progressMax at -1 when the server reports no changes
                        // (0 minus its final decrement), so two seconds at that value count as
                        // nothing to do, instead of waiting out the full minute.
                        if(apiTimeout[0] == 2 && progressMax == -1) {
                            AppLog.logDebug("WaniRegistrySync", "Break because there is 0 incremental change required");
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                AppLog.logDebug("WaniRegistrySync", "Status of apiCallSuccessful=" + apiSucceeded + " and after waiting for " + apiTimeout[0] + "s, PROGRESS_MAX=" + progressMax);

                // apProgress starts at -1, so with progressMax 0 after a failure this loop keeps
                // posting until a runnable moves apProgress to progressMax + 1; several runnables
                // may be queued before the first one runs.
                while (apProgress <= progressMax) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // All dialog calls are made inside this runnable because views may only be
                    // changed on the thread the handler belongs to.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            int progressPercentage;
                            // First runnable after a successful call: it switches the dialog to a
                            // 0–100 scale; progressMax of 0 or less here means an error or nothing
                            // to apply, and the loop is ended by moving apProgress past
                            // progressMax.
                            if(apiSucceeded) {
                                progressDialog.setIndeterminate(false);
                                progressDialog.setMax(100);
                                if (progressMax<=0) {
                                    if(errorMessage != null) {
                                        AppLog.logDebug("WaniRegistrySync", "Error");
                                        progressDialog.setMessage(errorMessage);
                                        progressDialog.setProgress(0);
                                    } else {
                                        AppLog.logDebug("WaniRegistrySync", "0 APs to be updated");
                                        progressDialog.setMessage("Your PMWANI Hotspot list is up to date!");
                                        progressDialog.setProgress(100);                                    }
                                    uiFinished = true;
                                    apProgress = progressMax + 1;
                                }  else {
                                    progressDialog.setMessage("Updating information, please don't close the app!");
                                }

                                //  Reset so that this branch runs only once
                                apiSucceeded = false;
                            } else if(apiFailed && !apiSucceeded) {
                                // Failure branch: shows errorMessage at zero progress and ends the
                                // posting loop the same way.
                                progressDialog.setIndeterminate(false);
                                progressDialog.setMax(100);
                                progressDialog.setProgress(0);
                                progressDialog.setMessage(errorMessage);
                                AppLog.logError("WaniRegistrySync", "Failed to download data from server. Please check your Internet connection");
                                uiFinished = true;
                                apProgress = progressMax + 1;
                            }

                            if (progressMax > 0) {
                                // Integer percentage: with progressMax 999 (1000 changes after the
                                // decrement in applyDelta) and apProgress 250 this gives 25;
                                // apProgress -1 gives 0.
                                progressPercentage = (apProgress * 100) / progressMax;
                                progressDialog.setProgress(progressPercentage);

                                // Completion: for a delta of 1000 changes apProgress reaches 999,
                                // equal to progressMax, so the count shown is progressMax + 1 =
                                // 1000.
                                if ((apProgress >= progressMax) || syncSucceeded) {
                                    if (!insertFailed) {
                                        AppLog.logDebug("WaniRegistrySync", "Successfully updated AP List");
                                        progressDialog.setProgress(100);
                                        String numberOfHotspotUpdated = context.getResources().getString(R.string.success_ap_sync, progressMax + 1);
                                        // The two-argument Html.fromHtml and FROM_HTML_MODE_LEGACY
                                        // exist only from API 24 (N), so older versions get a
                                        // plain string instead.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            progressDialog.setMessage(Html.fromHtml(numberOfHotspotUpdated, Html.FROM_HTML_MODE_LEGACY));
                                        } else {
                                            progressDialog.setMessage("Successfully updated" + (progressMax + 1) + " PMWANI hotspots");
                                        }
                                    } else {
                                        if (errorMessage != null) {
                                            progressDialog.setMessage(errorMessage);
                                        } else {
                                            progressDialog.setMessage("There was some error in syncing Access Points!!!");
                                        }
                                        progressDialog.setProgress(0);
                                    }

                                    // Whatever message was shown, this flag lets the fetcher's
                                    // onPostExecute dismiss the dialog, and moving apProgress past
                                    // progressMax stops the posting loop.
                                    uiFinished = true;
                                    apProgress = progressMax + 1;
                                }
                            }
                        }
                    });
                }
            }
        });
        uiProgressUpdater.start();
    }

    //  Building values needed to be inserted into database
    private void buildApValues(JSONObject apObject, String pdoaId, String pdoaName) {
        // Fills apValues for waniap and optValues for optAttr from one AP object. It gets fresh
        // objects on each call because insertPdoaAps keeps references to them in its batch lists;
        // reusing one object would make every entry of a batch the same row.
        apValues = new ContentValues();
        optValues = new ContentValues();
        optCount = 0;

        try {
            // Colons are removed and the text lowercased and trimmed, so one AP maps to one BSSID
            // key in waniap and optAttr however the server writes it; the delete paths use the
            // same normalisation.
            String macId = apObject.getString("macid").replace(":","").toLowerCase().trim();
            apValues.put("SSID",apObject.getString("ssid"));
            apValues.put("BSSID",macId);

            // The database field must already be open, because insertPdoa and insertPaymentMode
            // write through it; this helper is only used for lookups.
            WaniDatabaseQueries waniDatabaseQueries = new WaniDatabaseQueries(context);
            long cpUrlId = waniDatabaseQueries.getCpUrlId(apObject.getString("cpurl"));
            // -1 means the CP URL is not in the pdoa table yet, so a pdoa row is added and its row
            // id becomes CPURL_ID; if that insert fails too, -1 itself is stored.
            if(cpUrlId == -1) {
                cpUrlId = insertPdoa(apObject.getString("cpurl"), pdoaId, pdoaName);
            }

            apValues.put("CPURL_ID",cpUrlId);

            JSONObject location = apObject.optJSONObject("loc");
            // A missing loc stores 0,0 coordinates; a loc without lat or lon throws and ends the
            // method early.
            if(location != null) {
                apValues.put("LAT", location.getDouble("lat"));
                apValues.put("LONG", location.getDouble("lon"));
            } else {
                apValues.put("LAT", 0);
                apValues.put("LONG",0);
            }

            JSONObject openTime = apObject.optJSONObject("openTime");
            // Each optional attribute that is present adds one to optCount; missing ones are
            // stored as 0.
            if (openTime != null) {
                optValues.put("STARTSAT", openTime.getInt("from"));
                optValues.put("ENDSAT", openTime.getInt("to"));
                optCount += 1;
            } else {
                optValues.put("STARTSAT", 0);
                optValues.put("ENDSAT", 0);
            }

            // -10 is a sentinel for a missing key, so a real freeMinutes of -10 also counts as
            // absent.
            if(apObject.optInt("freeMinutes", -10) != -10) {
                optValues.put("FREEBAND", apObject.getInt("freeMinutes"));
                optCount += 1;
            } else {
                optValues.put("FREEBAND", 0);
            }

            // An average speed of exactly 0 cannot be told apart from a missing one, so it is not
            // counted.
            if(apObject.optDouble("avgSpeedMbps",0) != 0) {
                optValues.put("AVGSPEED", apObject.getDouble("avgSpeedMbps"));
                optCount += 1;
            } else {
                optValues.put("AVGSPEED", 0);
            }

            // NIL marks the key as absent; any value equal to it ignoring case is treated the
            // same, and then no PAYMENTMODES_ID is put at all.
            String paymentModes = apObject.optString("paymentModes", "NIL");
            if(!paymentModes.equalsIgnoreCase("NIL")) {
                paymentModes = apObject.getString("paymentModes");
                // Payment-mode strings are stored once in paymentMapping and referred to by row
                // id.
                long paymentModesId = waniDatabaseQueries.getPaymentModesId(paymentModes);
                if (paymentModesId == -1) {
                    AppLog.logDebug("WaniRegistrySync", "Payment Modes ID not found");
                    paymentModesId = insertPaymentMode(paymentModes);
                }

                optValues.put("PAYMENTMODES_ID", paymentModesId);
                optCount += 1;
            }

            // BSSID is put into optValues only when at least one optional attribute was found.
            // insertRows skips any values without a BSSID, and insertAllAps inserts optValues only
            // when optCount > 0, so an AP with no optional data never writes an optAttr row.
            if(optCount > 0) {
                optValues.put("BSSID", macId);
            }

            waniDatabaseQueries.close();
        } catch (JSONException jsonError) {
            jsonError.printStackTrace();
            AppLog.logError("WaniRegistrySync", "Error: " + jsonError);
        } catch (Exception error) {
            error.printStackTrace();
            AppLog.logError("WaniRegistrySync","Error in creating ap_values : " + error);
        }
    }

    /**
     * Stores the writable handle in the database field used by every insert and delete helper;
     * when opening fails it returns false and leaves the field unchanged.
     */
    private boolean openDatabase() {
        try {
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            AppLog.logError("WaniRegistrySync", "Database opening Failure: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Deletes each listed BSSID from waniap and optAttr in one transaction. There is no catch, so
     * an exception skips setTransactionSuccessful, endTransaction rolls back every delete in the
     * call, and the exception reaches the caller. Progress counters are left alone because
     * insertPdoaAps already counted these INACTIVE entries.
     */
    private void deleteInactiveAps(List<String> inactiveApMacIds) {
        long totalAffectedRows = 0, totalAffectedOptRows = 0;
        try {
            database.beginTransaction();
            for(int i=0;i<inactiveApMacIds.size();i++) {
                totalAffectedRows += database.delete("waniap", "BSSID=?", new String[]{inactiveApMacIds.get(i)});
                totalAffectedOptRows += database.delete("optAttr", "BSSID=?", new String[]{inactiveApMacIds.get(i)});
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            AppLog.logDebug("WaniRegistrySync", "Deleted INACTIVE ap_rows=" + totalAffectedRows + " optional rows=" + totalAffectedOptRows);
        }
    }

    /**
     * Applies one delta section PDOA by PDOA. deleteInactiveAps decides whether INACTIVE entries
     * are deleted from the database or only subtracted from the PDOA's count for the log;
     * checkApsInOptAttr removes stale optAttr rows. Active APs are written with replace in batches
     * of 1000 per table, with the rest flushed at the end of each PDOA. It opens the database
     * itself and closes it after the last PDOA.
     */
    private void insertPdoaAps(JSONArray pdoaArray, int apCountChecker, boolean deleteInactiveAps, boolean checkApsInOptAttr) {
        try {
            long affectedRows, affectedOptionalRows;
            List<ContentValues> apValuesList;
            List<ContentValues> optValuesList;
            List<String> deletedApMacIds;
            openDatabase();
            for (int i = 0; i < pdoaArray.length(); i++) {
                affectedRows = 0; affectedOptionalRows = 0;
                apValuesList = new ArrayList<>();
                optValuesList = new ArrayList<>();
                deletedApMacIds = new ArrayList<>();

                JSONObject currentPdoa = pdoaArray.getJSONObject(i);
                String pdoaId = currentPdoa.getString("id");
                String pdoaName = currentPdoa.getString("name");
                int numOfAps = currentPdoa.getInt("count");
                // seenPdoaIds is shared by the new and modified passes, so a PDOA that appears in
                // both is counted once.
                if(!seenPdoaIds.contains(pdoaId)) {
                    seenPdoaIds.add(pdoaId);
                }

                JSONArray apsArray = currentPdoa.getJSONArray("APs");
                AppLog.logDebug("WaniRegistrySync", "Inserting PDOA " + pdoaId + " with count=" + numOfAps + " and Aps.length()=" + apsArray.length());
                int numberOfInactiveAps = 0;
                for (int j = 0; j < apsArray.length(); j++) {
                    JSONObject currentApObject = apsArray.getJSONObject(j);
                    // optString returns an empty string for a missing status, so such an AP is
                    // treated as active.
                    String apStatus = currentApObject.optString("status");

                    String macId = currentApObject.getString("macid").replace(":","").toLowerCase().trim();
                    if (apStatus != null && apStatus.equalsIgnoreCase("INACTIVE")) {
                        //  Indicating to user that INACTIVE AP was detected and for that particular AP, we only need to delete it from database
                        if(deleteInactiveAps) {
                            deletedApMacIds.add(macId);
                        } else {
                            numOfAps--;
                        }
                        // Each INACTIVE entry advances progress once, whether or not a row is
                        // deleted, because it is one of the delta's counted changes.
                        changedRows++;
                        processedCount++;
                        apProgress++;
                        numberOfInactiveAps++;
                        AppLog.logDebug("WaniRegistrySync", "INACTIVE AP's MAC=" + currentApObject.getString("macid"));
                    } else {
                        // buildApValues replaces apValues and optValues, so both go into the lists
                        // before the next AP is built.
                        buildApValues(currentApObject, pdoaId, pdoaName);
                        apValuesList.add(apValues);
                        if(optCount > 0) {
                            optValuesList.add(optValues);
                        }

                        // optAttr is written only when optional data exists, so without this
                        // delete an AP that lost all its optional attributes would keep its old
                        // optAttr row.
                        if(optCount == 0 && checkApsInOptAttr) {
                            long optExists = DatabaseUtils.queryNumEntries(database, "optAttr", "BSSID=?", new String[]{macId});
                            if(optExists > 0) {
                                database.delete("optAttr", "BSSID=?", new String[]{macId});
                            }
                        }
                        // Flushing at 1000 keeps each transaction and list bounded; within a
                        // batch, waniap rows are written before optAttr rows.
                        if(apValuesList.size() >= 1000) {
                            affectedRows += insertRows("waniap", apValuesList);
                            AppLog.logDebug("WaniRegistrySync", "INSERTED BATCH of APS=" + affectedRows);
                            apValuesList.clear();
                        }
                        if (optValuesList.size() >= 1000) {
                            affectedOptionalRows += insertRows("optAttr", optValuesList);
                            AppLog.logDebug("WaniRegistrySync", "INSERTED BATCH of OPT:" + affectedOptionalRows);
                            optValuesList.clear();
                        }
                        // This check runs only after an active AP; INACTIVE entries collected
                        // after the last active one are flushed after the loop.
                        if(deletedApMacIds.size() >= 1000) {
                            AppLog.logDebug("WaniRegistrySync", "DELETING BATCH");
                            deleteInactiveAps(deletedApMacIds);
                            deletedApMacIds.clear();
                        }
                    }
                }

                AppLog.logDebug("WaniRegistrySync", "Inactive APs in this pdoa=" + numberOfInactiveAps + " , so actual aps to be inserted=" + (numOfAps - numberOfInactiveAps));
                // The remaining rows of this PDOA are written before the next one starts, so a
                // batch never spans two PDOAs.
                if(apValuesList.size() > 0) {
                    affectedRows += insertRows("waniap", apValuesList);
                    AppLog.logDebug("WaniRegistrySync", "INSERTED AP NORMALLY TOTAL:" + affectedRows);
                    apValuesList.clear();
                }
                if (optValuesList.size() > 0) {
                    affectedOptionalRows += insertRows("optAttr", optValuesList);
                    AppLog.logDebug("WaniRegistrySync", "INSERTED OPT NORMALLY TOTAL:" + affectedOptionalRows);
                    optValuesList.clear();
                }
                if(deletedApMacIds.size() > 0) {
                    deleteInactiveAps(deletedApMacIds);
                    deletedApMacIds.clear();
                }

                AppLog.logDebug("WaniRegistrySync", "@@@@@@@@ progress_ap_count=" + apProgress);
            }

            database.close();
        } catch (JSONException je) {
            je.printStackTrace();
            AppLog.logError("WaniRegistrySync", "JSON Exception:" + je);
        }
    }

    /**
     * Adds one paymentMapping row and returns its row id, or -1 when SQLite rejects it; the caller
     * stores either value as PAYMENTMODES_ID.
     */
    private long insertPaymentMode(String paymentModes) {
        try {
            ContentValues paymentValues = new ContentValues();
            paymentValues.put("PAYMENTMODES", paymentModes);
            return database.insertOrThrow("paymentMapping", null, paymentValues);
        } catch (SQLiteException e) {
            AppLog.logError("WaniRegistrySync", e.toString());
            return -1;
        }
    }

    /**
     * Adds a pdoa row for a CP URL not seen before and returns its row id, or -1 on failure;
     * buildApValues stores either as CPURL_ID.
     */
    private long insertPdoa(String cpUrl, String pdoaId, String pdoaName) {
        try {
            ContentValues pdoaValues = new ContentValues();
            pdoaValues.put("PDOA_ID", pdoaId);
            pdoaValues.put("PDOA_NAME", pdoaName);
            pdoaValues.put("CPURL", cpUrl);
            return database.insertOrThrow("pdoa", null, pdoaValues);
        } catch (SQLiteException e) {
            AppLog.logError("WaniRegistrySync", e.toString());
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Deletes entries startPoint to startPoint + numApsInBatch - 1 of the deleted array from
     * waniap and optAttr in one transaction; a size of 0 commits an empty transaction. Only waniap
     * deletions advance progress, so a MAC that is not in the database adds nothing, and
     * applyDelta makes up for that by lowering progressMax.
     */
    public long deleteApsBatch(JSONArray deletedApsArray, int startPoint, long numApsInBatch) {
        long totalAffectedRows = 0;
        long totalAffectedOptRows = 0;
        database.beginTransaction();
        try {
            for (int j = startPoint; j < startPoint + numApsInBatch; j++) {
                // Same normalisation as buildApValues, so the delete matches the stored BSSID.
                String deletedAPMacId = deletedApsArray.getString(j).replace(":","").toLowerCase().trim();
                totalAffectedRows += database.delete("waniap", "BSSID=?", new String[]{deletedAPMacId});
                totalAffectedOptRows += database.delete("optAttr", "BSSID=?", new String[]{deletedAPMacId});
            }
            database.setTransactionSuccessful();
            AppLog.logDebug("WaniRegistrySync", "Deleted rows=" + totalAffectedRows + " and opt_rows=" + totalAffectedOptRows);
        } catch (JSONException e) {
            // A bad index or entry lands here: setTransactionSuccessful is skipped, so
            // endTransaction rolls back this call's deletes, while the finally block still adds
            // the rows counted before the failure to the counters.
            e.printStackTrace();
        } catch (Throwable e) {
            //  Any other failure still ends the transaction and returns the rows deleted so far
        } finally {
            database.endTransaction();
            changedRows += totalAffectedRows;
            processedCount += totalAffectedRows;
            apProgress += totalAffectedRows;
        }
        return totalAffectedRows;
    }

    /**
     * Writes rows with SQLite replace (INSERT OR REPLACE), so a row that conflicts with a unique
     * key is replaced. Values without a BSSID are skipped and neither counted nor flagged. Returns
     * the number of rows written; only waniap writes advance progress, so an AP is counted once
     * even when it also has an optAttr row.
     */
    public long insertRows(String table, List<ContentValues> rows) {
        long affectedRows = 0;
        database.beginTransaction();
        try {
            for(ContentValues currentValue: rows) {
                String macId = currentValue.getAsString("BSSID");
                if (macId != null) {
                    long rowIdx = database.replace(table, null, currentValue);
                    // replace returns the new row id, or -1 on error; any failure sets
                    // insertFailed, which later stops the update times from being saved.
                    if (rowIdx > 0) {
                        affectedRows++;
                    } else {
                        AppLog.logError("WaniRegistrySync", "Failed to insert or replace in the insert block for AP:" + currentValue.getAsString("BSSID"));
                        insertFailed = true;
                    }
                }
            }
            database.setTransactionSuccessful();
        } catch (Throwable e) {
            //  Any failure still ends the transaction and returns the rows inserted so far
        } finally {
            database.endTransaction();
            if(table.equals("waniap")) {
                changedRows += affectedRows;
                processedCount += affectedRows;
                apProgress += affectedRows;
            }
        }
        return affectedRows;
    }

    //  For getting list of access points from backend
    public void insertAllAps(JSONObject wholeJson) {
        // Loads the full list when no delta was requested. progressMax is the server's total, each
        // non-INACTIVE AP goes in with a plain insert, and its optAttr row only when that insert
        // succeeded and optional data exists. Progress moves one step per PDOA, not per AP. If the
        // database fails to open, the method returns and the PDOAs already written stay.
        AppLog.logDebug("WaniRegistrySync", "Entered processAllAPs");
        try {
            int numOfAps = wholeJson.getInt("count");
            totalAps = progressMax = numOfAps;
            AppLog.logDebug("WaniRegistrySync", "PROGRESS_MAX in Getaplist:" + progressMax);

            JSONArray pdoaArray = wholeJson.getJSONArray("Pdoas");
            for (int i = 0; i < pdoaArray.length(); i++) {
                JSONObject currentPdoa = pdoaArray.getJSONObject(i);
                int apCount = currentPdoa.getInt("count");
                String pdoaId = currentPdoa.getString("id");
                String pdoaName = currentPdoa.getString("name");
                JSONArray apsArray = currentPdoa.getJSONArray("APs");

                //  Get writable database for inserting the APs
                if(apsArray.length() > 0) {
                    try {
                        database = dbHelper.getWritableDatabase();
                    } catch (SQLiteException e) {
                        AppLog.logError("WaniRegistrySync", "Database opening Failure: " + e.getMessage());
                        return;
                    }
                }

                for(int j=0;j<apsArray.length();j++) {
                    JSONObject currentApObject = apsArray.getJSONObject(j);
                    String apStatus = currentApObject.optString("status");
                    if (apStatus == null || !apStatus.equalsIgnoreCase("INACTIVE")) {
                        buildApValues(currentApObject, pdoaId, pdoaName);
                        // insert returns the new row id or -1, so a value above 0 means the AP row
                        // went in; a failure here does not set insertFailed.
                        long affectedRows = database.insert("waniap", null, apValues);
                        if(affectedRows > 0) {
                            if(optCount>0) {
                                database.insert("optAttr",null,optValues);
                            }
                        }
                        // Counts every active AP attempted, including failed inserts.
                        changedRows++;
                    }
                }
                // processedCount counts PDOAs here: with count 500 and 4 PDOAs, apProgress below
                // steps through 125, 250, 375 and 500, ending equal to progressMax.
                processedCount++;
                System.out.println("WaniRegistrySync: Inserted rows=" + changedRows);
                // The screen's ProgressNotifier (started in onPreExecute) shows apProgress against
                // progressMax on the main thread, so one step per PDOA is set here.
                apProgress = processedCount * progressMax / pdoaArray.length();
                // Closes only what this PDOA opened above: an empty AP array opens nothing.
                if(apsArray.length() > 0) {
                    database.close();
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
            AppLog.logError("JSONException", "Error: " + je.toString());
        }
    }

    //  To handle delta change in AP List
    public void applyDelta(JSONObject deltaValue) {
        // Applies the server's changes since lastUpdate: the new and modified sections go through
        // insertPdoaAps, and the deleted MAC list through deleteApsBatch. progressMax starts as
        // the sum of the three counts. Any exception sets syncSucceeded false and an errorMessage,
        // which keeps doInBackground from marking the sync successful.
        AppLog.logDebug("WaniRegistrySync", "Entered processDeltaAPs");
        try {
            int totalAPsToInsert = deltaValue.getInt("newCount");
            int totalAPsToBeModified = deltaValue.getInt("modifiedCount");
            int totalAPsToBeDeleted = deltaValue.getInt("deletedCount");
            AppLog.logDebug("WaniRegistrySync", "Total APs to be inserted=" + totalAPsToInsert);
            AppLog.logDebug("WaniRegistrySync", "Total APs to be modified=" + totalAPsToBeModified);
            AppLog.logDebug("WaniRegistrySync", "Total APs to be deleted=" + totalAPsToBeDeleted);
            progressMax = totalAPsToInsert + totalAPsToBeModified + totalAPsToBeDeleted;
            // With zero changes, the decrement below leaves progressMax at -1, which the dialog
            // updater and ProgressNotifier both handle as up to date.
            if(progressMax == 0) {
                upToDate = true;
            }
            AppLog.logDebug("WaniRegistrySync", "Total APs for incremental change:" + progressMax);

            totalAps = 0;
            if (totalAPsToInsert > 0) {
                JSONObject newAps = deltaValue.getJSONObject("new");
                AppLog.logDebug("WaniRegistrySync", "Adding new APs now");

                JSONArray newPdoaArray = newAps.getJSONArray("Pdoas");
                // New APs: INACTIVE entries are only counted, and no stale optAttr rows need
                // removing.
                insertPdoaAps(newPdoaArray, totalAPsToInsert, false, false);
            }
            if (totalAPsToBeModified > 0) {
                JSONObject modifiedAps = deltaValue.getJSONObject("modified");
                AppLog.logDebug("WaniRegistrySync", "Modifying APs now");

                JSONArray modifiedPdoaArray = modifiedAps.getJSONArray("Pdoas");
                // Modified APs: INACTIVE entries are deleted, and optAttr rows are dropped for APs
                // that no longer have optional data.
                insertPdoaAps(modifiedPdoaArray, totalAPsToBeModified, true, true);
            }

            // From here on totalAps is the number of distinct PDOAs touched, which
            // ProgressNotifier shows at the end; with only deletions it would be 0 and is raised
            // to 1.
            totalAps = seenPdoaIds.size();
            if (totalAPsToBeDeleted > 0) {
                if(totalAps == 0) {
                    totalAps = 1;
                }
                JSONArray deletedApsArray = deltaValue.getJSONArray("deleted");
                AppLog.logDebug("WaniRegistrySync", "Deleting old APs now");
                long affectedDeletedRows = 0;
                int startPoint = 0;

                openDatabase();

                // Over 1000 entries: whole batches of 1000 first, then the remainder. 2500 entries
                // give batches starting at 0 and 1000, then 500 starting at 2000; for an exact
                // multiple such as 2000 the last call has size 0.
                if (deletedApsArray.length() > 1000) {
                    int numOfBatches = deletedApsArray.length() / 1000;
                    long numberOfApsInBatch = 1000;
                    AppLog.logDebug("WaniRegistrySync", "Deleting in batches with numBatch=" + numOfBatches);

                    for (int i = 0; i < numOfBatches; i++) {
                        affectedDeletedRows += deleteApsBatch(deletedApsArray, startPoint, numberOfApsInBatch);
                        startPoint += numberOfApsInBatch;
                        AppLog.logDebug("WaniRegistrySync", "DELETED BATCH " + i + " APS=" + affectedDeletedRows);
                    }

                    numberOfApsInBatch = deletedApsArray.length() % 1000;
                    affectedDeletedRows += deleteApsBatch(deletedApsArray, startPoint, numberOfApsInBatch);
                    AppLog.logDebug("WaniRegistrySync", "DELETED BATCH TOTAL:" + affectedDeletedRows + " and totalAPsToBeDeleted=" + totalAPsToBeDeleted);
                } else {
                    affectedDeletedRows = deleteApsBatch(deletedApsArray, startPoint, deletedApsArray.length());
                    AppLog.logDebug("WaniRegistrySync", "DELETED NORMALLY TOTAL:" + affectedDeletedRows + " and totalAPsToBeDeleted=" + totalAPsToBeDeleted);
                }

                AppLog.logDebug("WaniRegistrySync", "Final deletedrows=" + affectedDeletedRows + "/" + totalAPsToBeDeleted);
                // MACs not found in waniap do not advance apProgress, so progressMax drops by the
                // shortfall to stay reachable: 10 expected and 7 deleted lower it by 3.
                if (affectedDeletedRows != totalAPsToBeDeleted) {
                    progressMax -= ((totalAPsToBeDeleted - affectedDeletedRows));
                }
                database.close();
            }
            progressMax--;
            // Deltas of fewer than 1000 changes also wait 2 s before returning to doInBackground.
            if(progressMax < 1000) {
                pause(2000);
            }
        } catch (JSONException je) {
            je.printStackTrace();
            AppLog.logError("JSONException", "Error: " + je);
            syncSucceeded = false;
            errorMessage = "Oh no! There is an unexpected error from our end. Please try again later";
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logError("WaniRegistrySync","Generic Error:" + e);
            syncSucceeded = false;
            errorMessage = "There was some error in syncing the new list of PMWANI Hotspots. Please try again later";
        }
    }

    /**
     * Blocks the calling thread; here it runs on the fetcher's worker thread, where the success
     * path and the failure paths sleep 2 s before returning.
     */
    public void pause(int milliSeconds) {
        try {
            Thread.sleep(milliSeconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Progress reporter for the UpdateWaniApList screen: its background loop polls the shared
     * fields and publishes, and its callbacks write to that screen's static views on the main
     * thread. The Integer passed when it starts is not read.
     */
    class ProgressNotifier extends AsyncTask<Integer, Void, String> {

        @Override
        protected void onPreExecute() {
            // These are the before-sync counts read in start().
            UpdateWaniApList.dbPdoasText.setText(Long.toString(pdoaCount));
            UpdateWaniApList.dbPdoasText.setVisibility(View.VISIBLE);
            UpdateWaniApList.pdoasCurrentText.setVisibility(View.VISIBLE);
            UpdateWaniApList.dbApsText.setText(Long.toString(apCount));
            UpdateWaniApList.dbApsText.setVisibility(View.VISIBLE);
            UpdateWaniApList.apsCurrentText.setVisibility(View.VISIBLE);

            // needsFetch changes only in the fetcher's doInBackground, which has not run yet at
            // this point, so this branch is taken only when an earlier run on the same object
            // found no update due.
            if(!needsFetch) {
                showUpToDate();
            } else {
                super.onPreExecute();
            }
        }

        /**
         * Shows the up-to-date state with the stored times turned from yyyy-MM-dd'T'HH:mm:ss into
         * dd-MM-yyyy HH:mm:ss; an empty nextUpdate skips the time line. Both strings must parse
         * with that pattern, since the parse calls sit outside the try.
         */
        private void showUpToDate() {
            UpdateWaniApList.progressBar.setProgress(100);
            UpdateWaniApList.progressText.setText("100%");
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            if (!nextUpdate.isEmpty()) {
                LocalDateTime nextUpdateLocalDateTime = LocalDateTime.parse(nextUpdate, formatter);
                LocalDateTime lastUpdateLocalDateTime = LocalDateTime.parse(lastUpdate, formatter);
                try {
                    UpdateWaniApList.syncText.setText("AP List is up to date! Last update was at " +
                            DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss").format(lastUpdateLocalDateTime) + " and next update will be available at " +
                            (DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss").format(nextUpdateLocalDateTime)));
                } catch (Exception e) {
                    AppLog.logError("WaniRegistrySync","Error in DateTimeFormatter");
                }
            }
            UpdateWaniApList.apsUpdatingText.setVisibility(View.VISIBLE);
            UpdateWaniApList.pdoasUpdatingText.setVisibility(View.VISIBLE);
            UpdateWaniApList.totalPdoasText.setText("0");
            UpdateWaniApList.currentApsText.setText("0");
        }

        /**
         * Waits for the fetch outcome, then publishes every 100 ms. While apiSucceeded is false it
         * sleeps 1 s and keeps waiting as long as a fetch is expected; a failure or a skipped
         * fetch falls through to publish. It stops once apProgress reaches progressMax or no fetch
         * was due; after a failure the fetcher's onPostExecute sets both to 0, which ends it, and
         * a zero-change delta gives -1 ≥ -1 at once.
         */
        @Override
        protected String doInBackground(Integer... params) {
            while(true) {
                if(!apiSucceeded) {
                    try {
                        Thread.sleep(1000);
                        if (apiFailed) {
                            AppLog.logDebug("WaniRegistrySync", "Breaking since apiNullResponse is true");
                        } else if(needsFetch) {
                            continue;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }
                }
                try {
                    Thread.sleep(100);
                    publishProgress();
                    if(apProgress>=progressMax || !needsFetch) {
                        UpdateWaniApList.progressBar.setProgress(100);
                        break;
                    }
                } catch (Exception e) {
                    AppLog.logDebug("WaniRegistrySync", "Thread sleep exception: " + e.getMessage());
                }
            }

            return null;
        }

        /**
         * Runs on the main thread. A zero-change delta (progressMax -1, apProgress -1) shows -1 *
         * 100 / -1 = 100%; progressMax 999 with apProgress 500 shows 50%.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            int progressPercentage;

            if (progressMax != 0) {
                UpdateWaniApList.pdoasUpdatingText.setVisibility(View.VISIBLE);
                UpdateWaniApList.totalPdoasText.setText(Integer.toString(seenPdoaIds.size()));
                if(UpdateWaniApList.updateFailed != 1) {
                    UpdateWaniApList.syncText.setText("Please wait till the sync is completed to 100%....");
                }
                UpdateWaniApList.currentApsText.setText(Integer.toString(apProgress));
                UpdateWaniApList.apsUpdatingText.setVisibility(View.VISIBLE);
                UpdateWaniApList.currentApsText.setVisibility(View.VISIBLE);
                progressPercentage = (apProgress * 100) / progressMax;
                UpdateWaniApList.progressBar.setProgress(progressPercentage);
                UpdateWaniApList.progressText.setText(progressPercentage + "%");
            } else {
                UpdateWaniApList.currentApsText.setText("0");
            }

            super.onProgressUpdate(values);
        }

        /**
         * progressMax of 0 here means the fetcher reset it, and upToDate tells a skipped fetch
         * from a failure. Any other value, including -1 from a zero-change delta, takes the
         * completion branch, where apProgress still at -1 shows 0 APs processed.
         */
        @Override
        protected void onPostExecute(String resultstatus) {
            AppLog.logDebug("WaniRegistrySync", "NotifyProgress Entered on PostExecute");
            if (progressMax == 0) {
                AppLog.logDebug("WaniRegistrySync", "NotifyProgress APS=0");
                if (upToDate) {
                    AppLog.logDebug("WaniRegistrySync", "Up to date");
                    showUpToDate();
                } else {
                    if(errorMessage == null ) {
                        UpdateWaniApList.syncText.setText("Could not establish connection with server\n Please go back and try again");
                    } else {
                        UpdateWaniApList.syncText.setText(errorMessage);
                    }
                    UpdateWaniApList.syncText.setTextColor(Color.RED);
                    UpdateWaniApList.apsUpdatingText.setVisibility(View.VISIBLE);
                    UpdateWaniApList.pdoasUpdatingText.setVisibility(View.VISIBLE);
                    UpdateWaniApList.totalPdoasText.setText("0");
                    UpdateWaniApList.currentApsText.setText("0");

                    UpdateWaniApList.progressBar.setProgress(0);
                    UpdateWaniApList.progressText.setText("0%");
                }
            } else {
                AppLog.logDebug("WaniRegistrySync", "onPostExecute of NotifyProgress Updating APs" + progressMax);
                if ((apProgress >= progressMax) || syncSucceeded) {

                    if(!insertFailed) {
                        AppLog.logDebug("WaniRegistrySync", "NotifyProgress: Success");
                        UpdateWaniApList.progressBar.setProgress(100);
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                        LocalDateTime lastUpdateLocalDateTime = LocalDateTime.parse(lastUpdate, formatter);
                        UpdateWaniApList.syncText.setText("Update successful! Press back to see the list of hotspots");
                        UpdateWaniApList.syncText.setTextColor(context.getResources().getColor(R.color.ratebutton));

                        // The database counts are read again so the screen shows the totals after
                        // the sync.
                        WaniDatabaseQueries waniDatabaseQueries = new WaniDatabaseQueries(context);
                        apCount = waniDatabaseQueries.countAps();
                        pdoaCount = waniDatabaseQueries.countPdoas();
                        waniDatabaseQueries.close();

                        UpdateWaniApList.dbPdoasText.setText(Long.toString(pdoaCount));
                        UpdateWaniApList.dbPdoasText.setVisibility(View.VISIBLE);
                        UpdateWaniApList.dbApsText.setText(Long.toString(apCount));
                        UpdateWaniApList.dbApsText.setVisibility(View.VISIBLE);
                        UpdateWaniApList.totalPdoasText.setText(Long.toString(totalAps));
                        if(apProgress == -1) {
                            UpdateWaniApList.currentApsText.setText("0");
                        }
                    } else {
                        progressDialog.setProgress(0);
                        progressDialog.setMessage("There was some error in syncing Access Points!!!");
                    }
                }
            }
        }
    }

    /**
     * Returns true when nextTime is empty or already past; equal to now is not yet due. A
     * non-empty value is parsed in ISO local date-time form (date, 'T', time).
     */
    public static Boolean isUpdateDue(String nextTime) {
        if(nextTime.isEmpty()) {
            return true;
        }
        LocalDateTime currTime = LocalDateTime.now();
        LocalDateTime nextTimeLocalDateTime = LocalDateTime.parse(nextTime);
        AppLog.logDebug("WaniRegistrySync", "Current timestamp=" + currTime + " and next update should be available at " + nextTimeLocalDateTime);
        if (currTime.isAfter(nextTimeLocalDateTime)) {
            AppLog.logDebug("WaniRegistrySync", "Time has come to update the list");
            return true;
        }
        return false;
    }

    /**
     * Runs the network fetch on a pool thread and passes the JSON to applyDelta or insertAllAps
     * there, so the database writes also happen off the main thread. Its result of null, "No" or
     * "Successful" tells onPostExecute whether to reset the counters or save the server's update
     * times.
     */
    class ApListFetcher extends AsyncTask<String, Void, String> {
        /**
         * True when both stored times are non-empty; it chooses between the delta URL and the
         * full-list URL.
         */
        Boolean useDelta = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            AppLog.logDebug("WaniRegistrySync", "AplistFromBackend()");
            // The screen is identified from the context's toString, which for an Activity includes
            // its class name; any other context gets no progress UI.
            if(context.toString().contains("UpdateWaniApList")) {
                new ProgressNotifier().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, progressMax);
            } else if(context.toString().contains("AccessPointDiscovery")) {
                showProgressDialog();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Turns off the SNI extension for JSSE connections in this process.
            System.setProperty("jsse.enableSNIExtension","false");
            BufferedReader responseReader = null;
            SharedPreferences sharedPreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
            // A fixed default is used when nothing is stored yet, so a first run normally asks for
            // a delta after that time.
            lastUpdate = sharedPreferences.getString("lastUpdate", "2022-09-29T13:53:00");
            nextUpdate = sharedPreferences.getString("nextUpdate", "2022-09-29T13:53:00");
            AppLog.logDebug("WaniRegistrySync", "In doInBackground lastUpdate value=" + lastUpdate + " and nextUpdate value=" + nextUpdate);

            // If either stored time is empty, the full list is fetched: onPostExecute stores an
            // empty nextUpdate when the response lacks one, and on the next run that makes
            // isUpdateDue true and useDelta false.
            useDelta = !lastUpdate.isEmpty() && !nextUpdate.isEmpty();
            if (isUpdateDue(nextUpdate)) {
                needsFetch = true;
                try {
                    if(useDelta) {
                        // The delta URL gets lastUpdate as its after query parameter; both URLs
                        // can be overridden in preferences and otherwise come from AppConfig2.
                        Uri builtUri = Uri.parse(sharedPreferences.getString("deltaUrl",AppConfig2.deltaUrl)).buildUpon().
                                appendQueryParameter("after", lastUpdate).build();
                        url = new URL(builtUri.toString());
                        AppLog.logDebug("WaniRegistrySync", "deltaUrl:" + url);
                    } else {
                        url = new URL(sharedPreferences.getString("getAPListUrl", AppConfig2.apUrl));
                        AppLog.logDebug("WaniRegistrySync", "getAPListUrl:" + url);
                    }

                    //  Kept in the connection field, which the finally block below disconnects
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setRequestProperty("Content-Type", "application/json");

                    connection.setConnectTimeout(30000);
                    connection.connect();

                    /*
                     * Valid HTTP response codes have been categorized using
                     * their first digits as 1xx(Informational), 2xx(Success),
                     * 3xx(Redirection), 4xx(Client Errors) and
                     * 5xx(Server Errors).
                     */
                    try {
                        // getResponseCode sends the request; any failure here is treated as a
                        // network error, and the method returns null after the pause.
                        responseCode = connection.getResponseCode();
                    } catch (Exception e) {
                        AppLog.logError("WaniRegistrySync", "Some error occured in getting the response from server");
                        errorMessage = "Failed to download data from server. Please check your Internet connection";
                        syncSucceeded = false;
                        upToDate = false;
                        apiSucceeded = false;
                        apiFailed = true;
                        pause(2000);
                        return null;
                    }

                    AppLog.logDebug("WaniRegistrySync", "Response Code : " + responseCode);
                    // Only exactly 200 sets apiSucceeded, the flag both progress reporters wait
                    // on; other codes below 300 are still read and parsed below.
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        AppLog.logDebug("WaniRegistrySync", "apiCallSuccessful=true");
                        apiSucceeded = true;
                    }

                    StringBuilder jsonStringBuilder = new StringBuilder();

                    String currentLineFromInput;
                    if (responseCode < HttpsURLConnection.HTTP_MULT_CHOICE) {
                        AppLog.logDebug("WaniRegistrySync", "$$$$ Check time is extracting JSON information 1");
                        responseReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        while ((currentLineFromInput = responseReader.readLine()) != null) {
                            jsonStringBuilder.append(currentLineFromInput + "\n");
                        }
                        AppLog.logDebug("WaniRegistrySync", "$$$$$ Check time is extracting JSON information 2");
                        //  Creating JSON object from the response
                        try {
                            responseJson = new JSONObject(jsonStringBuilder.toString());
                            if (responseJson == null) {
                                upToDate = false;
                                apiSucceeded = true;
                                apiFailed = true;
                                syncSucceeded = false;
                                errorMessage = "Oh no! Something went wrong at our end. Please close the app and try again later";
                                pause(2000);
                                return null;
                            }

                            // The database work runs here on the worker thread. Returning
                            // "Successful" makes onPostExecute save the server's update times
                            // whenever insertFailed stayed false, even when errorMessage was set.
                            if (useDelta) {
                                AppLog.logDebug("WaniRegistrySync", "$$$$$ Check time is extracting JSON information 3");
                                applyDelta(responseJson);
                            } else {
                                insertAllAps(responseJson);
                            }

                            if(errorMessage == null) {
                                syncSucceeded = true;
                            }
                            pause(2000);
                            return "Successful";
                        } catch (JSONException jsonConversionException) {
                            jsonConversionException.printStackTrace();
                            upToDate = false;
                            apiSucceeded = true;
                            apiFailed = true;
                            errorMessage = "Oh no! Something went wrong at our end. Please connect to current list of PMWANI hotspots while we provide a quick fix";
                        }
                        pause(2000);
                        return null;
                    } else {
                        // The error body is not read; execution goes on to the failure handling
                        // below, which zeroes the counters.
                        AppLog.logError("WaniRegistrySync", "Error in http response");
                        responseReader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    }

                    connection.disconnect();
                    responseReader.close();
                    // Zeroed counters show both reporters that no work is pending.
                    progressMax = changedRows = processedCount = 0;
                    errorMessage = "There was some error in fetching data. Please try again after some time";
                    syncSucceeded = false;
                    upToDate = false;
                    apiSucceeded = false;
                    apiFailed = true;
                    pause(2000);
                } catch (MalformedURLException e1) {
                    AppLog.logDebug("WaniRegistrySync", e1.getMessage());
                    e1.printStackTrace();
                    upToDate = false;
                    apiSucceeded = false;
                    apiFailed = true;
                    errorMessage = "Error in downloading data. Please check your app version and contact us!";
                    pause(2000);
                } catch (IOException error) {
                    AppLog.logDebug("WaniRegistrySync", error.getMessage());
                    error.printStackTrace();
                    upToDate = false;
                    apiSucceeded = false;
                    apiFailed = true;
                    // Timeouts and refused connections get a connectivity message and other I/O
                    // errors a generic one; the exact class is compared, so subclasses get the
                    // generic message.
                    if(error.getClass() == SocketTimeoutException.class || error.getClass() == ConnectException.class) {
                        errorMessage = "Not able to contact our server. Please check your Internet speed";
                    } else {
                        errorMessage = "Error in downloading data. Please close the app and try again later";
                    }
                    pause(2000);
                } finally {
                    // Runs on every exit from the try, including the returns above, releasing the
                    // connection and the reader when they were created.
                    if (connection != null) {
                        connection.disconnect();
                    }
                    try {
                        if (responseReader != null) {
                            responseReader.close();
                        } else {
                            AppLog.logDebug("WaniRegistrySync", "reader is null");
                        }
                    } catch (IOException e) {
                        AppLog.logDebug("WaniRegistrySync", e.getMessage());
                        e.printStackTrace();
                    }
                }
                // Reached only when nothing in the try returned, meaning a response code of 300 or
                // more or a caught exception, so those paths return null.
                syncSucceeded = false;
                pause(2000);
            } else {
                // Not due yet: no request is made, and "No" lets onPostExecute mark everything up
                // to date.
                needsFetch = false;
                return "No";
            }
            return null;
        }

        /**
         * Runs on the main thread. On null or "No" it resets the counters; on "Successful" without
         * insert failures it stores the response's lastUpdate (required) and nextUpdate (empty
         * when absent), which the next run uses for isUpdateDue and the delta URL.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            AppLog.logDebug("WaniRegistrySync","Entered onPostExecute");
            String defaultLastUpdateValue = "2022-09-29T13:53:00";
            try {
                if (result == null) {
                    AppLog.logError("WaniRegistrySync","Null returned by API");
                    // Zeroed counters let ProgressNotifier's loop end (0 ≥ 0) and send its
                    // onPostExecute down the failure or up-to-date branch.
                    apProgress = progressMax = processedCount = changedRows = 0;
                    upToDate = false;
                    syncSucceeded = false;
                } else if (result.equals("No")) {
                    AppLog.logDebug("WaniRegistrySync", "Update not required");
                    apProgress = progressMax = processedCount = changedRows = 0;
                    upToDate = true;
                    syncSucceeded = true;
                    // Nothing was fetched, so the dialog updater never reports; the wait below
                    // must not block.
                    uiFinished = true;
                } else if (result.equals("Successful")) {
                    if(!insertFailed) {
                        String lastUpdateFromServer, nextUpdateFromServer;
                        // getString throws when lastUpdate is missing, before
                        // defaultLastUpdateValue is reassigned, so the catch below stores the
                        // literal default from the top of this method.
                        lastUpdateFromServer = responseJson.getString("lastUpdate");
                        AppLog.logDebug("WaniRegistrySync", "lastUpdate obtained from jsonObj=" + lastUpdateFromServer);
                        nextUpdateFromServer = responseJson.optString("nextUpdate");
                        AppLog.logDebug("WaniRegistrySync", "nextUpdate obtained from jsonObj=" + nextUpdateFromServer);

                        SharedPreferences shared = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                        String user = shared.getString("username", "");
                        AppLog.logDebug("WaniRegistrySync", user);
                        defaultLastUpdateValue = shared.getString("lastUpdate", "");
                        AppLog.logDebug("WaniRegistrySync", "Before committing lastUpdate, the value is " + defaultLastUpdateValue);
                        String nextUpdatePrintable = shared.getString("nextUpdate", "");
                        AppLog.logDebug("WaniRegistrySync", "Before committing nextUpdate, the value is " + nextUpdatePrintable);
                        SharedPreferences.Editor editor = shared.edit();
                        editor.remove("lastUpdate");
                        editor.apply();
                        editor.commit();
                        editor.putString("lastUpdate", lastUpdateFromServer);
                        editor.apply();
                        editor.commit();
                        editor.remove("nextUpdate");
                        editor.apply();
                        editor.commit();
                        editor.putString("nextUpdate", nextUpdateFromServer);
                        editor.apply();
                        editor.commit();

                        String lastUpdatePrintable = shared.getString("lastUpdate", "YOLO");
                        AppLog.logDebug("WaniRegistrySync", "After committing lastUpdate, the value is " + lastUpdatePrintable);

                        nextUpdatePrintable = shared.getString("nextUpdate", "NONE");
                        AppLog.logDebug("WaniRegistrySync", "After committing nextUpdate, the value is " + nextUpdatePrintable);
                    }
                }
            } catch (JSONException exp) {
                // Writes lastUpdate back as defaultLastUpdateValue, which still holds the literal
                // default unless the stored value was read above before the exception.
                exp.printStackTrace();
                AppLog.logError("JSONException", "Error: " + exp);
                SharedPreferences shared = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shared.edit();

                editor.remove("lastUpdate");
                editor.apply();
                editor.commit();
                editor.putString("lastUpdate", defaultLastUpdateValue);
                editor.apply();
                editor.commit();
                syncSucceeded = false;
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logError("WaniRegistrySync","System Exception is:" + e);
            }

            // This waits until uiFinished is set, by the dialog updater's runnables on this main
            // thread or above when nothing was due. Only then is the dialog dismissed and the Wi-Fi
            // scan started. It checks again every second from the main looper, so those runnables
            // can run meanwhile.
            if(context.toString().contains("AccessPointDiscovery")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!uiFinished) {
                            AppLog.logError("WaniRegistrySync","Waiting for status of UI to get updated");
                            handler.postDelayed(this, 1000);
                            return;
                        }

                        AppLog.logDebug("WaniRegistrySync", "Dismissed here for normal cases of successful update or failed update");
                        progressDialog.dismiss();
                        AccessPointDiscovery.scanProgressDialog.show();
                        AccessPointDiscovery.wifiManager.startScan();
                    }
                });
            }
        }
    }
}
