package com.lorlebex.antiviruslite;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlebex.antiviruslite.screen.ui.ActivityMain;
import com.lorlebex.antiviruslite.screen.ui.ActivityScan;
import com.lorlebex.antiviruslite.util.ApiUrls;
import com.lorlebex.sdk.core.ApkUploader;
import com.lorlebex.sdk.data.Region;
import com.lorlebex.sdk.storage.DatabaseManager;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.CloudScanServer;

/**
 * Plays the app's host in tests and in the start command: user apps installed from APK files, the
 * stand-in cloud server on 127.0.0.1, and the main looper run until something happens.
 */
public class Host {

    /** Starts the stand-in with the given data file and points the app's server settings at it. */
    public static CloudScanServer startServer(Path dataFile) throws IOException {
        CloudScanServer server = new CloudScanServer(dataFile);
        server.start();
        pointAt("http://127.0.0.1:" + server.getPort());
        return server;
    }

    /** The app's server settings: the API, SLA and scan hosts. */
    private static void pointAt(String base) {
        ApiUrls.apiBaseUrl = base;
        ApiUrls.slaBaseUrl = base;
        ApkUploader.endpoints.put(Region.INTL, base + "/");
    }

    /** Writes a stand-in data file with the given lines after the shipped one's. */
    public static Path dataFile(File dir, String... lines) throws IOException {
        List<String> all = new ArrayList<>(Files.readAllLines(Path.of(CloudScanServer.DEFAULT_DATA_FILE)));
        all.addAll(List.of(lines));
        return Files.write(new File(dir, "verdicts.txt").toPath(), all, StandardCharsets.UTF_8);
    }

    /** Builds an APK with Debian's aapt whose manifest declares the package, label and permissions. */
    public static File buildApk(File dir, String packageName, String label, String... permissions)
            throws IOException, InterruptedException {
        StringBuilder body = new StringBuilder();
        for (String permission : permissions) {
            body.append("<uses-permission android:name=\"").append(permission).append("\"/>\n");
        }
        body.append("<application android:label=\"").append(label).append("\"/>\n");
        return buildApkWithManifest(dir, packageName, body.toString());
    }

    /** Builds an APK with Debian's aapt from the given manifest elements. */
    public static File buildApkWithManifest(File dir, String packageName, String manifestBody)
            throws IOException, InterruptedException {
        File work = new File(dir, packageName);
        work.mkdirs();
        File manifestFile = new File(work, "AndroidManifest.xml");
        Files.writeString(manifestFile.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionName=\"1.0\">\n" + manifestBody + "</manifest>\n");
        File apk = new File(dir, packageName + ".apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifestFile.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IOException("aapt failed for " + packageName);
        }
        return apk;
    }

    /**
     * Once the app-list task the first start runs has recorded itself, taps the home screen's icon
     * and runs the scan screen it opens until a result shows.
     */
    public static ActivityScan scanFromHome(ActivityMain main) {
        idleUntil(() -> AntivirusApp.getDbManager().getTaskByName("GenAppInfoTask") != null);
        main.findViewById(R.id.main_iv).performClick();
        ActivityScan scan = Robolectric.buildActivity(ActivityScan.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        View safe = scan.findViewById(R.id.safe_result_Rl);
        View danger = scan.findViewById(R.id.danger_result_rl);
        idleUntil(() -> safe.getVisibility() == View.VISIBLE || danger.getVisibility() == View.VISIBLE);
        return scan;
    }

    /** Installs an APK file as a user app with a bitmap icon, as the package manager reports one. */
    public static PackageInfo install(File apk) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_PERMISSIONS);
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(pm).installPackage(info);
        shadowOf(pm).setApplicationIcon(info.packageName, new BitmapDrawable(
                RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
        return info;
    }

    /** Runs the main looper, with its clock, until the condition holds; fails after 30 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible TextViews under the view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Gives the device its Android ID, points the app's servers at a closed local port until a
     * stand-in starts, and clears the process-wide singletons a previous app instance in this JVM
     * left behind.
     */
    public static void boot() throws ReflectiveOperationException {
        pointAt("http://127.0.0.1:1");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
        clear(DatabaseManager.class, "instance");
        clear(EventBus.class, "defaultInstance");
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
