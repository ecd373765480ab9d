/*
 * Shows the progress of refreshing the WANI hotspot list while an ApListSynchronizer created in
 * onCreate does the work. The views, the sync state, the failure flag and the connectivity
 * receiver are public static fields, so they can be reached without an instance, and they point at
 * the most recently created screen. A connectivity receiver is registered in onResume and removed
 * in onPause, onStop and onDestroy. Back navigation is blocked until progress reaches its maximum
 * or updateFailed is 1.
 */
package in.cdot.wani.app.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import in.cdot.wani.app.android.sangatech.R;

public class UpdateWaniApList extends AppCompatActivity {

    public static ProgressBar progressBar;
    public static TextView progressText;
    public static TextView totalPdoasText;
    public static TextView currentApsText;
    public static TextView dbPdoasText;
    public static TextView dbApsText;
    public static TextView syncText;
    public static TextView internetStatusText;
    public static TextView pdoasCurrentText;
    public static TextView pdoasUpdatingText;
    public static TextView apsCurrentText;
    public static TextView apsUpdatingText;
    public static ApListSynchronizer syncState;
    /**
     * 1 marks a sync abandoned for lost connectivity; onBackPressed treats it like a finished
     * sync.
     */
    public static int updateFailed;
    public static SyncAPInternetReceiver syncReceiver;

    /**
     * With true, a sync that has not succeeded (or has failed) and still needs fetching is marked
     * failed, shown in red, and has its progress forced to progressMax, which unlocks the back
     * key. With false, the failure mark is cleared and the message hidden; the progress value is
     * not rolled back.
     */
    public static void updateConnectivityStatus(boolean status) {
        if (status) {
            if ((!syncState.apiSucceeded || syncState.apiFailed) && syncState.needsFetch) {
                updateFailed = 1;
                syncText.setText("Updation failed because Internet Connectivity was lost. Please close app and try again");
                internetStatusText.setText("Please close app and try again");
                internetStatusText.setTextColor(Color.RED);
                internetStatusText.setVisibility(View.VISIBLE);
                syncState.apProgress = syncState.progressMax;
            }
        } else {
            updateFailed = 0;
            internetStatusText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called from several lifecycle methods and from onResume, so the receiver may already be
     * gone; unregisterReceiver then throws IllegalArgumentException, which is caught so repeat
     * calls do no harm.
     */
    protected void unregisterSyncReceiver() {
        try {
            unregisterReceiver(syncReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        // Leaving resets the progress bar and counters to 0% and "-", then opens
        // AccessPointDiscovery; this activity is not finished, so it stays on the back stack.
        if (syncState.apProgress == syncState.progressMax || updateFailed == 1) {
            progressBar.setProgress(0);
            progressText.setText("0%");
            totalPdoasText.setText("-");
            currentApsText.setText("-");
            dbApsText.setText("-");
            dbPdoasText.setText("-");
            Intent intent = new Intent(this, AccessPointDiscovery.class);
            startActivity(intent);
        } else {
            builder.setTitle("Warning!");
            builder.setMessage("Updation is not complete. Please wait till sync is 100% complete");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog warningDialog = builder.create();
            warningDialog.show();
        }

        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_wani_ap_list);
        AppLog.logDebug("UpdateWaniApList", "OnCreate");
        // Registered in onResume, so each connectivity change is handled once.
        syncReceiver = new SyncAPInternetReceiver();
        setTitle("Updating WANI Hotspot List");
        // Views are bound before start so they are in place before the sync begins.
        progressBar = findViewById(R.id.progress_bar);
        totalPdoasText = findViewById(R.id.total_pdoas);
        currentApsText = findViewById(R.id.cur_aps);
        syncText = findViewById(R.id.sync_text);
        internetStatusText = findViewById(R.id.internet_status_text);
        progressText = findViewById(R.id.text_view_progress);
        dbPdoasText = findViewById(R.id.dbPDOAS);
        dbApsText = findViewById(R.id.dbAPS);
        apsCurrentText = findViewById(R.id.aps_cur_txt);
        pdoasCurrentText = findViewById(R.id.pdoas_cur_txt);
        apsUpdatingText = findViewById(R.id.aps_updating_txt);
        pdoasUpdatingText = findViewById(R.id.pdoas_updating_txt);
        syncState = new ApListSynchronizer();
        syncState.start(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterSyncReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(syncReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // When internet is not validated on resume, the failure path runs at once and the receiver
        // just registered is removed, so later connectivity changes are not handled by this
        // screen.
        if (!Util.isInternetValidated(this)) {
            updateConnectivityStatus(true);
            unregisterSyncReceiver();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterSyncReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterSyncReceiver();
    }
    
}
