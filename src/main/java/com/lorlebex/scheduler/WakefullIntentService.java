/*
 * An IntentService base that takes a wake lock named by getServiceName in onCreate and releases it
 * in onDestroy. This keeps the CPU awake while queued intents are handled on the worker thread.
 * Subclasses supply processIntent and the name.
 */
package com.lorlebex.scheduler;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lorlebex.antiviruslite.AntivirusApp;

public abstract class WakefullIntentService extends IntentService {

    public WakefullIntentService(String name) {
        super(name);
    }


    public void onCreate() {
        super.onCreate();
        /* hold a wake lock while this service is alive */
        WakeLockManager wakeLockManager = WakeLockManager.factory.get(AntivirusApp.getContext());
        if (wakeLockManager != null) {
            // The lock name is the subclass's service name, so the acquire here and the release in
            // onDestroy pair up by that string.
            wakeLockManager.acquire(getServiceName());
            Log.v("WakefullIntentService", getServiceName() + " onCreate.");
        }
    }

    @Override
    public void onDestroy() {
        WakeLockManager wakeLockManager = WakeLockManager.factory.get(AntivirusApp.getContext());
        if (wakeLockManager != null) {
            wakeLockManager.release(getServiceName());
        }
        Log.v("WakefullIntentService", getServiceName() + " onDestroy.");
        super.onDestroy();
    }

    /**
     * Returning null means clients cannot bind to this service.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The super return value is replaced. If the process dies before handling finishes, the
        // system restarts the service and redelivers the intent.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        processIntent(intent);
    }

    public abstract void processIntent(Intent intent);

    public abstract String getServiceName();
}
