package com.lorlebex.antiviruslite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lorlebex.antiviruslite.screen.ui.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;

import server.CloudScanServer;

/**
 * The start command (see README): launches the app as its host does, with the user apps of the
 * APK folder given as -Dapks (default stubs/sample-apks) and the stand-in cloud server, prints the
 * home screen's visible texts and saves a screenshot to -Dscreenshot (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.boot();
        CloudScanServer server = Host.startServer(Path.of(CloudScanServer.DEFAULT_DATA_FILE));
        File[] apks = new File(System.getProperty("apks", "stubs/sample-apks")).listFiles((dir, name) -> name.endsWith(".apk"));
        for (File apk : apks) {
            System.out.println("installed " + Host.install(apk).packageName);
        }
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Host.idleUntil(() -> true);
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen ==");
        for (String text : Host.visibleTexts(root)) {
            System.out.println(text);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screenshot", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + png.getAbsolutePath());
        server.stop();
    }
}
