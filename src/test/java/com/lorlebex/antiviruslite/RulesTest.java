package com.lorlebex.antiviruslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;

import com.lorlebex.antiviruslite.appinfo.AppInfoKey;
import com.lorlebex.antiviruslite.appinfo.GenAppInfoTask;
import com.lorlebex.antiviruslite.data.AppInfo;
import com.lorlebex.antiviruslite.data.AppInfoDataSource;
import com.lorlebex.antiviruslite.data.RiskRecord;
import com.lorlebex.antiviruslite.data.RiskType;
import com.lorlebex.antiviruslite.task.TaskExecutor;
import com.lorlebex.antiviruslite.util.AppUtils;
import com.lorlebex.antiviruslite.util.PackageUtils;
import com.lorlebex.sdk.core.ApkUploader;
import com.lorlebex.sdk.core.ResultListener;
import com.lorlebex.sdk.data.Region;
import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.lorlebex.sdk.data.ScanResult2;
import com.lorlebex.sdk.data.StatusResult;

/** The rules the jobs rest on: formats, risk queries and records, one-shot tasks, scan errors. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    @Test
    public void formatsSizesTimesAndIds() {
        assertEquals("512 Bytes", PackageUtils.formatSize(512));
        assertEquals("2 KB", PackageUtils.formatSize(1536));
        assertEquals("1.5 MB", PackageUtils.formatSize(1572864));
        long now = System.currentTimeMillis();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.just_now), AppUtils.formatTimeAgo(now - 30000));
        assertEquals(String.format(RuntimeEnvironment.getApplication().getString(R.string.hours_ago), 2),
                AppUtils.formatTimeAgo(now - 2 * 3600000 - 1000));
        assertEquals(String.format(RuntimeEnvironment.getApplication().getString(R.string.days_ago), 3),
                AppUtils.formatTimeAgo(now - 3 * 86400000L - 1000));
        assertEquals("ab1:c2", AppUtils.shiftCharacters("Yz9:A0"));
        assertEquals("00:1A:FF", com.lorlebex.sdk.core.PackageUtils.bytesToHexString(new byte[] {0, 0x1A, (byte) 0xFF}));
    }

    @Test
    public void riskQueriesFollowSensitivityAndTrustAndRecordsResolve() {
        List<AppInfo> apps = new ArrayList<>();
        for (int score : new int[] {8, 7, 6, 9}) {
            AppInfo app = new AppInfo("App" + score, "com.example.app" + score);
            app.setMd5("MD5" + score);
            app.setRiskLevel(score);
            app.setTrusted(score == 9);
            apps.add(app);
        }
        AntivirusApp.getDbManager().saveAppInfoList(apps);
        assertEquals(1, AntivirusApp.getDbManager().getAppInfosAtLeastRisk(8).size());
        assertEquals(1, AntivirusApp.getDbManager().getAppInfosWithRiskScore(6).size());
        // sensitivity 0 keeps only viruses
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit()
                .putInt("pref_key_settings_scan_sensitivity_level", 0).commit();
        assertEquals(0, AntivirusApp.getDbManager().getAppInfosWithRiskScore(7).size());
        assertEquals(1, AntivirusApp.getDbManager().getAppInfosAtLeastRisk(8).size());

        AntivirusApp.getDbManager().insertRisk(new RiskRecord(RiskType.Virus, "1"));
        assertEquals(RiskRecord.RiskState.ALIVE, AntivirusApp.getDbManager().getRiskByType(RiskType.Virus).getState());
        AntivirusApp.getDbManager().resolveRisk(RiskType.Virus);
        assertEquals(RiskRecord.RiskState.RESOLVED, AntivirusApp.getDbManager().getRiskByType(RiskType.Virus).getState());
    }

    @Test
    public void databaseOfVersion8IsUpgradedForTheIgnoreList() {
        File file = new File(folder.getRoot(), "lorlebex.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE antivirus (_id INTEGER PRIMARY KEY AUTOINCREMENT, md5 CHAR(50) UNIQUE,"
                + " package_name CHAR(100), display_name CHAR(100), apk_path CHAR(100), apk_size INT,"
                + " apk_version CHAR(30), app_is_system INT, app_is_local_scanned INT, risk_score INT,"
                + " virus_name CHAR(200), permissions TEXT, summary TEXT, app_is_trusted INT, cert_list TEXT,"
                + " app_is_legit INT, last_update INT)");
        old.execSQL("INSERT INTO antivirus (md5, package_name, display_name, risk_score, app_is_trusted)"
                + " VALUES ('MD5', 'com.example.virus', 'Flashlight', 8, 1)");
        old.setVersion(8);
        old.close();
        AppInfoDataSource store = new AppInfoDataSource(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getDatabasePath(String name) {
                return file;
            }
        });
        assertEquals("Flashlight", store.getTrustedAppInfos().get(0).getAppName());
    }

    public static class DoneEvents {
        final List<AppInfoKey> keys = Collections.synchronizedList(new ArrayList<>());

        @Subscribe
        public void onEvent(AppInfoKey key) {
            keys.add(key);
        }
    }

    @Test
    public void completedAppListTaskIsNotRunAgainButReportsDone() throws Exception {
        Host.install(Host.buildApk(folder.getRoot(), "com.example.notes", "Notes"));
        new GenAppInfoTask(new AppInfoKey("GenAppInfoEvent")).run();
        AntivirusApp.getDbManager().deleteAppInfo("com.example.notes");
        DoneEvents events = new DoneEvents();
        EventBus.getDefault().register(events);
        AppInfoKey again = new AppInfoKey("GenAppInfoEvent");
        TaskExecutor.getInstance().runOnce(new GenAppInfoTask(again));
        assertEquals(Collections.singletonList(again), events.keys);
        assertTrue(again.isDone());
        Thread.sleep(500);
        assertEquals(null, AntivirusApp.getDbManager().getAppInfo("com.example.notes"));
    }

    @Test
    public void scanErrorsReachTheListenerAsStatuses() throws Exception {
        File apk = Host.buildApk(folder.getRoot(), "com.example.notes", "Notes");
        com.lorlebex.sdk.data.AppInfo app = new com.lorlebex.sdk.data.AppInfo("com.example.notes");
        app.setMd5(PackageUtils.computeMd5(apk));
        app.setApkPath(apk.getPath());
        List<StatusResult> statuses = new ArrayList<>();
        ResultListener listener = new ResultListener() {
            public void onAppResult(ScanResult2 result) {
            }

            public void onStatusResult(StatusResult status) {
                statuses.add(status);
            }

            public void onResultsList(List<ScanResult2> results) {
            }
        };
        for (int code : new int[] {401, 403, 408}) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                exchange.sendResponseHeaders(code, -1);
                exchange.close();
            });
            server.start();
            ApkUploader.endpoints.put(Region.INTL, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            uploader(Region.INTL).scan(Collections.singletonList(app), listener);
            server.stop(0);
        }
        uploader(Region.INTL).scan(Collections.singletonList(app), listener);
        uploader(Region.INTL).scan(null, listener);
        uploader(null).scan(Collections.singletonList(app), listener);
        assertEquals(List.of(StatusResult.UNAUTHORIZED, StatusResult.REQUEST_FORBIDDEN, StatusResult.REQUEST_TIME_OUT,
                StatusResult.NETWORK_ERROR, StatusResult.INVALID_INPUT, StatusResult.HOST_NOT_DEFINED), statuses);
    }

    private static ApkUploader uploader(Region region) {
        return new ApkUploader.ApkUploaderBuilder().withContext(RuntimeEnvironment.getApplication())
                .withRegion(region).build();
    }
}
