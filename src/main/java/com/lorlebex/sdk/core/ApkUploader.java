/*
 * Runs a malware scan of APKs against a regional scan server and reports the outcome to a
 * ResultListener. The builder collects a context, region and timeouts, starts a background
 * initializer, and builds the uploader; the constructor stores those settings and starts a
 * location service. scan() makes sure each app has a stored record (hashing the file and reading
 * certificates through populatePkgInfo when needed), posts the app list with device and stat info
 * to a server-chosen API version, stores the results, and runs a synchronous deep scan for any
 * result that asks for one. uploadMissing() later asks the server about each result's md5 and
 * uploads the APK for those it flags. Failures become StatusResult codes through reportError, set
 * both on the returned holder and on the listener.
 */
package com.lorlebex.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import com.lorlebex.sdk.SdkUtils;
import com.lorlebex.sdk.data.AppCertificate;
import com.lorlebex.sdk.data.AppInfo;
import com.lorlebex.sdk.data.BaseResult;
import com.lorlebex.sdk.data.Prefs;
import com.lorlebex.sdk.data.Region;
import com.lorlebex.sdk.data.ScanResult2;
import com.lorlebex.sdk.data.StatField;
import com.lorlebex.sdk.data.StatusResult;
import com.lorlebex.sdk.ngsescan.DeepScanExtractor;
import com.lorlebex.sdk.ngsescan.NativeAPI;
import com.lorlebex.sdk.ngsescan.NgsInitializer;
import com.lorlebex.sdk.service.ServiceLocation;
import com.lorlebex.sdk.storage.DatabaseManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the app list to the scan server, uploads missing apks, retrieves
 * scan results and notifies the caller about them.
 */
public class ApkUploader {
    /**
     * Base URL per region, used by the constructor to set hostUrl. A region with no entry, or a
     * null region, leaves hostUrl null, and every later scan then fails in checkHost with
     * HOST_NOT_DEFINED. Each URL ends with a slash because paths such as "sdk/info/" are appended
     * directly.
     */
    public static final Map<Region, String> endpoints = new HashMap<Region, String>();
    static {
        endpoints.put(Region.INTL, "https://intl.scan-api.example/");
        endpoints.put(Region.CHN, "https://cn.scan-api.example/");
    }

    public int scanCount = 0;
    private Context context;
    /**
     * Holds the list from the most recent scan or deepScan call. deepScan replaces it with its own
     * single-app list, so after a deep scan it no longer holds the caller's full list.
     */
    private List<AppInfo> pkgInfos;
    private String hostUrl;
    private Region region;
    /**
     * Timeouts in milliseconds, passed to every ApiClient this class creates; the builder supplies
     * 5000 and 7000 unless they are overridden.
     */
    int connectTimeout;
    int socketTimeout;

    /**
     * Reached only through ApkUploaderBuilder.build(). The context is dereferenced by startService
     * at the end, so a builder without withContext cannot produce a working uploader.
     */
    private ApkUploader(ApkUploaderBuilder builder) {
        context = builder.context;
        region = builder.region;
        hostUrl = endpoints.get(region);
        connectTimeout = builder.connectTimeout;
        socketTimeout = builder.socketTimeout;

        // store region and timeout settings
        Prefs.setRegion(builder.context, builder.region);
        Prefs.putInt(builder.context, "client_connection_timeout", builder.connectTimeout);
        Prefs.putInt(builder.context, "client_socket_timeout", builder.socketTimeout);

        // start the location service
        Intent intent = new Intent(context, ServiceLocation.class);
        context.startService(intent);
    }


    /**
     * Public entry point for installed apps. It always passes fromArchive as false, and the
     * returned holder's success flag and status match what the listener was told.
     */
    public ScanResultHolder scan(List<AppInfo> pkgList, ResultListener listener) {
        return scanInternal(pkgList, false, listener);
    }

    /**
     * This method is used to start the scanning
     */
    private ScanResultHolder scanInternal(List<AppInfo> pkgList, final boolean fromArchive, ResultListener listener) {
        // checkHost resets the holder to success and fails it only when hostUrl is null; in that
        // case the listener has already been told HOST_NOT_DEFINED, and the list is never read.
        ScanResultHolder resultHolder = new ScanResultHolder();
        resultHolder = checkHost(resultHolder, listener);
        if (resultHolder.isSuccess()) {
            // Only a null list is rejected; an empty list goes on to the server as an empty
            // packages array.
            if (pkgList == null) {
                listener.onStatusResult(StatusResult.INVALID_INPUT);
                resultHolder.setSuccess(false);
                resultHolder.setStatus(StatusResult.INVALID_INPUT);
            } else {
                pkgInfos = pkgList;
                JSONArray apps = new JSONArray();
                for (AppInfo pkgInfo : pkgList) {
                    // the SDK's store needs a row per app for results, uploads and deep scans
                    if (DatabaseManager.getInstance(context).getDataSource().getAppInfo(pkgInfo.getMd5()) == null)
                        populatePkgInfo(pkgInfo.getPackageName(), pkgInfo.getApkPath());
                    // The JSON comes from the caller's AppInfo, not from the record
                    // populatePkgInfo just saved, because that method's return value is ignored
                    // here.
                    apps.put(pkgInfo.toJson(context));
                }
                // Request body: pkg_name is the host app's own package, sdk_version is a fixed
                // string, and packages holds the per-app array; extra_info and info are added
                // below.
                JSONObject contents = new JSONObject();
                try {
                    String debugInfo;
                    contents.put("pkg_name", context.getPackageName());
                    debugInfo = "pkg_name: " + contents.getString("pkg_name");
                    contents.put("sdk_version", "4.0.6.20171205");
                    debugInfo = "sdk_version: " + contents.getString("sdk_version");
                    contents.put("packages", apps);
                    debugInfo = "packages: " + contents.getString("packages");

                    ApiClient client = new ApiClient(context, connectTimeout, socketTimeout);
                    // get api version from server
                    String getSdkInfoUrl = hostUrl + "sdk/info/" + "4.0.6.20171205";
                    // The server picks the API version, and it becomes a path segment: for example
                    // a returned "4" gives hostUrl + "v4/virus/scan". The same string is handed to
                    // deepScan so both requests use the same API level.
                    String version = client.fetchSdkInfo(getSdkInfoUrl);
                    String scanUrl = hostUrl + "v" + version + "/virus/scan";
                    debugInfo = "apiVersion: " + version;

                    // build extra stat info
                    List<StatField> statFields = DatabaseManager.getInstance(context).getDataSource().getExtraInfos();
                    // extra_info is sent only when the store has stat fields. Fields whose
                    // filled-in value is blank are skipped, so extra_info can still be an empty
                    // object.
                    if(statFields.size() > 0){
                        // fill in stat field values
                        DeviceInfo.fillStatFields(context, statFields);

                        JSONObject extraInfo = new JSONObject();
                        for (StatField field : statFields) {
                            if (!SdkUtils.isBlank(field.getValue())) {
                                extraInfo.put(field.getName(), field.getValue());
                                debugInfo = field.getName() + ": " + field.getValue();
                            }
                        }
                        contents.put("extra_info", extraInfo);
                        debugInfo = "extra_info: " + contents.getString("extra_info");
                    }

                    contents.put("info", buildDeviceInfo());
                    debugInfo = "info: " + contents.getString("info");
                    // A null or empty result list is not an exception; the else branch below
                    // reports it as SERVER_NOT_AVAILABLE.
                    List<ScanResult2> results = client.scanPackages(scanUrl, contents.toString(), pkgList);

                    if (results != null && results.size() > 0) {
                        // Results are saved and the upload alarm is scheduled before any deep scan
                        // runs. The first-stage results therefore stay stored even if a later step
                        // throws.
                        DatabaseManager.getInstance(context).getDataSource().updateScanResults(results);
                        SdkUtils.scheduleUploadAlarm(context);

                        for(ScanResult2 result : results) {
                            // A deepScan value of 1 asks for a second-stage scan of that app, run
                            // synchronously before the app's onAppResult. hmc and the deep-scan
                            // result are copied only when the deep scan succeeds. On failure,
                            // deepScan has already reported a status to the listener, but this
                            // result is still delivered and the loop goes on.
                            if(result.getDeepScan() == 1) {
                                List<AppInfo> appInfoList = new ArrayList<>();
                                AppInfo appInfo = result.getDeepScanInfo();
                                debugInfo = "Deep Scan: " + appInfo.getPackageName() + ", " + appInfo.getApkPath();
                                appInfoList.add(appInfo);
                                ScanResultHolder holder = deepScan(appInfoList, false, version, listener);
                                if(holder.isSuccess()) {
                                    result.setHmc(holder.getResults().get(0).getHmc());
                                    result.setDeepScanResult(holder.getResults().get(0).getDeepScanResult());
                                }
                            }
                            listener.onAppResult(result);
                        }
                        // Success is set only after every per-app callback; onResultsList then
                        // delivers the whole list once.
                        resultHolder.setSuccess(true);
                        resultHolder.setResults(results);
                        listener.onResultsList(results);
                        long count = DatabaseManager.getInstance(context).getDataSource().countAppInfo();
                        debugInfo = "AppInfo number :" + count;
                    } else {
                        resultHolder.setSuccess(false);
                        resultHolder.setStatus(StatusResult.SERVER_NOT_AVAILABLE);
                        listener.onStatusResult(StatusResult.SERVER_NOT_AVAILABLE);
                    }
                } catch (Exception e) {
                    // Any exception, including a JSON error while building the body, ends the scan
                    // here. reportError maps it to a status code for the holder and the listener.
                    reportError(e, resultHolder, listener);
                }
            }
        }
        return resultHolder;
    }

    /**
     * Sends the extracted features of each app to the deepscan endpoint, one request per app. The
     * stored record is looked up by the app's md5 and used at once. If no record exists, the null
     * dereference falls through to reportError as UNKNOWN_ERROR.
     */
    private ScanResultHolder deepScan(List<AppInfo> pkgList, final boolean fromArchive, String version, ResultListener listener) {
        ScanResultHolder resultHolder = new ScanResultHolder();
        resultHolder = checkHost(resultHolder,listener);
        if(resultHolder.isSuccess()) {
            pkgInfos = pkgList;
            try {
                ApiClient client = new ApiClient(context, connectTimeout, socketTimeout);
                List<ScanResult2> results = new ArrayList<>();
                for(AppInfo p : pkgList) {
                    String debugInfo;
                    AppInfo appInfo = DatabaseManager.getInstance(context).getDataSource().getAppInfo(p.getMd5());
                    JSONObject contents = new JSONObject();
                    contents.put("package_name", appInfo.getPackageName());
                    contents.put("md5", appInfo.getMd5());
                    JSONArray intents = new JSONArray();
                    JSONArray features = new JSONArray();
                    JSONArray permissions = new JSONArray();
                    JSONArray providers = new JSONArray();
                    JSONArray networks = new JSONArray();
                    String hmc;

                    // Features are extracted only once per app. When the stored record is marked
                    // finished (1), the arrays are parsed back from the JSON strings saved
                    // earlier, instead of recomputing the native hash and reading the APK again.
                    if(appInfo.getDeepScanFinished() == 1) {
                        debugInfo = "Get Deep Scan features from DB for " + appInfo.getMd5();
                        hmc = appInfo.getHmc();
                        intents = new JSONArray(appInfo.getIntents());
                        features = new JSONArray(appInfo.getFeatures());
                        permissions = new JSONArray(appInfo.getPermissions());
                        providers = new JSONArray(appInfo.getProviders());
                        networks = new JSONArray(appInfo.getNetworks());
                    } else {
                        debugInfo = "Extract Deep Scan features for " + appInfo.getMd5();

                        String filePath = appInfo.getApkPath();
                        // The hash is computed first because the extractor takes it as an
                        // argument.
                        hmc = NativeAPI.computeHmc(context, filePath);
                        DeepScanExtractor.DeepScanFeatures deepScanFeatures = DeepScanExtractor.extract(context, filePath, hmc);
                        // A null or empty feature list leaves its array empty but still present,
                        // so the request always carries all five arrays.
                        if(deepScanFeatures.permissions != null && deepScanFeatures.permissions.size() > 0) {
                            for (String s : deepScanFeatures.permissions) {
                                permissions.put(s);
                            }
                        }
                        if(deepScanFeatures.providers != null && deepScanFeatures.providers.size() > 0) {
                            for (String s : deepScanFeatures.providers) {
                                providers.put(s);
                            }
                        }
                        if(deepScanFeatures.features != null && deepScanFeatures.features.size() > 0) {
                            for (String s : deepScanFeatures.features) {
                                features.put(s);
                            }
                        }
                        if(deepScanFeatures.intents != null && deepScanFeatures.intents.size() > 0) {
                            for (String s : deepScanFeatures.intents) {
                                intents.put(s);
                            }
                        }
                        if(deepScanFeatures.networks != null && deepScanFeatures.networks.size() > 0) {
                            for (String s : deepScanFeatures.networks) {
                                networks.put(s);
                            }
                        }
                        // Stored as JSON strings, the same form the cached branch above parses
                        // back with new JSONArray.
                        appInfo.setIntents(intents.toString());
                        appInfo.setFeatures(features.toString());
                        appInfo.setProviders(providers.toString());
                        appInfo.setPermissions(permissions.toString());
                        appInfo.setNetworks(networks.toString());
                        appInfo.setHmc(hmc);
                        // Features are saved before the server call, so they survive a failed
                        // request. The finished flag is set only after a successful response, so
                        // an app whose request fails is extracted again next time.
                        DatabaseManager.getInstance(context).getDataSource().updateDeepScanInfo(appInfo);
                    }
                    contents.put("intents", intents);
                    contents.put("features", features);
                    // The server expects the key app_permissions, while the stored field and local
                    // array are named permissions.
                    contents.put("app_permissions", permissions);
                    contents.put("providers", providers);
                    contents.put("networks", networks);
                    contents.put("hmc", hmc);

                    debugInfo = "package_name =  " + contents.getString("package_name");
                    debugInfo = "md5 = " + contents.getString("md5");
                    debugInfo = "app_permissions = " + contents.get("app_permissions");
                    debugInfo = "providers = " + contents.get("providers");
                    debugInfo = "features = " + contents.get("features");
                    debugInfo = "hmc = " + contents.get("hmc");
                    debugInfo = "intents = " + contents.get("intents");
                    debugInfo = "networks = " + contents.get("networks");

                    // Built from the version string handed in by scanInternal, not from
                    // preferences.
                    String scanUrl = hostUrl + "v" + version + "/virus/deepscan" ;
                    ScanResult2 scanResult = client.scanPackage(scanUrl, contents.toString(), appInfo);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    String end = sdf.format(new Date());

                    // A null response for one app is dropped; the call fails with
                    // SERVER_NOT_AVAILABLE only when no app gets a response.
                    if (scanResult != null)
                        results.add(scanResult);
                }
                if (results.size() > 0) {
                    // Archive scans leave the finished flag unset, so their stored features are
                    // not reused as finished on a later installed-app scan.
                    if(!fromArchive)
                        DatabaseManager.getInstance(context).getDataSource().updateDeepScanFinished(results);
                    resultHolder.setSuccess(true);
                    resultHolder.setResults(results);
                } else {
                    resultHolder.setSuccess(false);
                    resultHolder.setStatus(StatusResult.SERVER_NOT_AVAILABLE);
                    listener.onStatusResult(StatusResult.SERVER_NOT_AVAILABLE);
                }
            } catch (Exception e){
                // An exception stops the loop for the remaining apps; results collected so far are
                // not placed on the holder.
                reportError(e, resultHolder, listener);
            }
        }

        return resultHolder;
    }

    /**
     * Installed-app variant: reuses a cached md5 when one exists and reads version and signatures
     * from the installed package.
     */
    public AppInfo populatePkgInfo(String packageName, String filePath) {
        return populatePkgInfo(packageName, filePath, false);
    }

    /**
     * Builds and saves a record for one APK. With a null path, only the package name is set before
     * saving. For installed apps, an md5 already stored for the same path is reused; for archives,
     * it is always computed from the file. computeDigest returns null when the file cannot be
     * opened, so the saved md5 can be null.
     */
    public AppInfo populatePkgInfo(String packageName, String filePath, boolean fromArchive) {
        String debugInfo = "=> populating pkgInfo ..." + filePath;
        AppInfo pkgInfo = new AppInfo(packageName);
        if (filePath != null) {
            String cachedMd5 = DatabaseManager.getInstance(context).getDataSource().getMd5ByApkPath(filePath);
            File file = new File(filePath);
            if (cachedMd5 == null || fromArchive) {
                cachedMd5 = computeDigest(file, "MD5");
            }
            pkgInfo.setMd5(cachedMd5);
            // File.length() returns 0 for a file that does not exist, so a bad path gives size 0
            // rather than an error.
            pkgInfo.setApkSize(file.length());
            pkgInfo.setApkPath(filePath);

            // Archives are never system apps. For installed apps, any failure in the lookup (for
            // example an app that is not installed) also falls back to false.
            try {
                if(!fromArchive) {
                    pkgInfo.setSystemApp(PackageUtils.isSystemApp(context, packageName));
                } else {
                    pkgInfo.setSystemApp(false);
                }
            } catch (Exception e) {
                // if app is not installed yet, set system app to false
                pkgInfo.setSystemApp(false);
                Log.w("TL", "App is not installed");
            }


            // Version and certificate data come from the package manager; fillCertificates catches
            // its own failures, so a bad package leaves an empty certificate list instead of
            // stopping the save.
            fillCertificates(pkgInfo, fromArchive);

            try {
                if(!fromArchive) {
                    // getInstallerPackageName throws for a package the system does not know; the
                    // exception is logged and the installer stays unset.
                    pkgInfo.setInstaller(context.getPackageManager().getInstallerPackageName(packageName));
                } else {
                    pkgInfo.setInstaller("");
                }
            } catch (Exception e) {
                Log.w("TL", "Exception while apk have not been installed on device");
            }

            try {
                if(!fromArchive) {
                    pkgInfo.setInstaller(context.getPackageManager().getInstallerPackageName(packageName));
                } else {
                    pkgInfo.setInstaller("");
                }
            } catch (Exception e) {
                Log.w("TL", "Exception while apk have not been installed on device");
            }
        }
        // The record is saved whether or not a path was given.
        DatabaseManager.getInstance(context).getDataSource().saveAppInfo(pkgInfo);
        return pkgInfo;
    }

    /**
     * This method is used to fill version and certificate information of the APK
     */
    private void fillCertificates(AppInfo pkgInfo, boolean fromArchiveFile) {
        String packageName = pkgInfo.getPackageName();
        PackageInfo pInfo = null;
        List<AppCertificate> list = new ArrayList<>();
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            android.content.pm.PackageManager pm = context.getPackageManager();
            if (!fromArchiveFile) {
                pInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            } else {
                // Archive info comes from parsing the file itself; getPackageArchiveInfo returns
                // null for a file it cannot parse, and the resulting exception is caught below,
                // leaving the version fields unset.
                pInfo = pm.getPackageArchiveInfo(pkgInfo.getApkPath(), PackageManager.GET_SIGNATURES);
            }
            pkgInfo.setVersionCode(pInfo.versionCode);
            pkgInfo.setVersionName(pInfo.versionName);

            for (Signature sig : pInfo.signatures) {
                byte[] signature = sig.toByteArray();
                ByteArrayInputStream cert_stream = new ByteArrayInputStream(signature);
                X509Certificate cert = (X509Certificate) certFactory.generateCertificate(cert_stream);

                AppCertificate pemCert = new AppCertificate();
                pemCert.setPemIssuer(cert.getIssuerDN().toString());
                // Milliseconds divided down to seconds, truncating: a notBefore of
                // 1,500,000,000,999 ms is stored as 1,500,000,000.
                long pemStartDate = (cert.getNotBefore().getTime()) / 1000;
                pemCert.setPemStartDate(pemStartDate);
                long pemExpiredDate = (cert.getNotAfter().getTime()) / 1000;
                pemCert.setPemExpiredDate(pemExpiredDate);
                // Lowercase hex with no padding: serial 255 becomes "ff".
                String pemSN = cert.getSerialNumber().toString(16);
                pemCert.setPemSerialNumber(pemSN);

                list.add(pemCert);

                // The SHA-1 covers the DER encoding of the whole certificate, not the raw
                // signature bytes read above.
                MessageDigest sha1 = MessageDigest.getInstance("SHA1");
                sha1.update(cert.getEncoded());
                String sha1Hex = PackageUtils.bytesToHexString(sha1.digest());
                pkgInfo.setCertSha1(sha1Hex);
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TL", "Package name not found");
        } catch (CertificateException e) {
            Log.e("TL", "certificate error");
        } catch (Exception e) {
            e.printStackTrace();
        }
        pkgInfo.setCertificates(list);

    }

    /**
     * Streams the file in 8 KB chunks and returns the digest as uppercase hex. It returns null if
     * the algorithm is unknown or the file cannot be opened, and throws RuntimeException if a read
     * fails. The stream is closed in every case after it is opened.
     */
    private static String computeDigest(File f, String digestAlgorithm) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(digestAlgorithm);
        } catch (NoSuchAlgorithmException nsae) {
            Log.e("TL", "Exception while getting Digest", nsae);
            return null;
        }

        InputStream is;
        try {
            is = new FileInputStream(f);
        } catch (FileNotFoundException nfe) {
            Log.e("TL", "Exception while getting FileInputStream", nfe);
            return null;
        }

        final int BUFFER_SIZE = 8192;
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            int n = 0;
            while ((n = is.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            byte[] hash = digest.digest();
            // The signum of 1 keeps the value non-negative, but BigInteger drops leading zero
            // bits. A digest whose first byte is 0x0A therefore prints as only 31 hex digits
            // starting with "a".
            BigInteger bi = new BigInteger(1, hash);
            String s = bi.toString(16);
            // add leading zeros
            final int MD5_LEN = 32;
            // Left-pads with spaces to 32 characters, and the spaces then become zeros. In the
            // example above, "a..." becomes "0a..." and then "0A...". Longer digests are not cut,
            // since the width is only a minimum.
            s = String.format("%" + MD5_LEN + "s", s);
            s = s.replace(' ','0');
            s = s.toUpperCase(Locale.US);
            return s;
        } catch (IOException ioe) {
            throw new RuntimeException("Unable to process file for MD5", ioe);
        } finally {
            try {
                is.close();
            } catch (IOException ioe) {
                Log.e("TL", "Exception on closing MD5 input stream " + ioe);
            }
        }
    }

    /**
     * For each result, pingUrl on the md5's missing path decides whether to upload. The upload
     * state is reset to 0 when pingUrl returns false or the upload answers 201 Created. Any other
     * code, including 0 from a failed upload, leaves the state unchanged. The whole list is
     * written back in one call at the end; an IOException from pingUrl skips that write.
     */
    public void uploadMissing(List<ScanResult2> list) throws IOException {
        ApiClient client = new ApiClient(context, connectTimeout, socketTimeout);

        // get api version from preference
        String apiVersion = Prefs.getString(context, "sdk_info_api_version", "4");

        for (Iterator<ScanResult2> iterator = list.iterator(); iterator.hasNext(); ) {
            ScanResult2 scanResult = iterator.next();
            String checkMD5 = hostUrl + "v" + apiVersion + "/missing/" + scanResult.getMd5();
            boolean missingMd5 = client.pingUrl(checkMD5);
            String debugInfo;
            if (missingMd5) {
                debugInfo = "Missing md5 " + scanResult.getMd5();
                String filePath = scanResult.getApkPath();
                // Uses the path stored on the result; a file that has since been removed makes
                // uploadFile return 0.
                int responseCode = uploadFile(scanResult.getMd5(), new File(filePath));
                if (responseCode == HttpURLConnection.HTTP_CREATED) {
                    scanResult.setUpload(0);
                }
                debugInfo = "Uploading " + scanResult.getPackageName() + ", " + scanResult.getMd5() + ", response code: " + responseCode;
            } else {
                scanResult.setUpload(0);// 0 - not missing on the server, reset upload state
            }
        }
        DatabaseManager.getInstance(context).getDataSource().updateUploadState(list);
    }

    /**
     * Sends a multipart request with an md5 field and the file under "file". It returns the HTTP
     * status code, or 0 if anything throws, which uploadMissing treats as not uploaded.
     */
    private int uploadFile(String md5, File f) {
        int responseCode = 0;
        try {
            Map<String, Object> fields = new HashMap<String, Object>();
            fields.put("md5", md5);

            Map<String, File> files = new HashMap<String, File>();
            files.put("file", f);
            ApiClient client = new ApiClient(context, connectTimeout, socketTimeout);

            // get api version from preference
            String apiVersion = Prefs.getString(context, "sdk_info_api_version", "4");

            String uploadFileUrl = hostUrl + "v" + apiVersion + "/upload";
            responseCode = client.uploadFile(uploadFileUrl, fields, files);
        } catch (Exception e) {
            e.getStackTrace();
        }
        return responseCode;
    }

    /**
     * Returns the fields it managed to add before any JSONException. The locale is lowercased, for
     * example en_US becomes en_us, and falls back to the US locale when the configuration has
     * none. The patch level is added only on API 23 and above, where SECURITY_PATCH exists.
     */
    private JSONObject buildDeviceInfo() {
        JSONObject info = new JSONObject();
        try {
            if (context != null) {
                String debugInfo = "Locale = " + context.getResources().getConfiguration().locale;
                Locale locale = context.getResources().getConfiguration().locale;
                if(locale != null) {
                    info.put("locale", locale.toString().toLowerCase());
                } else {
                    info.put("locale", Locale.US.toString().toLowerCase());
                }
            }
            if (Build.MODEL != null)
                info.put("model", Build.MODEL);
            if (Build.VERSION.RELEASE != null)
                info.put("os", Build.VERSION.RELEASE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SECURITY_PATCH != null)
                info.put("patch", Build.VERSION.SECURITY_PATCH);

        } catch (JSONException je) {

        }
        return info;
    }

    /**
     * Sets success to true first, so any earlier failure on a reused holder is overwritten; only a
     * null hostUrl makes it fail.
     */
    private ScanResultHolder checkHost(ScanResultHolder resultHolder, ResultListener listener) {
        resultHolder.setSuccess(true);
        if (hostUrl == null) {
            resultHolder.setSuccess(false);
            resultHolder.setStatus(StatusResult.HOST_NOT_DEFINED);
            listener.onStatusResult(StatusResult.HOST_NOT_DEFINED);
        }
        return resultHolder;
    }

    /**
     * The checks run in a fixed order, so an exception matching more than one type gets the first
     * matching code. Each branch logs, notifies the listener and sets the status, but leaves the
     * holder's success flag as it was. Anything unmatched becomes UNKNOWN_ERROR.
     */
    private static void reportError(Exception e, BaseResult result, final ResultListener listener) {
        if (e instanceof ServerUnavailableException) {
            Log.e("TL", "========== SERVER_NOT_AVAILABLE ========");
            listener.onStatusResult(StatusResult.SERVER_NOT_AVAILABLE);
            result.setStatus(StatusResult.SERVER_NOT_AVAILABLE);
            e.printStackTrace();
        } else if (e instanceof UnauthorizedException) {
            Log.e("TL", "========== UNAUTHORIZED ========");
            listener.onStatusResult(StatusResult.UNAUTHORIZED);
            result.setStatus(StatusResult.UNAUTHORIZED);
            e.printStackTrace();
        } else if (e instanceof IOException) {
            Log.e("TL", "========== NETWORK_ERROR ========");
            listener.onStatusResult(StatusResult.NETWORK_ERROR);
            result.setStatus(StatusResult.NETWORK_ERROR);
            e.printStackTrace();
        } else if (e instanceof JSONException) {
            Log.e("TL", "========== JSON_EXCEPTION ========");
            listener.onStatusResult(StatusResult.JSON_EXCEPTION);
            result.setStatus(StatusResult.JSON_EXCEPTION);
            e.printStackTrace();
        } else if (e instanceof ThroughputExceededException) {
            Log.e("TL", "========== THROUGHPUT_EXCEEDED ========");
            listener.onStatusResult(StatusResult.THROUGHPUT_EXCEEDED);
            result.setStatus(StatusResult.THROUGHPUT_EXCEEDED);
            e.printStackTrace();
        } else if (e instanceof InvalidInputException) {
            Log.e("TL", "========== INVALID_INPUT ========");
            listener.onStatusResult(StatusResult.INVALID_INPUT);
            result.setStatus(StatusResult.INVALID_INPUT);
            e.printStackTrace();
        } else if (e instanceof PackageNameMismatchException) {
            Log.e("TL", "========== PACKAGE_NAME_NOT_MATCH ========");
            listener.onStatusResult(StatusResult.PACKAGE_NAME_NOT_MATCH);
            result.setStatus(StatusResult.PACKAGE_NAME_NOT_MATCH);
            e.printStackTrace();
        } else if (e instanceof RequestTimeoutException) {
            Log.e("TL", "========== REQUEST_TIME_OUT ========");
            listener.onStatusResult(StatusResult.REQUEST_TIME_OUT);
            result.setStatus(StatusResult.REQUEST_TIME_OUT);
            e.printStackTrace();
        } else if (e instanceof ForbiddenException) {
            Log.e("TL", "========== REQUEST_FORBIDDEN ========");
            listener.onStatusResult(StatusResult.REQUEST_FORBIDDEN);
            result.setStatus(StatusResult.REQUEST_FORBIDDEN);
            e.printStackTrace();
        } else {
            Log.e("TL", "========== UNKNOWN_ERROR ========");
            listener.onStatusResult(StatusResult.UNKNOWN_ERROR);
            result.setStatus(StatusResult.UNKNOWN_ERROR);
            e.printStackTrace();
        }
    }

    /**
     * ApkUploaderBuilder is a Builder class to create an APK uploader.
     */
    public static class ApkUploaderBuilder {
        private Context context;
        private Region region;
        /**
         * Defaults apply when the matching with* setter is not called; context and region have no
         * default.
         */
        int connectTimeout = 5000;
        int socketTimeout = 7000;

        public ApkUploaderBuilder() {
        }

        /**
         * Set the Context of the Application
         *
         * @param ctx Application Context
         * @return ApkUploaderBuilder
         */
        public ApkUploaderBuilder withContext(Context ctx) {
            this.context = ctx;
            return this;
        }

        /**
         * Select the region of the scan server
         *
         * @param r Region, either INTL or CHN
         * @return ApkUploaderBuilder
         */
        public ApkUploaderBuilder withRegion(Region r) {
            this.region = r;
            return this;
        }

        /**
         * Set the connection timeout in milliseconds
         */
        public ApkUploaderBuilder withConnectTimeout(int timeout) {
            this.connectTimeout = timeout;
            return this;
        }

        /**
         * Set the socket timeout in milliseconds
         */
        public ApkUploaderBuilder withSocketTimeout(int timeout) {
            this.socketTimeout = timeout;
            return this;
        }

        /**
         * Build the APK Uploader
         *
         * @return ApkUploader
         */
        public ApkUploader build() {
            // run the initializer on a background thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    NgsInitializer.initialize(context);
                }
            }).start();

            // The uploader is returned without waiting for the initializer thread, so a scan
            // started right after build() can run before initialization has finished.
            return new ApkUploader(this);
        }
    }
}
