package com.lorlebex.sdk.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lorlebex.sdk.SdkUtils;
import com.lorlebex.sdk.data.Prefs;
import com.lorlebex.sdk.data.StatField;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DeviceInfo extends SdkUtils {

    /**
     * Reads the key from the manifest meta-data of the host app; without GET_META_DATA, metaData
     * is null.
     */
    protected static String getApiKey(Context context) {
        String apikey = "";
        try {
            // A missing package falls to the NameNotFound branch, and an app with no meta-data
            // falls to the NullPointer branch; both return the empty default.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = appInfo.metaData;
            // Bundle.getString yields null when the key is absent, so callers can receive null
            // here rather than the empty default.
            apikey = data.getString("com.lorlebex.ApiKey");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TL", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("TL", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        return apikey;
    }

    /**
     * Fills only fields whose names are listed below; any other name is left untouched. Location
     * is read once, before the loop, for every field.
     */
    protected static void fillStatFields(Context ctx, List<StatField> statFields) {
        HashMap latLng = getLocation(ctx);
        Iterator iterator = statFields.iterator();

        while (iterator.hasNext()) {
            StatField f = (StatField) iterator.next();
            switch (f.getName()) {
                case "longitude":
                    if (latLng != null) {
                        f.setValue(latLng.get("longitude").toString());
                    }
                    break;
                case "latitude":
                    if (latLng != null) {
                        f.setValue(latLng.get("latitude").toString());
                    }
                    break;
                case "carrier":
                    f.setValue(getCarrierName(ctx));
                    break;
                case "ip_address":
                    f.setValue(getIpAddress(true));
                    break;
                case "imei":
                    f.setValue(getImei(ctx));
                    break;
                case "phone_number":
                    f.setValue(getPhoneNumber(ctx));
                    break;
                case "device_id":
                    f.setValue(getAndroidId(ctx));
                    break;
                case "mac_address":
                    f.setValue(getMacAddress("wlan0"));
                    break;
            }
        }

    }

    /**
     * Returns the ANDROID_ID passed through shiftCharacters, or null when the setting is
     * unavailable.
     */
    public static String getAndroidId(Context ctx) {
        String encString;
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (androidId != null) {
            encString = shiftCharacters(androidId);
            androidId = encString;
        }

        return androidId;
    }

    // Lower-cases the input and shifts letters and digits forward by two, wrapping around.
    private static String shiftCharacters(String input) {
        String text = input.toLowerCase();
        StringBuffer c = new StringBuffer();
        int len = text.length();

        for (int i = 0; i < len; ++i) {
            char ch = text.charAt(i);
            if (ch >= 97 && ch <= 122) {
                ch = (char) (ch + 2);
                if (ch > 122) {
                    ch = (char) (ch - 26);
                }
            }

            // A shifted letter stays within 97 to 122, so it can never fall into this digit range
            // and be shifted a second time.
            if (ch >= 48 && ch <= 57) {
                ch = (char) (ch + 2);
                if (ch > 57) {
                    ch = (char) (ch - 10);
                }
            }

            c.append((char) ch);
        }

        return c.toString();
    }

    /**
     * Takes the first interface whose name matches case-insensitively, or the first interface of
     * all when the name is null. Returns "" when nothing matches, when there is no hardware
     * address, or on any exception.
     */
    protected static String getMacAddress(String interfaceName) {
        try {
            Iterator interfaces = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();

            label50:
            while (true) {
                NetworkInterface intf;
                do {
                    if (!interfaces.hasNext()) {
                        break label50;
                    }

                    intf = (NetworkInterface) interfaces.next();
                } while (interfaceName != null && !intf.getName().equalsIgnoreCase(interfaceName));

                byte[] mac = intf.getHardwareAddress();
                if (mac == null) {
                    return "";
                }

                StringBuilder buf = new StringBuilder();

                for (int idx = 0; idx < mac.length; ++idx) {
                    // Each byte becomes two uppercase hex digits and a colon, so {0x0A, 0xFF}
                    // gives "0A:FF:" before the trailing colon is removed.
                    buf.append(String.format("%02X:", mac[idx]));
                }

                // The guard keeps an empty address from failing here; it then yields "".
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }

                return buf.toString();
            }
        } catch (Exception ex) {
            ;
        }

        return "";
    }

    /**
     * Returns the first non-loopback address of the requested family across all interfaces, or ""
     * if there is none or on error.
     */
    protected static String getIpAddress(boolean useIPv4) {
        try {
            Iterator interfaces = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();

            while (interfaces.hasNext()) {
                NetworkInterface intf = (NetworkInterface) interfaces.next();
                Iterator addresses = Collections.list(intf.getInetAddresses()).iterator();

                while (addresses.hasNext()) {
                    InetAddress addr = (InetAddress) addresses.next();
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // 58 is ':', which only appears in IPv6 text forms.
                        boolean isIPv4 = sAddr.indexOf(58) < 0;
                        if (useIPv4) {
                            if (isIPv4) {
                                return sAddr;
                            }
                        } else if (!isIPv4) {
                            // 37 is '%'. The zone suffix is dropped, so "fe80::1%wlan0" becomes
                            // "FE80::1".
                            int delim = sAddr.indexOf(37);
                            return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ;
        }

        return "";
    }

    protected static boolean hasPhoneStatePermission(Context ctx) {
        return ctx.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns "" both when the permission is missing and when the device reports no ID.
     */
    protected static String getImei(Context ctx) {
        String imei = "";
        if (hasPhoneStatePermission(ctx)) {
            TelephonyManager telMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            imei = telMgr.getDeviceId();
            if (imei == null) {
                imei = "";
            }
        }

        return imei;
    }

    /**
     * A null from getLine1Number is passed through unchanged, unlike getImei.
     */
    protected static String getPhoneNumber(Context ctx) {
        String phoneNumber = "";
        if (hasPhoneStatePermission(ctx)) {
            TelephonyManager telMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            phoneNumber = telMgr.getLine1Number();
        }

        return phoneNumber;
    }

    protected static String getCarrierName(Context ctx) {
        TelephonyManager telMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr.getNetworkOperatorName();
    }

    /**
     * The map is never null. A coordinate that was never stored reads as 0.0.
     */
    protected static HashMap getLocation(Context ctx) {
        HashMap location = new HashMap();
        location.put("longitude", Prefs.getFloat(ctx, "gps_longitude", 0.0F));
        location.put("latitude", Prefs.getFloat(ctx, "gps_latitude", 0.0F));
        return location;
    }
}
