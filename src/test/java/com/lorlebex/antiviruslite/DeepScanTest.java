package com.lorlebex.antiviruslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
        File apk = Host.buildApkWithManifest(folder.getRoot(), "com.example.sms",
                "<uses-permission android:name=\"android.permission.SEND_SMS\"/>\n"
                + "<application android:label=\"Messages\">\n"
                + "<provider android:name=\"com.example.sms.Inbox\" android:authorities=\"com.example.sms.Inbox\"/>\n"
                + "</application>\n");
        server = Host.startServer(Host.dataFile(folder.getRoot(), "deep " + PackageUtils.computeMd5(apk)));
        Host.install(apk);

        ActivityScan scan = Host.scanFromHome(Robolectric.buildActivity(ActivityMain.class).setup().get());

        assertEquals(View.VISIBLE, scan.findViewById(R.id.danger_result_rl).getVisibility());
        assertEquals(List.of("Messages", "Grayware.SmsSender"),
                Host.visibleTexts(scan.findViewById(R.id.virus_card_ll)).subList(0, 2));
        JSONObject request = new JSONObject(server.getDeepScanRequests().get(0));
        assertEquals("[\"android.permission.SEND_SMS\"]", request.getJSONArray("app_permissions").toString());
        assertEquals("[\"com.example.sms.Inbox\"]", request.getJSONArray("providers").toString());
        assertFalse(request.getString("hmc").isEmpty());
        List<AppInfo> grayware = AntivirusApp.getDbManager().getAppInfosWithRiskScore(7);
        assertEquals("com.example.sms", grayware.get(0).getPackageName());
        assertEquals("Grayware.SmsSender", grayware.get(0).getVirusName());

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

        ActivityScan scan = Host.scanFromHome(Robolectric.buildActivity(ActivityMain.class).setup().get());

        assertEquals(View.VISIBLE, scan.findViewById(R.id.safe_result_Rl).getVisibility());
        assertEquals(1, server.getDeepScanRequests().size());
        JSONObject request = new JSONObject(server.getDeepScanRequests().get(0));
        assertEquals(0, request.getJSONArray("app_permissions").length());
    }
}
