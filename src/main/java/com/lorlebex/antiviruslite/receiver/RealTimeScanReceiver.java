/*
 * Passes real-time scan broadcasts addressed to this app on to NotifyService with their
 * ScanResult2 result; broadcasts with another action or AppId are dropped.
 */
package com.lorlebex.antiviruslite.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorlebex.antiviruslite.service.NotifyService;
import com.lorlebex.sdk.data.ScanResult2;

public class RealTimeScanReceiver extends BroadcastReceiver {
    public RealTimeScanReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // Only acts when the action matches and the AppId extra equals this app's package
            // name. A null action throws here and ends in the catch, as does a RealScanResult
            // extra of another type at the cast.
            if (intent.getAction().equals("com.lorlebex.cloudscan.REAL_TIME_SCAN") && context.getPackageName().equals(intent.getStringExtra("AppId"))) {
                ScanResult2 realScanResult = (ScanResult2) intent.getSerializableExtra("RealScanResult");

                Intent nIntent = new Intent(intent);
                nIntent.putExtra("RealScanResult", realScanResult);
                nIntent.setClass(context, NotifyService.class);
                context.startService(nIntent);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
