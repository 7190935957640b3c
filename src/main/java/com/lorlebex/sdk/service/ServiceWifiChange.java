/*
 * Handles network-change intents and, when the NetworkInfo they carry reports a connection, builds
 * a SafeWifiResult for the current network and broadcasts it with this app's package name. The
 * network's security flags come from the first scan result whose SSID matches the connected one
 * once its quotes are removed. The result is marked unsafe only when those flags exist and name
 * none of WEP, WPA or RSN.
 */
package com.lorlebex.sdk.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lorlebex.sdk.wifi.SafeWifiResult;

import java.util.List;

public class ServiceWifiChange extends IntentService {


	public ServiceWifiChange() {
		super("ServiceWifiChange");
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo != null && networkInfo.isConnected()) {
        	SafeWifiResult result = new SafeWifiResult();
            WifiManager wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifi.getConnectionInfo();
            String currentselectedSSID = wifiInfo.getSSID();//retrieve current associated SSID
            if(currentselectedSSID != null){
                // getSSID returns a UTF-8 name wrapped in double quotes, while ScanResult.SSID is
                // bare, so the quotes are removed only for matching; the quoted value is what gets
                // sent.
                String unquotedSSID = currentselectedSSID.replace("\"", "");
                List<ScanResult> wifiList = wifi.getScanResults();
                // Stays empty when no scan result matches, and the check below then treats the
                // network as safe.
                String capability = "";
                if(wifiList!=null){
	                for(ScanResult thisScanResult:wifiList){
	                    if(thisScanResult.SSID.equals(unquotedSSID)){
	                    	capability = thisScanResult.capabilities;
	                        break;
	                    }
	                }
                }
                // A network whose capabilities name no WEP, WPA or RSN security, such as "[ESS]" or
                // "[WPS][ESS]", is open and marked unsafe.
                boolean safe = capability.isEmpty() || capability.matches(".*(WEP|WPA|RSN).*");
                result.setSsid(currentselectedSSID);
                result.setSafe(safe);
                result.setCapabilities(capability);
	            if (result != null) {
					// Receivers find the result under the SafeWifiResult extra and the sending app
					// under AppId.
					Intent safeWifiIntent = new Intent("com.lorlebex.cloudscan.SAFE_WIFI");
					safeWifiIntent.putExtra("SafeWifiResult", result);
                    safeWifiIntent.putExtra("AppId", this.getPackageName());
					this.sendBroadcast(safeWifiIntent);
	            }
            }
        }
	}
}
