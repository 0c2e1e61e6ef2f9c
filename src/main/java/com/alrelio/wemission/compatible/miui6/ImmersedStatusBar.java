package com.alrelio.wemission.compatible.miui6;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * Lets a screen draw under a translucent status bar where the platform has one.
 */
public class ImmersedStatusBar {

	/**
	 * @param darkIcons dark status-bar icons, for a light screen behind the bar
	 * @return true exactly when the status bar was made translucent; callers then pad their top
	 *         bars by the status bar's height
	 */
	public static boolean openImmersedStatusBar(Activity activity, boolean darkIcons) {
		// FLAG_TRANSLUCENT_STATUS exists from KitKat (API 19); older versions keep an opaque bar.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return false;
		}
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// The light-bar flag needs API 23. On 19 to 22 darkIcons is ignored, yet true is still
		// returned.
		if (darkIcons && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			View decorView = activity.getWindow().getDecorView();
			decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}
		return true;
	}
}
