/*
 * Reports whether the calling process, or this app itself, holds the coarse location permission;
 * ServiceLocation checks it before asking for updates.
 */
package com.lorlebex.sdk.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.lorlebex.sdk.SdkUtils;

public class CoarseLocationChecker extends SdkUtils{
	
	protected static boolean hasCoarseLocationPermission(Context context) {
		return context.checkCallingOrSelfPermission(
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
}
