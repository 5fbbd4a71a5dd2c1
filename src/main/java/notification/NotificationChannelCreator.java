/*
 * Registers the app's default notification channel with default importance, taking its display
 * name from a string resource. It also supplies the fixed channel ID that notifications must use
 * to post to that channel.
 */
package notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.content.ContextCompat;

import com.sysaren.android.app.R;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class NotificationChannelCreator {
    public static final NotificationChannelCompanion Companion = new NotificationChannelCompanion(null);
    public final Context context;

    public NotificationChannelCreator(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    public final void createChannel() {
        String string = this.context.getString(R.string.notification_channel_name);
        Intrinsics.checkNotNullExpressionValue(string, "context.getString(R.stri…otification_channel_name)");
        // 3 == NotificationManager.IMPORTANCE_DEFAULT
        NotificationChannel notificationChannel = new NotificationChannel(getChannelId(), string, 3);
        NotificationManager notificationManager = (NotificationManager) ContextCompat.getSystemService(this.context, NotificationManager.class);
        // If the system service is unavailable, the channel is silently not created.
        if (notificationManager != null) {
            // Calling this again with the same ID adds no second channel; the system keeps one
            // channel per ID and may update its name.
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public final String getChannelId() {
        return "ru.mail.vkpns.default_notification_channel";
    }

    public static final class NotificationChannelCompanion {
        public NotificationChannelCompanion() {
        }

        public NotificationChannelCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
