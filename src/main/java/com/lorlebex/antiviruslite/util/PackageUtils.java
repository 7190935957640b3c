/*
 * Helpers around installed packages: reading them from PackageManager, building AppInfo records
 * with an MD5 of the APK file and the signing certificates, and posting form-encoded requests over
 * Apache HttpClient. sendAskRequest posts a JSON array of MD5s, and parseAskResult maps the MD5s
 * the server returns back to AppInfo rows from the database manager. An interest list is kept as a
 * JSON array string under one key in a private SharedPreferences file; removeInterest does a
 * read-modify-write through loadInterestList and saveInterestList, and executeRequest calls it on
 * FileNotFoundException. Failures are logged and turned into null, empty or default results rather
 * than thrown.
 */
package com.lorlebex.antiviruslite.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.lorlebex.antiviruslite.AntivirusApp;
import com.lorlebex.antiviruslite.R;
import com.lorlebex.antiviruslite.data.AppInfo;
import com.lorlebex.antiviruslite.data.ScanResult2;
import com.lorlebex.antiviruslite.task.TaskEvent;
import com.lorlebex.sdk.data.AppCertificate;
import com.lorlebex.sdk.data.BaseAppInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageUtils {

	private static final String TAG = "PkgUtils";

	/**
	 * Form field name that carries the JSON payload in both the log-event and the ask requests.
	 */
	private static final String datafield = "data";

	private static boolean enabled = true;

	/**
	 * Reads success and msgid first, then treats each non-empty string in results as an MD5 and
	 * looks it up in the database, skipping MD5s with no stored row. A null or empty input yields
	 * a bare ScanResult2, and a JSON error keeps whatever was set before it. For example
	 * {"success":true,"msgid":"m","results":["A",""]} gives success true, message m and at most
	 * one app.
	 */
	public static ScanResult2 parseAskResult(String json) {
		Log.d(TAG, "[ask result] " + json);
		ScanResult2 askResults = new ScanResult2();

		if (!TextUtils.isEmpty(json)) {
			JSONObject result = null;
			JSONArray results = null;
			List<AppInfo> appList = new ArrayList<AppInfo>();
			try {
				result = new JSONObject(json);
				askResults.setSuccess(result.getBoolean("success"));
				askResults.setMessage(result.getString("msgid"));
				// The list is attached before it is filled, so apps added in the loop below appear
				// in the result; a missing results key leaves it empty.
				askResults.setApps(appList);
				if (result.has("results")) {
					results = result.getJSONArray("results");
					for (int i = 0; i < results.length(); i++) {
						String md5 = results.getString(i);
						if (md5 != null && md5.length() != 0) {
							AppInfo appInfo = AntivirusApp.getDbManager().getAppInfoByMd5(md5);
							if (appInfo != null) {
								appList.add(appInfo);
								Log.d(TAG, "putting (" + appInfo + ")");
							} else {
								Log.d(TAG, "appInfo si null");
							}
						}
					}

					Log.d(TAG, "Parse ask results, total interest apps: ("
							+ appList.size() + ")");
				} else {
					Log.d(TAG, "server has no interest in your apks");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "[ask] - parsing error of: " + json);
			}

		}
		return askResults;
	}

	/**
	 * Serialises the events with Gson, posts them under the data field to the log_event endpoint
	 * and returns "success" only when the reply has success true. A failed request comes back as
	 * "", which fails JSON parsing and so returns null like any other failure.
	 */
	public static String postLogEvents(List<TaskEvent> events) {
		JSONObject result = null;
		String retStr = null;
		String url = ApiUrls.apiBaseUrl + "/serv/log_event/";

		HttpPost httpPost = new HttpPost(url);

		try {

			Log.w(TAG, "Posting to " + url);
			JsonArray jsonDoc = new Gson().toJsonTree(events).getAsJsonArray();
			Log.w(TAG, jsonDoc.toString());
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(datafield, jsonDoc.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			String jsonStr = PackageUtils.executePost(httpPost);
			result = new JSONObject(jsonStr);
			Log.w(TAG, "return " + result);
			if (result.getBoolean("success")) {
				retStr = "success";
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return retStr;
	}

	/**
	 * Submit a HttpPost object to remote server.
	 *
	 */
	public static String executePost(HttpPost httpPost) {
		// Runs with a 3000 connect and 5000 socket timeout and a null md5, so the
		// FileNotFoundException branch of executeRequest would remove a null key.
		httpPost.setHeader("Accept", "application/json");
		httpPost.setHeader("Content-Type",
				"application/x-www-form-urlencoded; charset=UTF-8");
		return executeRequest(httpPost, 3000, 5000, null);
	}

	/**
	 * Applies both timeouts to the request's own params, executes it on a new DefaultHttpClient
	 * and returns the body as a string. Any Exception is caught and logged, so callers receive ""
	 * on failure and cannot tell it apart from an empty body.
	 */
	public static String executeRequest(HttpPost post, int connectionTO,
			int socketTO, String md5) {
		String result = "";
		try {
			HttpParams httpParams = post.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, connectionTO);
			HttpConnectionParams.setSoTimeout(httpParams, socketTO);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(post);
			result = EntityUtils.toString(response.getEntity());
		} catch (FileNotFoundException e) {
			Log.e("AV", "FNFE, remove " + md5 + " from interest list");
			PackageUtils.removeInterest(md5);
			Log.d("AV", e.getLocalizedMessage());
			Map<String, String> keyValueMap = new HashMap<String, String>();
			keyValueMap.put("error", e.getMessage());
			keyValueMap.put("md5", md5);
		} catch (IOException e) {
			Map<String, String> keyValueMap = new HashMap<String, String>();
			Header actionHeader = post.getFirstHeader("action");
			keyValueMap.put("post_action", (actionHeader == null ? "n/a"
					: actionHeader.toString()));
			keyValueMap.put("connection_to", "3000");
			keyValueMap.put("socket_to", "5000");
			keyValueMap.put("error", e.getMessage());

			Log.e("AV", "========== NETWORK ERROR ========");
			e.printStackTrace();

		} catch (Exception e) {
			Map<String, String> keyValueMap = new HashMap<String, String>();
			Header actionHeader = post.getFirstHeader("action");
			keyValueMap.put("post_action", (actionHeader == null ? "n/a"
					: actionHeader.toString()));
			keyValueMap.put("connection_to", "3000");
			keyValueMap.put("socket_to", "5000");
			keyValueMap.put("error", e.getMessage());

			Log.e("AV", "========== POST ERROR ========");
			e.printStackTrace();

		}
		return result;
	}

	/**
	 * Loads the stored list, removes the first entry whose MD5 matches ignoring case, and saves
	 * the list back even when nothing matched. Breaking straight after remove keeps the iterator
	 * from advancing over the modified ArrayList, which would throw. Saving looks each size up
	 * again from the database instead of keeping the loaded one.
	 */
	public static void removeInterest(String md5) {
		Log.d("AV", "removing interest of md5: " + md5);
		List<AppInfo> interestList = loadInterestList();
		Iterator<AppInfo> iter = interestList.iterator();
		while (iter.hasNext()) {
			AppInfo item = iter.next();
			if (item.getMd5().equalsIgnoreCase(md5)) {
				interestList.remove(item);
				break;
			}
		}

		saveInterestList(interestList);
	}

	/**
	 * Defaults to an empty JSON array, so a first run with nothing stored parses to an empty list.
	 */
	public static List<AppInfo> loadInterestList() {
		long stime = System.currentTimeMillis();
		String json = AntivirusApp.getContext()
				.getSharedPreferences("lorlebex_antivirus_lite_shared_pref", Context.MODE_PRIVATE)
				.getString("interest_list", "[]");
		return parseInterestList(json);
	}

	/**
	 * Each element needs md5, apkPath and size. A missing key or malformed JSON stops the parse,
	 * and the entries read up to that point are returned unsorted. A full parse is then sorted by
	 * getLastUpdate ascending; Collections.sort is stable, so entries with equal keys keep their
	 * stored order.
	 */
	private static List<AppInfo> parseInterestList(String json) {
		long stime = System.currentTimeMillis();
		List<AppInfo> list = new ArrayList<AppInfo>();
		try {
			JSONArray jsonList = new JSONArray(json);
			AppInfo appInfo = null;
			for (int i = 0; i < jsonList.length(); i++) {
				JSONObject jsonObj = jsonList.getJSONObject(i);
				// Label and package name stay empty; only md5, path and size come from storage.
				appInfo = new AppInfo("", "");
				String md5 = jsonObj.getString("md5");
				appInfo.setMd5(md5);
				appInfo.setApkPath(jsonObj.getString("apkPath"));
				appInfo.setApkSize(jsonObj.getLong("size"));
				list.add(appInfo);
			}

			class InterestComparator implements Comparator {
				@Override
				public int compare(Object firstObj, Object secondObj) {
					AppInfo first = (AppInfo) firstObj;
					AppInfo second = (AppInfo) secondObj;
					return compareByKey(first, second);
				}

				/**
				 * Returns the sign of the long difference instead of narrowing it to int, because
				 * a gap such as 5000000000 would wrap and flip the order.
				 */
				public int compareByKey(AppInfo first, AppInfo second) {
					long dif = first.getLastUpdate() - second.getLastUpdate();
					if (dif == 0) {
						return 0;
					} else if (dif > 0) {
						return 1;
					} else {
						return -1;
					}
				}
			}

			Collections.sort(list, new InterestComparator());

		} catch (JSONException e) {
			Log.d("AV",
					"[persist-interest-map] - parsing error of: " + json);
		}
		return list;
	}

	/**
	 * Writes each entry as {md5, apkPath, size}, taking size from the database by MD5 rather than
	 * from the AppInfo. A null entry is stored as an empty JSON object, and a null list writes
	 * nothing.
	 */
	public static void saveInterestList(List<AppInfo> appList) {
		if (appList != null) {
			long stime = System.currentTimeMillis();
			Context context = AntivirusApp.getContext();

			Log.d("AV", "--> persist interest set of " + appList.size());

			JSONArray jsonList = new JSONArray();
			for (AppInfo appInfo : appList) {
				Log.d("AV", "item: (" + appInfo + ")");
			}

			for (AppInfo appInfo : appList) {
				try {
					JSONObject obj = new JSONObject();
					if (appInfo == null) {
						Log.e("AV", "appInfo is null");
					} else {
						String md5 = appInfo.getMd5();
						obj.put("md5", md5);
						obj.put("apkPath", appInfo.getApkPath());
						obj.put("size", AntivirusApp.getDbManager().getApkSizeByMd5(md5));
					}
					jsonList.put(obj);
				} catch (JSONException e) {
					Log.d("AV", "JSON error");
				}
			}

			SharedPreferences mSharedPreference = context.getSharedPreferences(
					"lorlebex_antivirus_lite_shared_pref",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mSharedPreference.edit();
			editor.putString("interest_list",
					jsonList.toString());
			Log.d("AV", "generated json " + jsonList.toString());
			// commit writes synchronously and blocks the calling thread until the preferences are
			// written.
			editor.commit();
			long etime = System.currentTimeMillis();
			Log.d("PROF", "persistInterestList takes: " + (etime - stime)
					+ " milliseconds.");
		}
	}

	/**
	 * Returns the file's MD5 as 32 uppercase hex characters, or null when the digest or the file
	 * cannot be obtained or read.
	 */
	public static String computeMd5(final File file) {

		return PackageUtils.computeDigest(file, "MD5");
	}

	private static String computeDigest(final File file,
			final String algorithm) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance(algorithm);
		} catch (final NoSuchAlgorithmException e) {
			Log.e("AV", "Exception while getting Digest", e);
			return null;
		} catch (final ExceptionInInitializerError e) {
			Log.e("AV", "Exception while getting Digest", e);
			return null;
		} catch (final Exception e) {
			Log.e("AV", "Exception while getting Digest", e);
			return null;
		}

		InputStream is = null;

		try {
			is = new FileInputStream(file);
			final byte[] buffer = new byte[8192];
			int read = 0;
			try {
				// Reads in 8 KB chunks; the loop stops when read returns a count of zero or less,
				// such as -1 at end of stream.
				while ((read = is.read(buffer)) > 0) {
					md5.update(buffer, 0, read);
				}
				final byte[] md5sum = md5.digest();
				// Signum 1 makes BigInteger treat the digest as unsigned. toString(16) drops
				// leading zeros, so the text is left-padded to 32 characters, the width of a
				// 16-byte MD5: a digest starting with byte 0x0A prints 31 digits and gets one '0'
				// back.
				final BigInteger bigInt = new BigInteger(1, md5sum);
				String hash = String.format("%32s", bigInt.toString(16))
						.replace(' ', '0').toUpperCase(Locale.US);
				return hash;
			} catch (final IOException e) {
				Map<String, String> keyValueMap = new HashMap<String, String>();
				keyValueMap.put("file_name",
						(file == null ? "null" : file.getName()));
				keyValueMap.put("error", "IOException");

				return null;
			} finally {
				try {
					is.close();
				} catch (final IOException e) {
					Log.e("AV",
							"Exception on closing MD5 input stream " + e);
				}
			}

		} catch (FileNotFoundException e) {
			Log.e("AV", "Exception while getting FileInputStream", e);
			Map<String, String> keyValueMap = new HashMap<String, String>();
			keyValueMap.put("file_name",
					(file == null ? "null" : file.getName()));
			keyValueMap.put("error", "FileNotFoundException");

			return null;
		}
	}

	/**
	 * Copies package name, MD5, risk level, path, last update and the system flag into the SDK
	 * AppInfo type, one output per input in the same order.
	 */
	public static List<com.lorlebex.sdk.data.AppInfo> toSdkAppInfos(
			List<? extends BaseAppInfo> infos) {
		List<com.lorlebex.sdk.data.AppInfo> retList = new ArrayList<com.lorlebex.sdk.data.AppInfo>();
		for (BaseAppInfo s : infos) {
			com.lorlebex.sdk.data.AppInfo appInfo = new com.lorlebex.sdk.data.AppInfo(
					s.getPackageName());

			appInfo.setMd5(s.getMd5());
			appInfo.setRiskLevel(s.getRiskLevel());
			appInfo.setApkPath(s.getApkPath());
			appInfo.setLastUpdate(s.getLastUpdate());
			appInfo.setSystemApp(s.isSystemApp());
			retList.add(appInfo);
		}
		return retList;
	}

	/**
	 * Requests permissions and metadata; returns null, after printing the stack trace, when the
	 * package is not installed.
	 */
	public static PackageInfo getPackageInfo(Context appContext, String pkgName) {

		PackageManager pm = appContext.getPackageManager();
		PackageInfo pkgInfo = null;
		try {
			pkgInfo = pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS
					| PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pkgInfo;
	}

	/**
	 * Accepts a null PackageInfo and then uses "unknown" for label and package name. Without an
	 * APK path, no MD5 or size is computed. With one, the whole APK is read to hash it. Risk level
	 * is always set to -1, and certificates are filled by querying the package manager again by
	 * package name.
	 */
	public static AppInfo buildAppInfo(Context appContext, PackageInfo pkgInfo) {
		Log.d("AV", "=====> populating ...");

		String appLabel = (pkgInfo == null || pkgInfo.applicationInfo == null ? "unknown"
				: pkgInfo.applicationInfo.loadLabel(appContext
				.getPackageManager())).toString();

		String packageName = pkgInfo == null ? "unknown" : pkgInfo.packageName;
		AppInfo appInfo = new AppInfo(appLabel, packageName);
		if (pkgInfo != null && pkgInfo.applicationInfo != null) {
			appInfo.setApkPath(pkgInfo.applicationInfo.publicSourceDir);
		}

		if (appInfo.getApkPath() != null) {
			String apkPath = appInfo.getApkPath();
			File apkFile = new File(apkPath);
			appInfo.setMd5(PackageUtils.computeMd5(apkFile));
			appInfo.setApkSize(apkFile.length());
		} else {
			Map<String, String> keyValueMap = new HashMap<String, String>();
			keyValueMap.put("package_name", appInfo.getPackageName());
		}
		appInfo.setRiskLevel(-1);
		if (pkgInfo != null) {
			appInfo.setVersionName(pkgInfo.versionName);
			appInfo.setLastUpdate(pkgInfo.lastUpdateTime);
			appInfo.setSystemApp(isSystemApp(pkgInfo));
		}

		fillCertificates(appContext, appInfo);

		return appInfo;
	}

	/**
	 * Tests the FLAG_SYSTEM bit; pInfo and its applicationInfo must not be null.
	 */
	public static boolean isSystemApp(PackageInfo pInfo) {
		return (pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}

	/**
	 * Fetches the package's signatures and parses each one as an X.509 certificate, recording the
	 * issuer, the validity bounds in whole seconds and the serial number in hex. A notBefore of
	 * 1500000000123 ms, for example, is stored as 1500000000. Whatever was collected before a
	 * failure is still set, so the list may be empty or partial but is not null.
	 */
	public static void fillCertificates(Context appContext, AppInfo appInfo) {
		String packageName = appInfo.getPackageName();
		List<AppCertificate> appCerts = new ArrayList<AppCertificate>();

		try {
			CertificateFactory cf = CertificateFactory.getInstance("X509");
			PackageManager pm = appContext.getPackageManager();
			PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			Signature[] sigs = info.signatures;
			for (Signature sig : sigs) {
				byte[] rawCert = sig.toByteArray();
				InputStream certStream = new ByteArrayInputStream(rawCert);
				X509Certificate x509;
				x509 = (X509Certificate) cf.generateCertificate(certStream);

				AppCertificate appCert = new AppCertificate();

				appCert.setPemIssuer(x509.getIssuerDN().toString());
				appCert.setPemStartDate(x509.getNotBefore().getTime() / 1000L);
				appCert.setPemExpiredDate(x509.getNotAfter().getTime() / 1000L);
				appCert.setPemSerialNumber(x509.getSerialNumber().toString(16));
				appCerts.add(appCert);

			}

		} catch (PackageManager.NameNotFoundException e) {
			Log.e("AV", "[ackage name not found");
		} catch (CertificateException e) {
			Log.e("AV", "certificate error");
		} catch (Exception e) {
			e.printStackTrace();
		}

		appInfo.setCertificates(appCerts);
	}

	/**
	 * Returns "" when the package is missing; a found package can still give null if its
	 * versionName is unset.
	 */
	public static String getVersionName(String packageName) {
		String versionName = "";
		Context appContext = AntivirusApp.getContext();
		PackageManager pm = appContext.getPackageManager();

		try {
			PackageInfo info = pm.getPackageInfo(packageName,
					PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Compose ASK payload and issue a HTTP POST to remote server.
	 */
	public static String sendAskRequest(String packageName, List<AppInfo> infos) {
		// Sends the MD5s of the non-null entries as a JSON array in the data field, together with
		// the client key and a transformed Android ID, to the ask endpoint. It returns the raw
		// body that parseAskResult takes, or "" when encoding or the request fails.
		String url = ApiUrls.slaBaseUrl + "/v2/ask";
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("Accept", "application/json");
		httpPost.setHeader("Content-Type",
				"application/x-www-form-urlencoded; charset=UTF-8");

		Log.d("AV", "Posting to " + url);
		JSONArray jsonArray = new JSONArray();
		for (AppInfo appInfo : infos) {
			if (appInfo != null) {
				jsonArray.put(appInfo.getMd5());
				Log.d("AV", "apk ask " + appInfo.getVersionName() + " "
						+ appInfo.getApkPath() + " " + appInfo.getAppName());
			}
		}

		AppDataStore.getAccountToken();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("apikey", AppUtils.loadSlaClientKey()));
		params.add(new BasicNameValuePair("aid", AppUtils.shiftCharacters(AppUtils.getAndroidId(AntivirusApp.getContext()))));
		params.add(new BasicNameValuePair(datafield, jsonArray.toString()));

		Log.d("AV", "ASK api payload: " + jsonArray.toString());

		String response = "";
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			response = PackageUtils.executePost(httpPost);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Same fields as buildAppInfo except that no MD5 is computed. Any exception, such as a null
	 * applicationInfo or path, returns null instead of a partial record.
	 */
	public static AppInfo buildAppInfoLite(Context appContext,
										   PackageInfo pkgInfo) {
		AppInfo appInfo = null;

		try {
			String appLabel = pkgInfo.applicationInfo.loadLabel(
					appContext.getPackageManager()).toString();
			appInfo = new AppInfo(appLabel, pkgInfo.packageName);
			appInfo.setApkPath(pkgInfo.applicationInfo.publicSourceDir);
			appInfo.setApkSize((new File(appInfo.getApkPath())).length());
			appInfo.setRiskLevel(-1);
			appInfo.setVersionName(pkgInfo.versionName);
			appInfo.setLastUpdate(pkgInfo.lastUpdateTime);
			appInfo.setSystemApp(isSystemApp(pkgInfo));

			Log.d("AV", "populateAppInfoLite " + pkgInfo.packageName + " "
					+ appInfo.getApkPath());

			fillCertificates(appContext, appInfo);

		} catch (Exception e) {
			Log.d("AV", "pkgName: " + pkgInfo.packageName);
			appInfo = null;
		}

		return appInfo;
	}

	/**
	 * Each RuntimeException, including a NullPointerException from a null list, causes a 100 ms
	 * pause before the next try. After three failures an empty list is returned, so the caller
	 * gets a list in every case.
	 */
	public static List<PackageInfo> getInstalledPackages() {
		List<PackageInfo> pkgList = null;

		Context appContext = AntivirusApp.getContext();

		// retry up to three times when the package manager call fails
		for (int attempt = 0; attempt < 3; attempt++) {
			try {

				PackageManager pm = appContext.getPackageManager();
				pkgList = pm
						.getInstalledPackages(
								PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);
				Log.d("AV", "==> Total installed packages: " + pkgList.size());
				return pkgList;

			} catch (RuntimeException e) {
				try {
					Thread.sleep(100);
				} catch (Exception e2) {
				}
			}
		}

		return new ArrayList<PackageInfo>();
	}

	/**
	 * Keeps only packages without the system flag, in their original order.
	 */
	public static List<PackageInfo> filterUserApps(List<PackageInfo> pkgList) {
		List<PackageInfo> filtered = new ArrayList<PackageInfo>();
		for (PackageInfo pInfo : pkgList) {
			if (!isSystemApp(pInfo)) {
				filtered.add(pInfo);
			}
		}
		return filtered;
	}

	/**
	 * Scales the icon to 72x72 pixels without filtering. If the icon is not a BitmapDrawable, the
	 * failed cast is swallowed and the unscaled icon fetched above is returned; a missing package
	 * returns null.
	 */
	public static Drawable getAppIcon(String packageName) {
		Drawable icon = null;
		Context appContext = AntivirusApp.getContext();
		try {
			PackageManager pm = appContext.getPackageManager();
			icon = pm.getApplicationIcon(packageName);

			Bitmap baseIcon = ((BitmapDrawable) icon).getBitmap();
			baseIcon = Bitmap.createScaledBitmap(baseIcon, 72, 72, false);
			icon = new BitmapDrawable(appContext.getResources(), baseIcon);

		} catch (Exception e) {
		}

		return icon;
	}

	/**
	 * Scans every installed application fetched with no flags; only an exact, case-sensitive
	 * package name match returns true.
	 */
	public static boolean isInstalled(String packageName) {
		List<ApplicationInfo> packages;
		PackageManager pm;
		Context appContext = AntivirusApp.getContext();

		pm = appContext.getPackageManager();
		packages = pm.getInstalledApplications(0);
		for (ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.equals(packageName))
				return true;
		}
		return false;
	}

	/**
	 * Chooses the largest 1024-based unit the size reaches, with two decimals for GB, one for MB
	 * and none for KB or bytes. Unit names come from string resources, with English fallbacks when
	 * there is no context. 1572864 gives "1.5 MB", and 1536 gives "2 KB" because DecimalFormat
	 * rounds 1.5 half-even.
	 */
	public static String formatSize(long size) {

		double fSize = 0.0;

		Context context = AntivirusApp.getContext();
		String unit = context != null ? context.getResources().getString(
				R.string.bytes) : "Bytes";
		String format = "###.00";
		if (size >= 1024 * 1024 * 1024) {
			fSize = size / 1073741824.0;
			unit = context != null ? context.getResources().getString(R.string.gb) : "GB";
			format = "###.00";
		} else if (size >= 1024 * 1024) {
			fSize = size / 1048576.0;
			unit = context != null ? context.getResources().getString(R.string.mb) : "MB";
			format = "###.0";
		} else if (size >= 1024) {
			fSize = size / 1024.0;
			unit = context != null ? context.getResources().getString(R.string.kb) : "KB";
			format = "###";
		} else {
			fSize = size;
			format = "###";
		}

		DecimalFormat decFormat = new DecimalFormat(format);
		return new StringBuilder().append(decFormat.format(fSize)).append(" ")
				.append(unit).toString();
	}

}
