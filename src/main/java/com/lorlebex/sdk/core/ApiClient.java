package com.lorlebex.sdk.core;

import android.content.Context;
import android.util.Log;

import com.lorlebex.sdk.data.AppInfo;
import com.lorlebex.sdk.data.Prefs;
import com.lorlebex.sdk.data.ScanResult2;
import com.lorlebex.sdk.data.StatField;
import com.lorlebex.sdk.SdkUtils;
import com.lorlebex.sdk.storage.DatabaseManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connect and read timeouts are in milliseconds and apply to the JSON requests and to fetchSdkInfo
 * and pingUrl; uploadFile uses its own read timeout.
 */
public class ApiClient {

    int connectTimeout;
    int readTimeout;
    Context context;

    public ApiClient(Context ctx, int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        context = ctx;
    }

    /**
     * Returns an empty list when the server sends 200 with no body.
     */
    final List<ScanResult2> scanPackages(String url, String content, List<AppInfo> pkgInfos)
            throws ForbiddenException, RequestTimeoutException, NotAcceptableException, ServerErrorException,
            PaymentRequiredException, UnauthorizedException, IOException, JSONException {
        List result = new ArrayList();
        String ret = this.postJson(url, content, this.connectTimeout, this.readTimeout);
        if (ret != null) {
            result = this.parseScanResults(ret, pkgInfos);
        }

        return result;
    }

    /**
     * Returns null on an empty or blank body, or when the returned md5 differs from the one
     * submitted. The comparison ignores case.
     */
    final ScanResult2 scanPackage(String url, String content, AppInfo appInfo)
            throws ForbiddenException, RequestTimeoutException, NotAcceptableException, ServerErrorException,
            PaymentRequiredException, UnauthorizedException, IOException, JSONException {
        ScanResult2 result = null;
        String ret = this.postJson(url, content, this.connectTimeout, this.readTimeout);
        if (ret != null) {
            if (!SdkUtils.isBlank(ret)) {
                JSONObject json = new JSONObject(ret);
                String md5 = json.getString("md5");
                if (appInfo.getMd5().equalsIgnoreCase(md5)) {
                    // -1 marks a response without a score.
                    double virusScore = -1.0D;
                    if (!json.isNull("virus_score")) {
                        virusScore = json.getDouble("virus_score");
                    }

                    String virusName = "";
                    if (!json.isNull("virus_name")) {
                        virusName = json.getString("virus_name");
                    }

                    result = new ScanResult2(appInfo.getPackageName(), appInfo.getMd5());
                    result.setApkSize(appInfo.getApkSize());
                    result.setApkPath(appInfo.getApkPath());
                    result.setAppName(appInfo.getAppName());
                    result.setSystemApp(appInfo.isSystemApp());
                    result.setCertSha1(appInfo.getCertSha1());
                    result.setRiskLevel((int) virusScore);
                    result.setVirusName(virusName);
                    // A single-package scan is always marked as deep-scanned.
                    result.setDeepScan(1);
                }
            }
        }

        return result;
    }

    /**
     * The map must contain a "file" entry; it is opened before any connection is made. Returns the
     * HTTP status code, and the response body is read but discarded.
     */
    final int uploadFile(String requestURL, Map<String, Object> params, Map<String, File> mapFiles)
            throws IOException {

        FileInputStream fileStream = new FileInputStream(mapFiles.get("file"));
        FileChannel fc = fileStream.getChannel();
        int fileSize = (int) fc.size();

        String BOUNDARY = UUID.randomUUID().toString();
        String PREFIX = "--";
        String LINEND = "\r\n";
        String CHARSET = "UTF-8";
        URL uri = new URL(requestURL);
        HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
        conn.setReadTimeout(5000);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("connection", "keep-alive");
        conn.setRequestProperty("Charsert", "UTF-8");
        conn.setRequestProperty("X-TL-APIKEY", DeviceInfo.getApiKey(this.context));
        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
        StringBuilder sb = new StringBuilder();
        Iterator paramIterator = params.entrySet().iterator();

        while (paramIterator.hasNext()) {
            Entry param = (Entry) paramIterator.next();
            sb.append(PREFIX);
            sb.append(BOUNDARY);
            sb.append(LINEND);
            // Every params value is sent through toString() as a text part, before any file part.
            sb.append("Content-Disposition: form-data; name=\"" + param.getKey() + "\"" + LINEND);
            sb.append("Content-Type: text/plain; charset=" + CHARSET + LINEND);
            sb.append("Content-Transfer-Encoding: 8bit" + LINEND);
            sb.append(LINEND);
            sb.append(param.getValue().toString());
            sb.append(LINEND);
        }

        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
        out.write(sb.toString().getBytes());
        InputStream is;
        byte[] buffer;
        if (mapFiles != null) {
            Iterator fileIterator = mapFiles.entrySet().iterator();

            while (fileIterator.hasNext()) {
                Entry fileEntry = (Entry) fileIterator.next();
                // Every file part is named "file" whatever its map key, with the file name as the
                // filename.
                String fileHeader = PREFIX + BOUNDARY + LINEND + "Content-Disposition: form-data; name=\"" + "file" + "\"; filename=\"" + ((File) fileEntry.getValue()).getName() + "\"" + LINEND + "Content-Type: multipart/form-data; charset=" + CHARSET + LINEND + LINEND;
                out.write(fileHeader.getBytes());
                is = new FileInputStream((File) fileEntry.getValue());
                buffer = new byte[1024];

                int len;
                while ((len = is.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }

                is.close();
                out.write(LINEND.getBytes());
            }
        }

        // The closing delimiter is "--" + boundary + "--" followed by CRLF.
        byte[] endBoundary = (PREFIX + BOUNDARY + PREFIX + LINEND).getBytes();
        out.write(endBoundary);
        out.flush();

        // Reading the status forces the request to be sent before the body is read.
        conn.getResponseCode();
        is = conn.getInputStream();
        InputStreamReader streamReader = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(streamReader);
        String line = null;
        String result = "getResult=";

        while ((line = reader.readLine()) != null) {
            result = result + line;
        }

        out.close();
        conn.disconnect();
        return conn.getResponseCode();
    }

    /**
     * Contacts the server only when the current time in seconds has reached the stored expiry. The
     * default of 0 means the first call always fetches. Always returns the stored API version, "4"
     * if none has been saved.
     */
    public String fetchSdkInfo(String url) {
        long expires = Prefs.getLong(this.context, "sdk_info_expire", 0L);
        if (System.currentTimeMillis() / 1000L >= expires) {
            try {
                HttpURLConnection conn = (HttpURLConnection) (new URL(url)).openConnection();
                conn.setConnectTimeout(this.connectTimeout);
                conn.setReadTimeout(this.readTimeout);
                conn.setRequestProperty("X-TL-APIKEY", DeviceInfo.getApiKey(this.context));

                int response = conn.getResponseCode();
                String body = null;
                if (response == 200) {
                    String cacheControl = conn.getHeaderField("Cache-Control");

                    if (cacheControl != null && cacheControl.contains("=")) {
                        // Takes the text after the first '='. For "max-age=3600" read at second
                        // 1000, the expiry becomes 4600.
                        int maxAge = Integer.valueOf(cacheControl.split("=")[1]);

                        long passedSeconds = System.currentTimeMillis() / 1000L;
                        expires = passedSeconds + maxAge;
                        Prefs.putLong(this.context, "sdk_info_expire", expires);
                    }


                    InputStream is = conn.getInputStream();
                    StringBuffer sb = new StringBuffer();
                    if (is != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        String line = "";

                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }

                        if (sb.length() != 0) {
                            body = sb.toString();
                            Log.w("TL", "Return " + body);
                        }
                    }
                }

                if (body != null) {
                    List statFields = this.parseStatFields(body);
                    if (statFields.size() > 0) {
                        // Stat fields are stored only when the response lists at least one.
                        DatabaseManager.getInstance(this.context).getDataSource().saveExtraInfos(statFields);
                    }

                }
            } catch (JSONException ignored) {
                ;
            } catch (IOException ignored) {
                ;
            }
        }


        String apiVersion = Prefs.getString(this.context, "sdk_info_api_version", "4");
        return apiVersion;
    }

    private List<StatField> parseStatFields(String jsonStr) throws JSONException {
        JSONObject json = new JSONObject(jsonStr);
        // optString yields an empty string when the field is missing, and that value overwrites
        // the stored version anyway.
        String apiVersion = json.optString("api_version");
        Prefs.putString(this.context, "sdk_info_api_version", apiVersion);
        JSONArray stats;
        // A missing or null "stat" gives an empty list.
        if (!json.isNull("stat")) {
            stats = json.optJSONArray("stat");
        } else {
            stats = new JSONArray();
        }

        ArrayList statFields = new ArrayList();

        for (int i = 0; i < stats.length(); ++i) {
            statFields.add(new StatField(stats.getString(i)));
        }

        return statFields;
    }

    /**
     * Sends the content as a UTF-8 JSON POST. A 200 with an empty or absent body returns null.
     * Known error statuses throw; any other status returns the status message, which callers then
     * treat as a response body.
     */
    private String postJson(String url, String content, int connectTimeout, int readTimeout)
            throws ForbiddenException, RequestTimeoutException, NotAcceptableException, ServerErrorException,
            PaymentRequiredException, UnauthorizedException, IOException {
        String result;
        HttpURLConnection conn = (HttpURLConnection) (new URL(url)).openConnection();

        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("X-TL-APIKEY", DeviceInfo.getApiKey(this.context));
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
        writer.write(content);
        writer.close();
        int response = conn.getResponseCode();
        conn.getResponseCode();
        conn.getResponseMessage();
        if (response == 200) {
            InputStream is = conn.getInputStream();
            StringBuffer sb = new StringBuffer();
            if (is != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line = "";

                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                if (sb.length() == 0) {
                    return null;
                }

                result = sb.toString();
                return result;
            }

            result = null;
        } else {
            if (response == 401) {
                throw new UnauthorizedException();
            }

            if (response == 406) {
                throw new NotAcceptableException();
            }

            // 500, 503 and 405 all map to ServerErrorException.
            if (response != 503 && response != 500 && response != 405) {
                if (response == 402) {
                    throw new PaymentRequiredException();
                }

                if (response == 408) {
                    throw new RequestTimeoutException();
                }

                if (response == 403) {
                    throw new ForbiddenException();
                }

                result = conn.getResponseMessage();
            } else {
                throw new ServerErrorException();
            }
        }

        return result;
    }

    /**
     * Results are matched to submitted apps by md5. Entries matching no app are logged and
     * dropped, so the result can be shorter than the input.
     */
    private List<ScanResult2> parseScanResults(String jsonStr, List<AppInfo> pkgInfos) throws JSONException {
        ArrayList result = new ArrayList();
        String md5 = null;
        JSONObject json = new JSONObject(jsonStr);
        JSONArray packages = json.optJSONArray("packages");
        for (int i = 0; i < packages.length(); ++i) {
            JSONObject pkgJson = packages.getJSONObject(i);
            md5 = pkgJson.getString("md5");
            AppInfo pkgInfo = findPackageByMd5(md5, pkgInfos);
            if (pkgInfo != null) {

                // -1 marks a package without a score.
                double virusScore = -1.0D;
                if (!pkgJson.isNull("virus_score")) {
                    virusScore = pkgJson.getDouble("virus_score");
                }

                ScanResult2 scanResult = new ScanResult2(pkgInfo.getPackageName(), pkgInfo.getMd5());
                scanResult.setApkSize(pkgInfo.getApkSize());
                scanResult.setApkPath(pkgInfo.getApkPath());
                scanResult.setAppName(pkgInfo.getAppName());
                scanResult.setSystemApp(pkgInfo.isSystemApp());
                scanResult.setCertSha1(pkgInfo.getCertSha1());
                scanResult.setRiskLevel((int) virusScore);
                scanResult.setVirusName(pkgJson.optString("virus_name"));
                ArrayList summaryList = new ArrayList();
                JSONArray summary;
                if (!pkgJson.isNull("summary")) {
                    summary = pkgJson.getJSONArray("summary");
                    if (summary != null) {
                        for (int j = 0; j < summary.length(); ++j) {
                            summaryList.add(summary.get(j).toString());
                        }
                    }
                }

                scanResult.setSummaryItems((String[]) summaryList.toArray(new String[summaryList.size()]));
                ArrayList paymentRiskList = new ArrayList();
                JSONArray paymentRisk;
                if (!pkgJson.isNull("paymentrisk")) {
                    paymentRisk = pkgJson.optJSONArray("paymentrisk");
                    if (paymentRisk != null) {
                        for (int i1 = 0; i1 < paymentRisk.length(); ++i1) {
                            paymentRiskList.add(paymentRisk.get(i1).toString());
                        }
                    }
                }

                // "upload" and "deep_scan" become 1 or 0, with 0 when the field is absent or null.
                int value = 0;
                if (!pkgJson.isNull("upload")) {
                    value = pkgJson.getBoolean("upload") ? 1 : 0;
                }

                scanResult.setUpload(value);
                value = 0;
                if (!pkgJson.isNull("deep_scan")) {
                    value = pkgJson.getBoolean("deep_scan") ? 1 : 0;
                }

                scanResult.setDeepScan(value);
                result.add(scanResult);

            } else {
                Log.e("TL", "package name not found by md5 =" + md5);
            }
        }

        return result;
    }

    /**
     * Returns the first app whose md5 matches case-insensitively, or null when none does.
     */
    private static AppInfo findPackageByMd5(String md5, List<AppInfo> pkgInfos) {
        Iterator iterator = pkgInfos.iterator();

        AppInfo pkg;
        do {
            if (!iterator.hasNext()) {
                pkg = null;
                break;
            }

            pkg = (AppInfo) iterator.next();
        } while (!pkg.getMd5().equalsIgnoreCase(md5));

        return pkg;
    }

    /**
     * True only for HTTP 200. I/O failures propagate to the caller.
     */
    public boolean pingUrl(String url) throws IOException {
        boolean flag = false;
        HttpURLConnection conn = (HttpURLConnection) (new URL(url)).openConnection();
        conn.setConnectTimeout(this.connectTimeout);
        conn.setReadTimeout(this.readTimeout);
        conn.setRequestProperty("X-TL-APIKEY", DeviceInfo.getApiKey(this.context));
        int response = conn.getResponseCode();
        if (200 == response) {
            flag = true;
        }

        return flag;
    }
}
