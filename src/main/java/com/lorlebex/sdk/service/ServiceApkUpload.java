/*
 * Background service that uploads pending scan results. onCreate builds one ApkUploader from the
 * region and the connection and socket timeouts in Prefs, which default to 3000 and 5000 ms. Each
 * intent then runs only while Wi-Fi is connected: it loads the pending uploads from the database
 * and passes a non-empty list to uploadMissing.
 */
package com.lorlebex.sdk.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.lorlebex.sdk.SdkUtils;
import com.lorlebex.sdk.core.ApkUploader;
import com.lorlebex.sdk.data.Prefs;
import com.lorlebex.sdk.data.ScanResult2;
import com.lorlebex.sdk.storage.DatabaseManager;

import java.util.List;

public class ServiceApkUpload extends IntentService {

    ApkUploader uploader;

    public ServiceApkUpload() {
        super("ServiceApkUpload");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        uploader  = new ApkUploader.ApkUploaderBuilder()
                .withContext(this)
                .withRegion(Prefs.getRegion(this))
                .withConnectTimeout(Prefs.getInt(this, "client_connection_timeout", 3000))
                .withSocketTimeout(Prefs.getInt(this, "client_socket_timeout", 5000))
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (!SdkUtils.isWifiConnected(this)) {
                Log.w("TL", "Upload cancel due to WIFI is disconnected or not charging.");
                return;
            }
            List< ScanResult2> list = DatabaseManager.getInstance(this).getDataSource().getPendingUploads();
            if (list != null && list.size() > 0)
                uploader.uploadMissing(list);
        }catch(Exception ex) {
            // Any failure from the database or the upload is only printed, so the intent ends and
            // nothing retries it here.
            ex.printStackTrace();
        }
    }
}
