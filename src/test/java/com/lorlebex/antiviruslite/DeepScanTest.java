package com.lorlebex.antiviruslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.lorlebex.antiviruslite.cloud.CloudScanState;
import com.lorlebex.antiviruslite.cloud.CloudScanTask;
import com.lorlebex.antiviruslite.data.AppInfo;
import com.lorlebex.antiviruslite.screen.ui.ActivityMain;
import com.lorlebex.antiviruslite.screen.ui.ActivityScan;
import com.lorlebex.antiviruslite.util.PackageUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import server.CloudScanServer;

@RunWith(RobolectricTestRunner.class)
public class DeepScanTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CloudScanServer server;

    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void flaggedAppIsDeepScannedAndItsFeaturesAreKept() throws Exception {
        File apk = buildApkWithProvider("com.example.sms", "android.permission.SEND_SMS", "com.example.sms.Inbox");
        server = Host.startServer(Host.dataFile(folder.getRoot(), "deep " + PackageUtils.computeMd5(apk)));
        Host.install(apk);

        ActivityScan scan = scanFromMain();

        assertEquals(View.VISIBLE, scan.findViewById(R.id.danger_result_rl).getVisibility());
        assertEquals(List.of("Messages", "Grayware.SmsSender"),
                Host.visibleTexts(scan.findViewById(R.id.virus_card_ll)).subList(0, 2));
        JSONObject request = new JSONObject(server.getDeepScanRequests().get(0));
        assertEquals("[\"android.permission.SEND_SMS\"]", request.getJSONArray("app_permissions").toString());
        assertEquals("[\"com.example.sms.Inbox\"]", request.getJSONArray("providers").toString());
        assertFalse(request.getString("hmc").isEmpty());
        List<AppInfo> grayware = AntivirusApp.getDbManager().getAppInfosWithRiskScore(7);
        assertEquals("com.example.sms", grayware.get(0).j());
        assertEquals("Grayware.SmsSender", grayware.get(0).r());

        // The second scan reads the stored features: the file no longer holds them.
        Files.writeString(apk.toPath(), "overwritten");
        CloudScanState state = new CloudScanState("cloud");
        state.setEnabled(true);
        new CloudScanTask(state).run();

        assertEquals(2, server.getDeepScanRequests().size());
        assertEquals(server.getDeepScanRequests().get(0), server.getDeepScanRequests().get(1));
    }

    @Test
    public void fileThatIsNoApkIsDeepScannedWithoutFeatures() throws Exception {
        File apk = Host.buildApk(folder.getRoot(), "com.example.broken", "Broken");
        Host.install(apk);
        Files.writeString(apk.toPath(), "not an apk");
        server = Host.startServer(Host.dataFile(folder.getRoot(), "deep " + PackageUtils.computeMd5(apk)));

        ActivityScan scan = scanFromMain();

        assertEquals(View.VISIBLE, scan.findViewById(R.id.safe_result_Rl).getVisibility());
        assertEquals(1, server.getDeepScanRequests().size());
        JSONObject request = new JSONObject(server.getDeepScanRequests().get(0));
        assertEquals(0, request.getJSONArray("app_permissions").length());
    }

    /** Starts the scan from the main screen's icon and waits for its result. */
    private static ActivityScan scanFromMain() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.main_iv).performClick();
        ActivityScan scan = Robolectric.buildActivity(ActivityScan.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        View safe = scan.findViewById(R.id.safe_result_Rl);
        View danger = scan.findViewById(R.id.danger_result_rl);
        Host.idleUntil(() -> safe.getVisibility() == View.VISIBLE || danger.getVisibility() == View.VISIBLE);
        return scan;
    }

    /** Builds an APK, as Host.buildApk does, whose manifest also declares a content provider. */
    private File buildApkWithProvider(String packageName, String permission, String provider)
            throws IOException, InterruptedException {
        File manifest = new File(folder.newFolder(), "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionName=\"1.0\">\n"
                + "<uses-permission android:name=\"" + permission + "\"/>\n"
                + "<application android:label=\"Messages\">\n"
                + "<provider android:name=\"" + provider + "\" android:authorities=\"" + provider + "\"/>\n"
                + "</application>\n</manifest>\n");
        File apk = new File(folder.getRoot(), packageName + ".apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .inheritIO().start();
        assertEquals(0, aapt.waitFor());
        return apk;
    }
}
