/*
 * Static helpers for JSON conversion, relative time labels, a stored device id, and a risk summary
 * that syncs RiskRecord rows and broadcasts a safe or risky status. The risk step reads counts
 * from the database manager, inserts or resolves a record for each category, and picks the
 * broadcast action from those results. formatTimeAgo and loadSlaClientKey reach resources and
 * assets through AntivirusApp.getContext(); the notification, broadcast and Android id helpers use
 * the context passed in.
 */
package com.lorlebex.antiviruslite.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorlebex.antiviruslite.AntivirusApp;
import com.lorlebex.antiviruslite.R;
import com.lorlebex.antiviruslite.data.RiskRecord;
import com.lorlebex.antiviruslite.data.RiskType;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;

public class AppUtils {

    public static boolean initialized = false;


    /**
     * Returns "[]" for a null list and also when Gson fails, after printing the stack trace, so
     * callers always get a JSON array string.
     */
    public static String toJson(List<?> list){
        String jsonStr = "[]";
        try {
            if(list != null) {
                Type type = new TypeToken<List<?>>() {
                }.getType();
                jsonStr = new Gson().toJsonTree(list, type).getAsJsonArray().toString();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return jsonStr;

    }

    public static String formatTimeAgo(long time){

        Context context = AntivirusApp.getContext();

        // Strict greater-than comparisons pick the branch. For example, a time 3 days 5 hours old
        // gives a delta of 277,200,000 ms, which passes the day check and formats 3 into days_ago.
        // A delta of exactly 60,000 ms, or a future time with a negative delta, falls through to
        // just_now.
        long delta = System.currentTimeMillis() - time;
        if(delta > (7 * 24 * 60 * 60 * 1000)){  //  more than a week ago, show the date
            Date appDate = new Date(time);
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");
            return sdf.format(appDate);
        }else if(delta > (24 * 60 * 60 * 1000)){  //  more than a day ago, show days
            return String.format(context.getResources().getString(R.string.days_ago), delta / (24 * 60 * 60 * 1000));
        }else if(delta > (60 * 60 * 1000)) {
            return String.format(context.getResources().getString(R.string.hours_ago), delta / (60 * 60 * 1000));
        }else if(delta > (60 * 1000)){
            return String.format(context.getResources().getString(R.string.minutes_ago), delta / (60 * 1000));
        }
        return context.getResources().getString(R.string.just_now);

    }



    public static void sendSecurityStatusBroadcast(Context context) {
        boolean noVirus = true;
        boolean noGrayware = true;
        boolean noNaGrayware = true;


        //virus
        int virusSize = AntivirusApp.getDbManager().getAppInfosAtLeastRisk(8).size();

        // The virus count is the size of the list that getAppInfosAtLeastRisk(8) returns; a
        // non-zero count inserts a Virus record carrying the count as text, and zero resolves the
        // Virus risk.
        if (virusSize > 0) {
            RiskRecord vr = new RiskRecord(RiskType.Virus, String.valueOf(virusSize));
            AntivirusApp.getDbManager().insertRisk(vr);

            noVirus = false;
        } else {
            AntivirusApp.getDbManager().resolveRisk(RiskType.Virus);
        }

        //grayware
        int graywareSize = AntivirusApp.getDbManager().getAppInfosWithRiskScore(7).size();
        // Grayware uses getAppInfosWithRiskScore(7) with the same insert-or-resolve rule; a list
        // size is never negative, so the else-if acts as a plain else.
        Log.d("AV", "risk grayware number: " + graywareSize);
        if (graywareSize > 0) {
            RiskRecord gr = new RiskRecord(RiskType.Grayware, String.valueOf(graywareSize));
            AntivirusApp.getDbManager().insertRisk(gr);

            noGrayware = false;
        } else if (graywareSize == 0) {
            AntivirusApp.getDbManager().resolveRisk(RiskType.Grayware);
        }


        //na grayware
        if (AppDataStore.isDeepScanEnabled()) {
            int naGraywareSize = AntivirusApp.getDbManager().getAppInfosWithRiskScore(6).size();
            Log.d("AV", "risk na grayware number: " + naGraywareSize);
            if (naGraywareSize > 0) {
                RiskRecord nagr = new RiskRecord(RiskType.NAGrayware, String.valueOf(naGraywareSize));
                AntivirusApp.getDbManager().insertRisk(nagr);

                noNaGrayware = false;
            } else if (naGraywareSize == 0) {
                RiskRecord nagr = new RiskRecord(RiskType.NAGrayware, String.valueOf(naGraywareSize));
                AntivirusApp.getDbManager().insertRisk(nagr);
                AntivirusApp.getDbManager().resolveRisk(RiskType.NAGrayware);
            }
        }

        //risky

        if (noVirus && noGrayware && noNaGrayware) {
            // SAFE is sent only when every checked category was empty; for example, one virus app
            // and no grayware sends RISKY.
            context.sendBroadcast(new Intent("NOTIFICATION_MENU_APP_SECURITY_SAFE"));
        } else {
            context.sendBroadcast(new Intent("NOTIFICATION_MENU_APP_SECURITY_RISKY"));
        }

    }

    public static void cancelNotificationIfChanged(Context context, String packageName) {
        // Cancels notification id 1 when the given package matches the stored
        // latest_notification_package, or when an empty name is passed; packageName must be
        // non-null, since isEmpty is called on it whenever the stored value differs.
        String latest = AppDataStore.getStringPref("latest_notification_package", "");
        if (latest.equals(packageName) || packageName.isEmpty()) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1);
        }
    }

    // Lower-cases the input and shifts letters and digits forward by two, wrapping around.
    public static String shiftCharacters(String input) {
        String result = input.toLowerCase();
        StringBuffer sb = new StringBuffer();
        int N = result.length();
        for (int i = 0; i < N; i++) {
            char curC = result.charAt(i);
            // For example, "Zy9" lower-cases to "zy9" and becomes "ba1": 'z'+2 passes 'z' and
            // wraps back by 26, and '9'+2 wraps back by 10. A shifted letter stays within a-z, so
            // the digit check below never shifts it again.
            if (curC >= 'a' && curC <= 'z') {
                curC = (char) (curC + 2);
                if (curC > 'z') {
                    curC = (char) (curC - 26);
                }
            }
            if (curC >= '0' && curC <= '9') {
                curC = (char) (curC + 2);
                if (curC > '9') {
                    curC = (char) (curC - 10);
                }
            }
            sb.append(curC);
        }
        return sb.toString();
    }

    public static String loadSlaClientKey(){
        Properties properties = new Properties();
        String slaClientKey = "";
        try {
            // A missing asset or a read failure is caught and the key stays empty; a missing
            // property also yields an empty string through the default.
            properties.load(AntivirusApp.getContext().getAssets().open("credit.properties"));
            slaClientKey = String.valueOf(properties.getProperty("sla_client_key", ""));
            Log.d("AV", "[credit] sla_client_key loaded");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return slaClientKey;
    }

    public static String getAndroidId(Context context){
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceId() {
        AntivirusApp.getContext();
        // The first call stores the current time in milliseconds as the id, and later calls return
        // that stored value.
        String did = AppDataStore.getStringPref("device_id", null);
        if(did == null){
            did = String.valueOf(System.currentTimeMillis());
            AppDataStore.putStringPref("device_id", did);
        }
        return did;
    }

    public static String[] parseJsonStringArray(String jsonStrArray){
        String[] result = null;

        // Null or empty input returns null, and so does invalid JSON; "[]" gives an empty array
        // and ["a","b"] gives a two-element array.
        if(jsonStrArray == null || jsonStrArray.length() <= 0)
            return result;

        try{
            JSONArray json = new JSONArray(jsonStrArray);
            result = new String[json.length()];
            for (int i = 0; i < json.length(); i++) {
                result[i] = json.getString(i);
            }
        } catch(JSONException e) {
            return null;
        }

        return result;
    }
}
