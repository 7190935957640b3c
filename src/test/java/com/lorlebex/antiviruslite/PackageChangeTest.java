package com.lorlebex.antiviruslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.lorlebex.antiviruslite.data.AntivirusDbHelper;
import com.lorlebex.antiviruslite.data.AppInfo;
import com.lorlebex.antiviruslite.receiver.PkgChangeReceiver;
import com.lorlebex.antiviruslite.scan.event.ScanResultEvent;
import com.lorlebex.antiviruslite.service.ServicePkgChange;
import com.lorlebex.antiviruslite.util.AppDataStore;
import com.lorlebex.antiviruslite.util.HistoryUtils;
import com.lorlebex.antiviruslite.util.PackageUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.CloudScanServer;

@RunWith(RobolectricTestRunner.class)
public class PackageChangeTest {

    private static final String SENSITIVITY = "pref_key_settings_scan_sensitivity_level";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CloudScanServer server;
    private Application app;
    private ServiceController<ServicePkgChange> service;
    private int verdicts;

    @Before
    public void setUp() throws Exception {
        Host.boot();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        if (server != null) server.stop();
    }

    /** Counts the verdicts after ServicePkgChange, registered before this, has handled them. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVerdict(ScanResultEvent event) {
        verdicts++;
    }

    /** Delivers the platform's broadcast to PkgChangeReceiver and runs the service it starts. */
    private void deliver(String action, String packageName) {
        Intent intent = new Intent(action);
        if (packageName != null) intent.setData(Uri.parse("package:" + packageName));
        shadowOf(app).clearStartedServices();
        new PkgChangeReceiver().onReceive(app, intent);
        Intent started = shadowOf(app).getNextStartedService();
        if (service == null) {
            service = Robolectric.buildService(ServicePkgChange.class, started).create();
            EventBus.getDefault().register(this);
        }
        service.withIntent(started).startCommand(0, 1);
    }

    /** PACKAGE_ADDED until the verdict is handled: the texts of the dialog it showed, or none. */
    private List<String> added(String packageName) {
        int shown = ShadowDialog.getShownDialogs().size();
        int before = verdicts;
        deliver(Intent.ACTION_PACKAGE_ADDED, packageName);
        Host.idleUntil(() -> verdicts > before);
        if (ShadowDialog.getShownDialogs().size() == shown) return List.of();
        return Host.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private void store(File apk, int riskLevel) {
        AppInfo info = PackageUtils.buildAppInfo(app, Host.install(apk));
        info.setRiskLevel(riskLevel);
        AppDataStore.saveAppInfos(List.of(info));
    }

    private List<String> broadcasts(String action) {
        List<String> packages = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction().equals(action)) packages.add(intent.getStringExtra("package"));
        return packages;
    }

    @Test
    public void addedVirusIsStoredBroadcastAndOffersUninstall() throws Exception {
        File virus = Host.buildApk(folder.getRoot(), "com.example.virus", "Flashlight");
        server = Host.startServer(Host.dataFile(folder.getRoot(),
                "verdict " + PackageUtils.computeMd5(virus) + " 8 Trojan.Fake steals data"));
        Host.install(virus);

        assertEquals(List.of("Risky app detected", "Flashlight is risky", "Cancel", "Uninstall"),
                added("com.example.virus"));
        assertEquals("Flashlight", AntivirusApp.getDbManager().getAppInfo("com.example.virus").getAppName());
        assertEquals(List.of("com.example.virus"), broadcasts("COM.LORLEBEX.PACKAGE_ADDED"));

        ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.example.virus", uninstall.getDataString());

        // a removal handled before the verdict arrives leaves the dialog on the added app
        int shown = ShadowDialog.getShownDialogs().size();
        int before = verdicts;
        deliver(Intent.ACTION_PACKAGE_ADDED, "com.example.virus");
        deliver(Intent.ACTION_PACKAGE_REMOVED, "com.example.old");
        Host.idleUntil(() -> verdicts > before);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
        assertEquals("package:com.example.virus", shadowOf(app).getNextStartedActivity().getDataString());
        // an app info asked for a package that is not installed
        assertEquals("unknown", PackageUtils.buildAppInfo(app, PackageUtils.getPackageInfo(app, "com.example.old")).getPackageName());
    }

    @Test
    public void riskDialogsFollowSensitivityAndNotificationPrefs() throws Exception {
        File adware = Host.buildApk(folder.getRoot(), "com.example.ads", "Wallpapers");
        File gray = Host.buildApk(folder.getRoot(), "com.example.gray", "Cleaner");
        File virus = Host.buildApk(folder.getRoot(), "com.example.virus", "Flashlight");
        File clean = Host.buildApk(folder.getRoot(), "com.example.clean", "Notes");
        server = Host.startServer(Host.dataFile(folder.getRoot(),
                "verdict " + PackageUtils.computeMd5(adware) + " 7 Adware.Popup shows ads",
                "verdict " + PackageUtils.computeMd5(gray) + " 6 Grayware.Na",
                "verdict " + PackageUtils.computeMd5(virus) + " 8 Trojan.Fake steals data",
                "clean " + PackageUtils.computeMd5(clean)));
        for (File apk : List.of(adware, gray, virus, clean)) Host.install(apk);
        SharedPreferences prefs = app.getSharedPreferences("pref", Context.MODE_PRIVATE);

        prefs.edit().putInt(SENSITIVITY, 0).commit();
        assertEquals(List.of(), added("com.example.ads"));
        assertEquals(List.of(), added("com.example.clean"));
        assertEquals("Notes", AntivirusApp.getDbManager().getAppInfo("com.example.clean").getAppName());

        prefs.edit().putInt(SENSITIVITY, 1).commit();
        assertEquals(List.of("Adware detected", "Wallpapers contains adware", "Ignore", "Uninstall"),
                added("com.example.ads"));
        assertEquals(List.of(), added("com.example.gray"));

        prefs.edit().putInt(SENSITIVITY, 2).commit();
        assertEquals(List.of("Unwanted app detected", "Cleaner may be an unwanted app", "Ignore", "Uninstall"),
                added("com.example.gray"));

        prefs.edit().putBoolean("pref_key_notification_virus", false).commit();
        assertEquals(List.of(), added("com.example.virus"));
    }

    @Test
    public void removedLeavesDatabaseAndHistory() throws Exception {
        // At sensitivity 0 only viruses count as risky, and they are still recorded.
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putInt(SENSITIVITY, 0).commit();
        store(Host.buildApk(folder.getRoot(), "com.example.gone", "Flashlight"), 8);
        HistoryUtils.updateHistory(app);
        store(Host.buildApk(folder.getRoot(), "com.example.stay", "Torch"), 9);

        deliver(Intent.ACTION_PACKAGE_REMOVED, "com.example.gone");

        assertNull(AntivirusApp.getDbManager().getAppInfo("com.example.gone"));
        assertEquals("Torch", AntivirusApp.getDbManager().getAppInfo("com.example.stay").getAppName());
        assertEquals(List.of("com.example.gone"), broadcasts("COM.LORLEBEX.PACKAGE_REMOVED"));
        List<String> history = new ArrayList<>();
        try (Cursor c = new AntivirusDbHelper(app).getReadableDatabase().rawQuery(
                "SELECT column_history_risk_package_name FROM table_risk_history", null)) {
            while (c.moveToNext()) history.add(c.getString(0));
        }
        assertEquals(List.of("com.example.stay"), history);
    }

    @Test
    public void replacedUpdatesTheRowAndMissingUriIsRefused() throws Exception {
        store(Host.buildApk(folder.getRoot(), "com.example.app", "Notes"), -1);
        File update = Host.buildApk(folder.newFolder("v2"), "com.example.app", "Notes Pro");
        Host.install(update);

        deliver(Intent.ACTION_PACKAGE_REPLACED, "com.example.app");
        AppInfo stored = AntivirusApp.getDbManager().getAppInfo("com.example.app");
        assertEquals("Notes Pro", stored.getAppName());
        assertEquals(update.getPath(), stored.getApkPath());

        deliver(Intent.ACTION_PACKAGE_ADDED, null);
        deliver(Intent.ACTION_PACKAGE_REMOVED, null);
        deliver(Intent.ACTION_PACKAGE_REPLACED, null);
        assertEquals(List.of(), broadcasts("COM.LORLEBEX.PACKAGE_ADDED"));
        assertEquals("Notes Pro", AntivirusApp.getDbManager().getAppInfo("com.example.app").getAppName());
    }
}
