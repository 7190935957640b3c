package com.lorlebex.antiviruslite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lorlebex.antiviruslite.receiver.RealTimeScanReceiver;
import com.lorlebex.antiviruslite.service.NotifyService;
import com.lorlebex.antiviruslite.util.PackageUtils;
import com.lorlebex.sdk.data.ScanResult2;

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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private File apk;
    private ServiceController<NotifyService> service;

    @Before
    public void setUp() throws Exception {
        Host.boot();
        app = RuntimeEnvironment.getApplication();
        apk = Host.buildApk(folder.getRoot(), "com.example.rt", "Torch");
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    /** Broadcasts a real-time verdict; runs the started NotifyService and returns its dialog's texts. */
    private List<String> realTimeScan(String appId, int riskLevel, String virusName) {
        ScanResult2 result = new ScanResult2("com.example.rt", PackageUtils.computeMd5(apk));
        result.setApkPath(apk.getPath());
        result.setRiskLevel(riskLevel);
        result.setVirusName(virusName);
        Intent intent = new Intent("com.lorlebex.cloudscan.REAL_TIME_SCAN");
        intent.putExtra("AppId", appId);
        intent.putExtra("RealScanResult", result);
        int shown = ShadowDialog.getShownDialogs().size();
        new RealTimeScanReceiver().onReceive(app, intent);
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) return null;
        if (service == null) service = Robolectric.buildService(NotifyService.class, started).create();
        service.withIntent(started).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowDialog.getShownDialogs().size() == shown) return List.of();
        return Host.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void realTimeVerdictsShowTheirDialogsAtMostOnceIn2s() throws Exception {
        assertNull(realTimeScan("com.other.app", 8, "Trojan.Fake"));
        String self = app.getPackageName();
        assertEquals(List.of(), realTimeScan(self, 0, "benign"));
        assertEquals(List.of(), realTimeScan(self, 8, "Trojan.Fake"));

        Thread.sleep(2000); // NotifyService reads the wall clock, not the looper's
        assertEquals(List.of("Risky app detected", "Torch is Trojan.Fake", "Cancel", "Uninstall"),
                realTimeScan(self, 8, "Trojan.Fake"));
        Thread.sleep(2000);
        assertEquals(List.of("Adware detected", "Torch is Adware.Popup", "Ignore", "Uninstall"),
                realTimeScan(self, 7, "Adware.Popup"));
        Thread.sleep(2000);
        assertEquals(List.of("Unwanted app detected", "Torch is Grayware.Na", "Ignore", "Uninstall"),
                realTimeScan(self, 6, "Grayware.Na"));
    }
}
