package com.lorlebex.antiviruslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlebex.antiviruslite.data.AppInfo;
import com.lorlebex.antiviruslite.receiver.PkgChangeReceiver;
import com.lorlebex.antiviruslite.screen.ui.ActivityMain;
import com.lorlebex.antiviruslite.screen.ui.ActivityScan;
import com.lorlebex.antiviruslite.screen.ui.AppManagerActivity;
import com.lorlebex.antiviruslite.service.ServicePkgChange;
import com.lorlebex.antiviruslite.util.PackageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.CloudScanServer;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CloudScanServer server;
    private File virus, grayware, clean;

    @Before
    public void setUp() throws Exception {
        Host.boot();
        virus = Host.buildApk(folder.getRoot(), "com.example.virus", "Flashlight");
        grayware = Host.buildApk(folder.getRoot(), "com.example.gray", "Wallpapers");
        clean = Host.buildApk(folder.getRoot(), "com.example.clean", "Notes");
        Host.install(virus);
        Host.install(grayware);
        Host.install(clean);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String threatCount(Activity scan) {
        return ((TextView) scan.findViewById(R.id.virus_num_tv)).getText().toString();
    }

    @Test
    public void scanShowsThreatCardsThatIgnoreOrUninstallSolve() throws Exception {
        server = Host.startServer(Host.dataFile(folder.getRoot(),
                "verdict " + PackageUtils.computeMd5(virus) + " 8 Trojan.Fake steals data",
                "verdict " + PackageUtils.computeMd5(grayware) + " 7 Adware.Popup shows ads"));
        ActivityController<ActivityMain> home = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityScan scan = Host.scanFromHome(home.get());

        assertEquals("2", threatCount(scan));
        LinearLayout cards = scan.findViewById(R.id.virus_card_ll);
        List<String> texts = Host.visibleTexts(cards);
        assertTrue(texts.toString(), texts.contains("Flashlight") && texts.contains("Wallpapers") && !texts.contains("Notes"));
        String request = server.getScanRequests().get(0);
        for (File apk : new File[] {virus, grayware, clean}) {
            assertTrue(request.contains(PackageUtils.computeMd5(apk)));
        }
        assertTrue(request.contains("\"com.example.clean\""));

        // the home screen now counts the threats, and its danger row opens the scan screen on its result
        home.pause().resume();
        assertEquals(String.format(home.get().getString(R.string.main_danger), 2),
                ((TextView) home.get().findViewById(R.id.scan_label)).getText().toString());
        home.get().findViewById(R.id.danger_ll).performClick();
        Intent again = shadowOf(home.get()).getNextStartedActivity();
        assertFalse(again.getBooleanExtra("extra_is_scan", true));
        ActivityScan result = Robolectric.buildActivity(ActivityScan.class, again).setup().get();
        assertEquals(View.VISIBLE, result.findViewById(R.id.danger_result_rl).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.safe_result_Rl).getVisibility());

        // Ignore trusts the virus app and plays the "ignored" animation; the card goes
        View virusCard = cards.getChildAt(0);
        virusCard.findViewById(R.id.ignore_tv).performClick();
        assertEquals(scan.getString(R.string.ignored), ((TextView) virusCard.findViewById(R.id.tv_solve_text)).getText().toString());
        Host.idleUntil(() -> threatCount(scan).equals("1"));
        assertTrue(AntivirusApp.getDbManager().getAppInfo("com.example.virus").isTrusted());

        // Uninstall asks the system to remove the grayware app; its removal solves the last card
        cards.getChildAt(1).findViewById(R.id.uninstall_tv).performClick();
        Intent uninstall = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.example.gray", uninstall.getDataString());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).deletePackage("com.example.gray");
        shadowOf(app).clearStartedServices();
        new PkgChangeReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gray")));
        Robolectric.buildService(ServicePkgChange.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        View safe = scan.findViewById(R.id.safe_result_Rl);
        Host.idleUntil(() -> safe.getVisibility() == View.VISIBLE);
        assertEquals("0", threatCount(scan));
    }

    @Test
    public void cleanScanShowsSafeAppsAdAndAppManager() throws Exception {
        server = Host.startServer(Host.dataFile(folder.getRoot(),
                "clean " + PackageUtils.computeMd5(virus), "clean " + PackageUtils.computeMd5(grayware)));
        ActivityScan scan = Host.scanFromHome(Robolectric.buildActivity(ActivityMain.class).setup().get());

        assertEquals(String.format(scan.getString(R.string.safe_app), 3),
                ((TextView) scan.findViewById(R.id.app_num)).getText().toString());
        ViewGroup ad = scan.findViewById(R.id.ad_ll);
        assertTrue(Host.visibleTexts(ad).contains("Sample ad"));
        scan.findViewById(R.id.safe_result_Rl).performClick();
        assertEquals(AppManagerActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());

        // the ask request sent the stored apps' MD5s; the apps the stand-in lacks are the interest list
        List<String> asked = server.getAskRequests().get(0);
        assertEquals(3, asked.size());
        assertTrue(asked.contains(PackageUtils.computeMd5(clean)));
        List<String> interest = new ArrayList<>();
        for (AppInfo info : PackageUtils.loadInterestList()) {
            interest.add(info.getMd5());
        }
        assertTrue(interest.toString(), interest.contains(PackageUtils.computeMd5(clean)));
        assertFalse(interest.contains(PackageUtils.computeMd5(virus)));
    }

    @Test
    public void scanCompletesWithoutTheServer() throws Exception {
        server = Host.startServer(Host.dataFile(folder.getRoot()));
        server.stop();
        ActivityScan scan = Host.scanFromHome(Robolectric.buildActivity(ActivityMain.class).setup().get());
        assertEquals(String.format(scan.getString(R.string.safe_app), 3),
                ((TextView) scan.findViewById(R.id.app_num)).getText().toString());
    }
}
