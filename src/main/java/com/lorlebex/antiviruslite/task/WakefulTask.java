/*
 * Keeps the CPU awake while a subclass's doWork runs: run takes a partial wake lock, calls doWork
 * on the same thread, then releases the lock if it is still held.
 */
package com.lorlebex.antiviruslite.task;

import android.content.Context;
import android.os.PowerManager;

import com.lorlebex.antiviruslite.AntivirusApp;

public abstract class WakefulTask extends AppTask {
    PowerManager.WakeLock wakeLock;

    public abstract void doWork();

    @Override
    public void run() {
        PowerManager pm = (PowerManager) AntivirusApp.getContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakefulTask");
        wakeLock.acquire();

        doWork();

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
