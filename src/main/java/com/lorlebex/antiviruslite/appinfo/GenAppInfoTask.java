/*
 * Rebuilds the stored records of the device's user apps and posts progress events along the way.
 * run records the task in the database and builds records for every user package in parallel. It
 * replaces the app table with them, stores an MD5 of each APK by package name, then reads each
 * app's signing certificates into the in-memory records. It then marks the shared event done, sets
 * the task COMPLETE, saves that status, and triggers an analytics event and an upload alarm. The
 * one event object is reposted at each stage under a new name.
 */
package com.lorlebex.antiviruslite.appinfo;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.lorlebex.antiviruslite.AntivirusApp;
import com.lorlebex.antiviruslite.data.AppInfo;
import com.lorlebex.antiviruslite.task.AppTask;
import com.lorlebex.antiviruslite.task.TaskStatus;
import com.lorlebex.antiviruslite.util.AnalyticsEvents;
import com.lorlebex.antiviruslite.util.AppDataStore;
import com.lorlebex.antiviruslite.util.PackageUtils;
import com.lorlebex.sdk.SdkUtils;
import com.lorlebex.sdk.data.AppCertificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenAppInfoTask extends AppTask {

    public GenAppInfoTask(AppInfoKey result) {
        this.result = result;
        taskName = "GenAppInfoTask";
    }

    @Override
    public void run() {

        // Inserting the task row first lets TaskExecutor.runOnce see it by name and skip starting
        // it again while it is RUNNING.
        AntivirusApp.getDbManager().insertTask(this);
        // build app infos
        List<AppInfo> appInfos = buildAppList();
        // update md5 only
        computeMd5s(appInfos);

        fillAppInfos(appInfos);

        // finishing the task
        result.setDone(true);
        result.setName("MD5 is created");
        dispatchEvent(result);
        // The status is set before updateTask so the saved row reads COMPLETE; later runOnce calls
        // then only repost the done event.
        status = TaskStatus.COMPLETE;

        AntivirusApp.getDbManager().updateTask(this);

        AnalyticsEvents.sendApkAskEvent();

        SdkUtils.scheduleUploadAlarm(AntivirusApp.getContext());
    }

    private List<AppInfo> buildAppList() {
        Log.w("AV", "=======> Costly freshRun() ...");

        result.setName("Start");
        dispatchEvent(result);
        long startTime = System.currentTimeMillis();
        int processorCount = Runtime.getRuntime().availableProcessors();
        List<PackageInfo> packages = PackageUtils.getInstalledPackages();
        packages = PackageUtils.filterUserApps(packages);

        long packageTime = System.currentTimeMillis();
        Log.i("AV", "get local packages: " + (packageTime - startTime) + "ms");

        // Event names carry elapsed milliseconds, e.g. a package query running from 1000 to 1120
        // ms gives "PkgInfo : 120".
        result.setName("PkgInfo : " + (packageTime - startTime));
        dispatchEvent(result);
        List<AppInfo> appInfos = new ArrayList<AppInfo>();
        // The list was just created empty, so the loader always runs and fills it.
        if (appInfos == null || appInfos.size() == 0) {
            AppInfoLoader loader = new AppInfoLoader(processorCount * 2, appInfos);
            loader.loadAppInfos(packages);
        }

        long infoTime = System.currentTimeMillis();
        Log.i("AV", "construct appInfoList: " + (infoTime - packageTime) + "ms");

        result.setName("AppInfo : " + (infoTime - packageTime));
        dispatchEvent(result);

        Log.i("AV", "construct appInfoList: " + appInfos.size());
        // The table is cleared before the insert, so apps uninstalled since the last run drop out.
        AppDataStore.clearAppInfoDb();
        AppDataStore.insertAppInfos(appInfos);
        Log.i("AV", "time lapse for db: " + (System.currentTimeMillis() - infoTime) + "ms");

        result.setName("AppInfo is created");
        dispatchEvent(result);
        return appInfos;
    }

    private void computeMd5s(List<AppInfo> infos) {
        if (infos != null) {
            // Keyed by package name; a repeated name keeps only the last hash.
            Map<String, String> md5pkg = new HashMap<String, String>();
            for (AppInfo app : infos) {
                File f = new File(app.getApkPath());
                String md5 = PackageUtils.computeMd5(f);
                md5pkg.put(app.getPackageName(), md5);
            }
            AppDataStore.updateAppInfos(md5pkg);
        }
    }

    private void fillAppInfos(List<AppInfo> infos) {
        for (int i = 0; i < infos.size(); i++) {
            AppInfo app = infos.get(i);
            loadCertificates(app);
            infos.set(i, app);
            Log.w("AV", "[gen app]" + app.toString());
        }
    }

    /**
     * load certificate and pem into AppInfo.
     */
    public void loadCertificates(AppInfo appInfo) {
        String pkg = appInfo.getPackageName();
        List<AppCertificate> certs = new ArrayList<AppCertificate>();
        X509Certificate cert;
        try {
            CertificateFactory cf = CertificateFactory
                    .getInstance("X509");

            PackageInfo pi = AntivirusApp.getContext().getPackageManager()
                    .getPackageInfo(pkg, PackageManager.GET_SIGNATURES);

            Signature[] signs = pi.signatures;

            // Each signature's bytes are parsed as one X.509 certificate, so a package with
            // several signers yields several entries.
            for (Signature s : signs) {
                byte[] pem = s.toByteArray();
                cert = (X509Certificate) cf
                        .generateCertificate(new ByteArrayInputStream(pem));

                AppCertificate certInfo = new AppCertificate();
                certInfo.setPemIssuer(cert.getIssuerDN().toString());
                // Validity times are stored in whole seconds, e.g. 1500 ms becomes 1.
                certInfo.setPemStartDate(cert.getNotBefore().getTime() / 1000L);
                certInfo.setPemExpiredDate(cert.getNotAfter().getTime() / 1000L);
                // The serial number is kept as lowercase hex, e.g. 255 becomes "ff".
                certInfo.setPemSerialNumber(cert.getSerialNumber().toString(16));
                certs.add(certInfo);

            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TL", "[ackage name not found");
        } catch (CertificateException e) {
            Log.e("TL", "certificate error");
        } catch (Exception e) {
            e.printStackTrace();

        }
        // Set even after an exception, so the app gets the certificates parsed before the failure,
        // or an empty list.
        appInfo.setCertificates(certs);
    }

}
