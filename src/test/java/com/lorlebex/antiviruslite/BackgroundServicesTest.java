package com.lorlebex.antiviruslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;

import com.lorlebex.antiviruslite.appinfo.AppInfoKey;
import com.lorlebex.antiviruslite.appinfo.GenAppInfoTask;
import com.lorlebex.antiviruslite.cloud.CloudScanState;
import com.lorlebex.antiviruslite.cloud.CloudScanTask;
import com.lorlebex.antiviruslite.screen.ui.ActivityMain;
import com.lorlebex.antiviruslite.tasks.TextEvent;
import com.lorlebex.antiviruslite.util.PackageUtils;
import com.lorlebex.scheduler.ServiceDataCollector;
import com.lorlebex.sdk.service.ServiceApkUpload;
import com.lorlebex.sdk.service.ServiceLocation;
import com.lorlebex.sdk.service.ServiceWifiChange;
import com.lorlebex.sdk.storage.DataSource;
import com.lorlebex.sdk.storage.DatabaseManager;
import com.lorlebex.sdk.wifi.SafeWifiResult;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import server.CloudScanServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CloudScanServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Builds the app list and runs the app's cloud scan on this thread, as the scan screen does. */
    private void scan() {
        new GenAppInfoTask(new AppInfoKey("")).run();
        CloudScanState state = new CloudScanState("");
        state.setEnabled(true);
        new CloudScanTask(state).run();
    }

    /** Starts the IntentService with the intent and waits until it has handled it and stopped. */
    private static void handle(Class<? extends Service> type, Intent intent) {
        Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        Host.idleUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    private void setWifi(NetworkInfo.State state) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
                        ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    @Test
    public void uploadSendsTheFilesTheServerLacksOnWifiOnly() throws Exception {
        File known = Host.buildApk(folder.getRoot(), "com.example.known", "Known");
        File unknown = Host.buildApk(folder.getRoot(), "com.example.unknown", "Unknown");
        // this app's own APK is a user app too: the stand-in knows it
        server = Host.startServer(Host.dataFile(folder.getRoot(), "clean " + PackageUtils.computeMd5(known),
                "clean " + PackageUtils.computeMd5(new File(app.getPackageCodePath()))));
        Host.install(known);
        Host.install(unknown);
        scan();
        // the scan scheduled the upload service
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent upload = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(ServiceApkUpload.class.getName(), upload.getComponent().getClassName());

        setWifi(NetworkInfo.State.DISCONNECTED);
        handle(ServiceApkUpload.class, upload);
        assertEquals(Set.of(), server.getUploadedMd5s());

        setWifi(NetworkInfo.State.CONNECTED);
        handle(ServiceApkUpload.class, upload);
        assertEquals(Set.of(PackageUtils.computeMd5(unknown)), server.getUploadedMd5s());
        assertEquals(List.of(), DatabaseManager.getInstance(app).getDataSource().getPendingUploads());
        // a store that has not been opened yet opens itself for a lookup
        assertEquals("com.example.unknown", new DataSource(app).getAppInfo(PackageUtils.computeMd5(unknown)).getPackageName());
    }

    @Test
    public void locationFixGoesIntoTheNextScanRequest() throws Exception {
        server = Host.startServer(Host.dataFile(folder.getRoot()));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(2.25);
        fix.setTime(System.currentTimeMillis());
        Robolectric.buildService(ServiceLocation.class).create();
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        scan();
        JSONObject extraInfo = new JSONObject(server.getScanRequests().get(0)).getJSONObject("extra_info");
        assertEquals("48.5", extraInfo.getString("latitude"));
        assertEquals("2.25", extraInfo.getString("longitude"));
    }

    @Test
    public void wifiBroadcastStartsTheCheckThatTellsOpenFromSecuredNetworks() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("CafeNet");
        shadowOf(wifi).setConnectionInfo(info);
        Intent broadcast = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (String capabilities : new String[] {"[ESS]", "[WPA2-PSK-CCMP][ESS]", "[WPS][ESS]"}) {
            shadowOf(wifi).setScanResults(List.of(
                    ShadowScanResult.newInstance("CafeNet", "00:11:22:33:44:55", capabilities, -50, 2412)));
            app.sendBroadcast(broadcast);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(ServiceWifiChange.class.getName(), started.getComponent().getClassName());
            handle(ServiceWifiChange.class, started);
        }

        List<SafeWifiResult> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getAction().equals("com.lorlebex.cloudscan.SAFE_WIFI"))
                sent.add((SafeWifiResult) intent.getSerializableExtra("SafeWifiResult"));
        assertEquals(3, sent.size());
        assertEquals("\"CafeNet\"", sent.get(0).getSsid());
        assertFalse(sent.get(0).isSafe());
        assertTrue(sent.get(1).isSafe());
        assertFalse(sent.get(2).isSafe());
    }

    public static class Events {
        final List<TextEvent> received = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(TextEvent event) {
            received.add(event);
        }
    }

    @Test
    public void firstStartPostsTheAppInstallEventLog() throws Exception {
        server = Host.startServer(Host.dataFile(folder.getRoot()));
        Events events = new Events();
        EventBus.getDefault().register(events);
        Robolectric.buildActivity(ActivityMain.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceDataCollector.class.getName(), started.getComponent().getClassName());
        handle(ServiceDataCollector.class, started);
        Host.idleUntil(() -> !events.received.isEmpty());
        assertEquals("success", events.received.get(0).getName());
        assertEquals(List.of("{\"eventType\":\"APP_INSTALL\",\"done\":false}"), server.getLogEvents());
        // the task held its wake lock while it ran
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("WakefulTask", shadowOf(lock).getTag());
        assertEquals(1, shadowOf(lock).getTimesHeld());
        Host.idleUntil(() -> !lock.isHeld());

        ServiceDataCollector idle = Robolectric.buildService(ServiceDataCollector.class).create().get();
        idle.processIntent(new Intent());
        assertTrue(shadowOf(idle).isStoppedBySelf());
    }
}
