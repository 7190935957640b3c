package com.lorlebex.sdk.service;

import android.content.Context;

import com.lorlebex.sdk.SdkUtils;

public class CoarseLocationChecker extends SdkUtils{
	
	/**
	 * A result of 0 is PackageManager.PERMISSION_GRANTED; any other value means denied.
	 */
	protected static boolean hasCoarseLocationPermission(Context context) {
		return context.checkCallingOrSelfPermission(
				"android.permission.ACCESS_COARSE_LOCATION") == 0;
	}
}
