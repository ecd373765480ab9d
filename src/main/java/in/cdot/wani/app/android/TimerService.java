/*
 * Sticky started service that runs an ApListSynchronizer on a fixed period. Each start reads
 * ttlValue from MyPrefs and schedules a java.util.Timer at that interval. Each tick posts the sync
 * onto the main thread, and destroying the service cancels the timer.
 */
package in.cdot.wani.app.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

public class TimerService extends Service {

    private Timer timer;
    private Handler handler;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only through start commands.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler = new Handler(getApplicationContext().getMainLooper());
        // A repeated start replaces the timer of the earlier one, so only one schedule runs.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // ttlValue defaults to 1 when unset. For example, 2 gives 2 × 3600 × 1000 = 7,200,000 ms,
        // while 0 or a negative value gives 1000 ms.
        int ttlValue = prefs.getInt("ttlValue", 1);
        AppLog.logError("TimerService", "TTLVALUE :" + ttlValue);
        int intervalScaleFactor = 1;
        if (ttlValue > 0){
            intervalScaleFactor = 60 * 60;
        }
        // TTL is in hours, in milliseconds as a long so a long TTL cannot overflow; a non-positive
        // TTL falls back to one second
        long timerInterval = (ttlValue > 0 ? ttlValue * intervalScaleFactor : 1) * 1000L;
        AppLog.logDebug("TimerService", "TTL: " + timerInterval / 1000 + " seconds");
        // The first sync runs after one full interval, not at once.
        timer.schedule(new RegistrySyncTask(), timerInterval, timerInterval);
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then runs again and rebuilds the schedule from prefs.
        return START_STICKY;
    }

    private class RegistrySyncTask extends TimerTask {
        @Override
        public void run() {
            // Timer tasks run on the timer's own background thread, so posting to the main-looper
            // handler moves the sync start onto the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppLog.logDebug("TimerService", "Syncing with Registry");
                    new ApListSynchronizer().start(getApplicationContext());
                    AppLog.logDebug("TimerService", "Synced with Registry");
                }
            });
        }
    }
}
