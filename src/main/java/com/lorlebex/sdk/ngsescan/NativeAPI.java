package com.lorlebex.sdk.ngsescan;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Computes the hmc sent with a deep scan. Despite the name it is plain Java; no native library is
 * loaded.
 */
public class NativeAPI {
	/**
	 * Returns the SHA-256 of the whole file as 64 uppercase hex digits, or "" when the file cannot
	 * be read. The context is not used.
	 */
	public static String computeHmc(Context context, String apkPath) {
		InputStream is = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			is = new FileInputStream(apkPath);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1)
				digest.update(buffer, 0, n);
			return String.format("%064X", new BigInteger(1, digest.digest()));
		} catch (Exception e) {
			return "";
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
