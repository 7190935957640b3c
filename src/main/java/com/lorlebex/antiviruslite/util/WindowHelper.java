/*
 * Converts dp to pixels with the system display density and tints the status bar through
 * SystemBarTintManager. On KitKat and later it first sets the translucent-status window flag so
 * the tint view can show behind the bar.
 */
package com.lorlebex.antiviruslite.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;

public class WindowHelper {
	public static int dpToPx(int dp) {
		// Rounds to the nearest pixel; for example 10 dp at density 1.5 gives 15.
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static void setStatusBarTint(Activity activity, int color) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				WindowHelper.setTranslucentStatus(activity, true);
			}
			SystemBarTintManager tintManager = new SystemBarTintManager(activity);
			tintManager.setStatusBarTintEnabled(true);
			// The color argument is passed on as a resource id, not a color value.
			tintManager.setStatusBarTintResource(color);
		} catch (Exception e) {

		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void setTranslucentStatus(Activity activity, boolean on) {
		Window win = activity.getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			// Clears only the translucent-status bit and leaves the other window flags as they
			// were.
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}
}
