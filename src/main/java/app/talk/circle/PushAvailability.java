/*
 * Reports whether Huawei's push can be used, which depends only on the HMS Core package being
 * installed.
 */
package app.talk.circle;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Huawei's push (HMS): usable when HMS Core is installed.
 */
public class PushAvailability {
	static final String HMS_CORE = "com.huawei.hwid";

	public static boolean isHmsAvailable(Context ctx) {
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent; any
			// installed version counts.
			ctx.getPackageManager().getPackageInfo(HMS_CORE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// a new token is taken only while HMS can deliver pushes
	public static boolean isAvailable(Context ctx) {
		return isHmsAvailable(ctx);
	}
}
