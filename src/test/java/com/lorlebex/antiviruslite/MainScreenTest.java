package com.lorlebex.antiviruslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.lorlebex.antiviruslite.data.AppInfo;
import com.lorlebex.antiviruslite.screen.ui.ActivityMain;
import com.lorlebex.antiviruslite.screen.ui.SettingActivity;
import com.lorlebex.antiviruslite.util.AppDataStore;
import com.lorlebex.antiviruslite.util.PackageUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import server.CloudScanServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CloudScanServer server;

    @Before
    public void setUp() throws Exception {
        Host.boot();
    }

    private static String text(ActivityMain main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartStoresTheAppsAndShowsNeverScanned() throws Exception {
        File apk = Host.buildApk(folder.getRoot(), "com.example.notes", "Notes");
        Host.install(apk);
        server = Host.startServer(Host.dataFile(folder.getRoot()));
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();

        assertEquals(main.getString(R.string.never_scan), text(main, R.id.scan_label));
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getLogo());
        Host.idleUntil(() -> AntivirusApp.getDbManager().getAppInfo("com.example.notes") != null
                && AntivirusApp.getDbManager().getAppInfo("com.example.notes").getMd5() != null);
        AppInfo stored = AntivirusApp.getDbManager().getAppInfo("com.example.notes");
        assertEquals("Notes", stored.getAppName());
        assertEquals("1.0", stored.getVersionName());
        assertEquals(apk.getPath(), stored.getApkPath());
        assertEquals(apk.length(), stored.getApkSize());
        assertEquals(PackageUtils.computeMd5(apk), stored.getMd5());

        // the menu opens the settings; the ad icon shows the bubble until the stand-in interstitial has shown
        Menu menu = toolbar.getMenu();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        View bubble = main.findViewById(R.id.Bubble_icon);
        menu.findItem(0).getActionView().performClick();
        assertEquals(View.VISIBLE, bubble.getVisibility());
        Host.idleUntil(() -> bubble.getVisibility() == View.GONE);
        server.stop();
    }

    @Test
    public void scannedStatesShowSafeOrTheThreatCount() throws Exception {
        AppInfo app = new AppInfo("Flashlight", "com.example.virus");
        AntivirusApp.getDbManager().saveAppInfoList(Collections.singletonList(app));
        AppDataStore.putLongPref("pref_key_scan_time", System.currentTimeMillis() - 5 * 60 * 1000);
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        assertEquals(main.getString(R.string.safe), text(main, R.id.label_tv));
        assertEquals(String.format(main.getString(R.string.scan_info), String.format(main.getString(R.string.minutes_ago), 5)),
                text(main, R.id.scan_info));
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(main.getResources().getColor(R.color.dark_sky_blue), ((ColorDrawable) toolbar.getBackground()).getColor());

        app.setRiskLevel(8);
        AntivirusApp.getDbManager().updateAppInfo(app);
        controller.pause().resume();
        assertEquals(main.getString(R.string.in_danger), text(main, R.id.label_tv));
        assertEquals(String.format(main.getString(R.string.main_danger), 1), text(main, R.id.scan_label));
        assertEquals(main.getResources().getColor(R.color.mango), ((ColorDrawable) toolbar.getBackground()).getColor());

        // once the threat is gone the running pulse stops, and so does the restart its end schedules
        View icon = main.findViewById(R.id.main_iv);
        icon.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        app.setRiskLevel(0);
        AntivirusApp.getDbManager().updateAppInfo(app);
        controller.pause().resume();
        shadowOf(icon).clearAnimations();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of(), shadowOf(icon).getAnimations());
    }
}
