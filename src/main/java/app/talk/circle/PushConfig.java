/*
 * Checks whether Google's push can be used and sets up the default Firebase app; isEnabled is true
 * only after initialize has run on a device where isFcmConfigured holds.
 */
package app.talk.circle;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

/**
 * Google's push (FCM): usable when the app carries its Firebase options and Google Play services
 * are on the device.
 */
public class PushConfig {

	public static boolean isFcmConfigured(Context ctx) {
		try {
			// fromResource gives null when the app's resources lack the Firebase options; any
			// throwable, such as missing classes, counts as unavailable.
			return FirebaseOptions.fromResource(ctx) != null &&
					GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS;
		} catch (Throwable e) {
			return false;
		}
	}

	public static void initialize(Context ctx) {
		// The check keeps repeated calls from initializing the Firebase app more than once.
		if (FirebaseApp.getApps(ctx).isEmpty()) {
			FirebaseApp.initializeApp(ctx);
		}
	}

	// push is on once the Firebase app is set up
	public static boolean isEnabled(Context ctx) {
		return isFcmConfigured(ctx) && !FirebaseApp.getApps(ctx).isEmpty();
	}
}
