/*
 * Card for one flagged app that lets the user uninstall it or mark it trusted. populate fills the
 * texts and icon and wires up taps. Binding registers a receiver for removal broadcasts, and
 * dismissal unregisters it. When a matching broadcast arrives and the package is really gone, the
 * solve animation plays and the card dismisses itself; ignoring saves the trusted flag and plays
 * the same animation with the ignored text.
 */
package com.lorlebex.antiviruslite.screen.ui.card;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlebex.antiviruslite.AntivirusApp;
import com.lorlebex.antiviruslite.R;
import com.lorlebex.antiviruslite.data.AppInfo;
import com.lorlebex.antiviruslite.screen.ui.ScanFragment;
import com.lorlebex.antiviruslite.util.PackageUtils;

public class UninstallCard extends DataCard {

    BroadcastReceiver removalReceiver;
    ScanFragment host;

    public UninstallCard(Context ctx, ScanFragment host) {
        super(ctx);
        this.host = host;
    }

    @Override
    public void populate(View v) {

        TextView mAppName = (TextView)v.findViewById(R.id.tv_title);
        TextView mRiskDesc = (TextView)v.findViewById(R.id.tv_risk_desc);
        TextView mAppDesc = (TextView)v.findViewById(R.id.tv_risk_common_desc);

        // The title text comes from getAppName(), the subtitle from the risk description.
        mAppName.setText(data.getAppName());
        mRiskDesc.setText(data.getVirusName());

        // A level of 8 or higher gets the virus description, while 7 and 6 get grayware texts;
        // below 6 the text is left as the layout sets it. For example, level 9 shows the virus
        // description.
        if (data.getRiskLevel() >= 8) {
            mAppDesc.setText(R.string.app_manager_virus_description);
        } else if (data.getRiskLevel() == 7) {
            mAppDesc.setText(R.string.grayware_carriers);
        } else if (data.getRiskLevel() == 6) {
            mAppDesc.setText(R.string.grayware_na_desc);
        }

        ImageView iconIv = (ImageView)v.findViewById(R.id.iv_app_icon);
        iconIv.setImageDrawable(PackageUtils.getAppIcon(data.getPackageName()));


        final TextView mIgnoreBtn = (TextView)v.findViewById(R.id.ignore_tv);
        TextView mDeleteBtn = (TextView)v.findViewById(R.id.uninstall_tv);

        View.OnClickListener actionClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onAction();
            }
        };

        View.OnClickListener ignored = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onIgnore();
            }
        };

        View.OnClickListener uninstall = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onUninstall();
            }
        };

        // A tap anywhere else on the card goes to the action listener, while the two buttons have
        // their own handlers.
        v.setOnClickListener(actionClick);
        mIgnoreBtn.setOnClickListener(ignored);
        mDeleteBtn.setOnClickListener(uninstall);

    }

    private void uninstall(Activity activity, final AppInfo appInfo) {
        String packageName = appInfo.getPackageName();

        // Skips packages that are already gone or were marked trusted; the result returns under
        // ScanFragment's uninstall request code.
        if (PackageUtils.isInstalled(packageName) && !appInfo.isTrusted()) {
            Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
            intent.setData(Uri.parse("package:" + packageName));
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            activity.startActivityForResult(intent, ScanFragment.uninstallRequestCode);
        }
    }

    private void registerReceiver() {
        removalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The package name is matched ignoring case, and the removal is confirmed with
                // PackageUtils before animating, so a broadcast for another app leaves this card
                // untouched.
                if (intent.getAction().equals("COM.LORLEBEX.PACKAGE_REMOVED")) {
                    String removedPackage = intent.getStringExtra("package");
                    Log.d("CardVirus", "removedPackage = " + removedPackage);
                    if (data.getPackageName().equalsIgnoreCase(removedPackage)
                            && !PackageUtils.isInstalled(data.getPackageName())) bindViews(true);
                }
            }
        };

        IntentFilter filter = new IntentFilter("COM.LORLEBEX.PACKAGE_REMOVED");
        context.registerReceiver(removalReceiver, filter);
    }

    private void unregisterReceiver() {
        try {
            // Exceptions are logged and not rethrown, so unregistering never throws out of
            // dismissal.
            if (removalReceiver != null) context.unregisterReceiver(removalReceiver);
        } catch (Exception e) {
            Log.e("CardVirus", "unregister receiver error");
        }

    }

    @Override
    public void onAttached() {
        registerReceiver();
    }

    @Override
    public void onDetached() {
        unregisterReceiver();
    }

    public void onUninstall() {
        // The constructor's context must be an Activity, since the uninstall is launched with
        // startActivityForResult.
        uninstall((Activity)context, data);
    }

    public void onIgnore() {
        // The flag is saved before animating, so it outlasts this card and makes uninstall() skip
        // this app afterwards.
        data.setTrusted(true);
        AntivirusApp.getDbManager().updateAppInfo(data);
        showIgnored(true);
    }
}
