/*
 * Forwards every received broadcast to ServicePkgChange as a copied intent, keeping its action,
 * data and extras.
 */
package com.lorlebex.antiviruslite.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.lorlebex.antiviruslite.service.ServicePkgChange;

public class PkgChangeReceiver extends WakefulBroadcastReceiver {
    public PkgChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The copy is redirected by setClass, so the incoming intent itself is left as it was.
        Intent sIntent = new Intent(intent);
        sIntent.setClass(context, ServicePkgChange.class);
        context.startService(sIntent);
    }
}
