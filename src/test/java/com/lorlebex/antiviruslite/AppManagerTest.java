package com.lorlebex.antiviruslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlebex.antiviruslite.appinfo.AppInfoKey;
import com.lorlebex.antiviruslite.appinfo.GenAppInfoTask;
import com.lorlebex.antiviruslite.cloud.CloudScanState;
import com.lorlebex.antiviruslite.cloud.CloudScanTask;
import com.lorlebex.antiviruslite.data.AppInfo;
import com.lorlebex.antiviruslite.screen.ui.ActivityIgnore;
import com.lorlebex.antiviruslite.screen.ui.AppManagerActivity;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.CloudScanServer;

/** The app manager and the ignore list, after the app list was built and scanned by the app's own tasks. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CloudScanServer server;
    private File virus;

    @Before
    public void setUp() throws Exception {
        Host.boot();
        virus = Host.buildApk(folder.getRoot(), "com.example.virus", "Flashlight");
        File clean = Host.buildApk(folder.getRoot(), "com.example.clean", "Notes");
        Host.install(virus);
        Host.install(clean);
        Host.install(Host.buildApk(folder.getRoot(), "com.example.weather", "Weather"));
        server = Host.startServer(Host.dataFile(folder.getRoot(),
                "verdict " + PackageUtils.computeMd5(virus) + " 8 Trojan.Fake sends SMS; reads contacts",
                "clean " + PackageUtils.computeMd5(clean)));
        new GenAppInfoTask(new AppInfoKey("GenAppInfoEvent")).run();
        CloudScanState state = new CloudScanState("CloudScanEvent");
        state.setEnabled(true);
        new CloudScanTask(state).run();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static View row(Activity activity, int index) {
        RecyclerView list = activity.findViewById(R.id.app_recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(index);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // measures the dialog's text
    public void listsTheAppsWithTheirStatusAndDetails() throws Exception {
        setIconThatIsNoBitmap("com.example.weather");
        AppManagerActivity manager = Robolectric.buildActivity(AppManagerActivity.class).setup().get();
        Map<String, String> statuses = new LinkedHashMap<>();
        for (int i = 0; i < 3; i++) {
            View row = row(manager, i);
            statuses.put(((TextView) row.findViewById(R.id.app_title)).getText().toString(),
                    ((TextView) row.findViewById(R.id.app_status)).getText().toString());
        }
        // the app the stand-in does not list shows no verdict, not the word null
        assertEquals(Map.of("Flashlight", "Trojan.Fake", "Notes", " safe", "Weather", ""), statuses);
        int virusIndex = List.copyOf(statuses.keySet()).indexOf("Flashlight");
        Host.idleUntil(() -> ((ImageView) row(manager, virusIndex).findViewById(R.id.app_icon)).getDrawable() != null);
        // the icon that fails to load does not rebind the list again and again
        int[] changes = {0};
        ((RecyclerView) manager.findViewById(R.id.app_recyclerview)).getAdapter().registerAdapterDataObserver(
                new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        changes[0]++;
                    }

                    @Override
                    public void onItemRangeChanged(int positionStart, int itemCount) {
                        changes[0]++;
                    }
                });
        settle(() -> row(manager, 0));
        assertTrue("changes: " + changes[0], changes[0] <= 1);

        View virusRow = row(manager, virusIndex);
        virusRow.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        int screen = manager.getResources().getDisplayMetrics().widthPixels;
        assertTrue(dialog.getWindow().getDecorView().getWidth() >= screen * 0.8);
        TextView description = dialog.findViewById(R.id.tv_desc);
        assertTrue(description.getLineCount() <= 4);
        assertEquals(manager.getString(R.string.version) + " 1.0",
                ((TextView) dialog.findViewById(R.id.tv_app_info_version)).getText().toString());
        assertEquals(manager.getString(R.string.size) + " " + PackageUtils.formatSize(virus.length()),
                ((TextView) dialog.findViewById(R.id.tv_app_info_size)).getText().toString());
        String behaviours = ((TextView) dialog.findViewById(R.id.tv_risk_behavior_detail)).getText().toString();
        assertTrue(behaviours, behaviours.contains("sends SMS") && behaviours.contains("reads contacts"));
        assertNotNull(((ImageView) dialog.findViewById(R.id.iv_risk_type_icon)).getDrawable());
        dialog.findViewById(R.id.tv_left).performClick();
        assertFalse(dialog.isShowing());
    }

    private static void setIconThatIsNoBitmap(String packageName) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(packageName,
                new ColorDrawable(Color.GREEN));
    }

    /** Lays the list out and runs the main looper, twenty times over two seconds. */
    private static void settle(Runnable layout) throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            layout.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Trusts the virus app as a card's Ignore does, then opens the ignore list. */
    private static ActivityIgnore ignoreList() {
        AppInfo virus = AntivirusApp.getDbManager().getAppInfo("com.example.virus");
        virus.setTrusted(true);
        AntivirusApp.getDbManager().updateAppInfo(virus);
        ActivityIgnore ignore = Robolectric.buildActivity(ActivityIgnore.class).setup().get();
        shadowOf((ListView) ignore.findViewById(R.id.lv_apps)).populateItems();
        return ignore;
    }

    @Test
    public void ignoreListUninstallsTrustedApps() throws Exception {
        setIconThatIsNoBitmap("com.example.virus");
        ActivityIgnore ignore = ignoreList();
        ListView list = ignore.findViewById(R.id.lv_apps);
        int[] changes = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        settle(() -> shadowOf(list).populateItems());
        assertEquals(0, changes[0]);
        View row = list.getChildAt(0);
        assertEquals("Flashlight", ((TextView) row.findViewById(R.id.tv_app_title)).getText().toString());
        assertEquals(ignore.getString(R.string.virus), ((TextView) row.findViewById(R.id.tv_app_status)).getText().toString());

        // Uninstall from the row's dialog targets the real package; the returned result drops the row
        shadowOf(list).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
        Intent uninstall = shadowOf(ignore).getNextStartedActivityForResult().intent;
        assertEquals("package:com.example.virus", uninstall.getDataString());
        shadowOf(ignore).receiveResult(uninstall, Activity.RESULT_OK, new Intent().setData(uninstall.getData()));
        assertEquals(0, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void removeUntrustsTheApp() {
        ListView list = ignoreList().findViewById(R.id.lv_apps);
        list.getChildAt(0).findViewById(R.id.tv_remove).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(AntivirusApp.getDbManager().getAppInfo("com.example.virus").isTrusted());
        List<AppInfo> threats = AntivirusApp.getDbManager().getAppInfosAtLeastRisk(8);
        assertEquals(1, threats.size());
    }
}
