package com.lorlebex.antiviruslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlebex.antiviruslite.screen.ui.ActivityMain;
import com.lorlebex.antiviruslite.screen.ui.ActivityScan;
import com.lorlebex.antiviruslite.util.PackageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import server.CloudScanServer;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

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
    public void scanFindsTheFlaggedApps() throws Exception {
        File virus = Host.buildApk(folder.getRoot(), "com.example.virus", "Flashlight");
        File grayware = Host.buildApk(folder.getRoot(), "com.example.gray", "Wallpapers");
        File clean = Host.buildApk(folder.getRoot(), "com.example.clean", "Notes");
        server = Host.startServer(Host.dataFile(folder.getRoot(),
                "verdict " + PackageUtils.computeMd5(virus) + " 8 Trojan.Fake steals data",
                "verdict " + PackageUtils.computeMd5(grayware) + " 7 Adware.Popup shows ads"));
        Host.install(virus);
        Host.install(grayware);
        Host.install(clean);

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.main_iv).performClick();
        Intent scanIntent = shadowOf(main).getNextStartedActivity();
        ActivityScan scan = Robolectric.buildActivity(ActivityScan.class, scanIntent).setup().get();
        View danger = scan.findViewById(R.id.danger_result_rl);
        Host.idleUntil(() -> danger.getVisibility() == View.VISIBLE);

        assertEquals("2", ((TextView) scan.findViewById(R.id.virus_num_tv)).getText().toString());
        LinearLayout cards = scan.findViewById(R.id.virus_card_ll);
        assertEquals(2, cards.getChildCount());
        System.out.println(Host.visibleTexts(cards));
        System.out.println(server.getScanRequests());
        System.out.println(server.getAskRequests());
    }
}
