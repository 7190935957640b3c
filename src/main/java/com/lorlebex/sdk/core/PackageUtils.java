package com.lorlebex.sdk.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.math.BigInteger;

public class PackageUtils {

    public static PackageInfo getPackageInfo(Context ctx, String pkgName) {
        PackageManager pm = ctx.getPackageManager();
        PackageInfo pkgInfo = null;

        try {
            // Returns null when the package is not installed.
            pkgInfo = pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            ;
        }

        return pkgInfo;
    }

    public static boolean isSystemApp(Context ctx, String pkgName) {
        PackageInfo info = getPackageInfo(ctx, pkgName);
        // Missing packages count as not system.
        return info != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public static String bytesToHexString(byte[] bytes) {
        BigInteger bi = new BigInteger(1, bytes);
        // Pads to two hex digits per byte so leading zero bytes survive, for example {0x00, 0x1A}
        // gives "001A", then "00:1A".
        String hex = String.format(String.format("%%0%dX", bytes.length << 1), bi);
        return withColonSeparators(hex);
    }

    /**
     * Puts a colon before every pair after the first: "ABCDEF" gives "AB:CD:EF", and an odd length
     * such as "ABC" gives "AB:C".
     */
    public static String withColonSeparators(String str) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        char[] chars = str.toCharArray();
        int len = chars.length;

        for (int i = 0; i < len; ++i) {
            char c = chars[i];
            if (count == 2) {
                sb.append(':');
                sb.append(c);
                count = 1;
            } else {
                sb.append(c);
                ++count;
            }
        }

        return sb.toString();
    }
}
