package com.lorlebex.sdk.ngsescan;

import android.content.Context;

/**
 * Prepares what the deep-scan extractor needs before the first scan.
 */
public class NgsInitializer {
	public static void initialize(Context context) {
		// Nothing to prepare: the extractor and the hmc are plain Java and need no native library.
	}
}
