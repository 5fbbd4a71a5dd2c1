/*
 * Stateless: the private constructor blocks instances, and create hands its arguments straight to
 * the NotificationChannel constructor.
 */
package compat;

import android.app.NotificationChannel;

/**
 * Notification channels (API 26+), made apart from their callers so that older releases never
 * load NotificationChannel.
 */
public final class NotificationChannels {
	private NotificationChannels() {}

	public static NotificationChannel create(String id, CharSequence name, int importance) {
		return new NotificationChannel(id, name, importance);
	}
}
