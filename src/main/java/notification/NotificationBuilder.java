/*
 * Declares how one notification is built from text, icons, an optional color, a tap action, a
 * channel and a request code.
 */
package notification;

import android.app.Notification;
import android.graphics.Bitmap;

public interface NotificationBuilder {
    Notification build(String title, String body, Bitmap appIcon, int iconRes, Integer color, String intentAction, String channelId, int pendingIntentRequestCode);
}
