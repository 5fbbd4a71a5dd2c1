/*
 * Builds auto-cancelling notifications with NotificationCompat. build sets the text, the small
 * icon, an optional color and an optional large picture. It also attaches a PendingIntent from
 * createPendingIntent, which opens an activity of this app for the given action.
 */
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import intents.IntentMarker;
import kotlin.jvm.internal.Intrinsics;

public final class NotificationBuilderImpl implements NotificationBuilder {
    public final Context context;

    public NotificationBuilderImpl(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    @Override
    public Notification build(String title, String body, Bitmap appIcon, int iconRes, Integer color, String intentAction, String channelId, int pendingIntentRequestCode) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(intentAction, "intentAction");
        Intrinsics.checkNotNullParameter(channelId, "channelId");
        // The channelId must name a channel that has already been created, for example by
        // NotificationChannelCreator; on Android 8 and later the system will not post to a missing
        // channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, channelId);
        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setContentIntent(createPendingIntent(pendingIntentRequestCode, intentAction));
        builder.setSmallIcon(iconRes);
        // A null color keeps the platform default, and a null appIcon leaves out both the large
        // icon and the expanded picture.
        if (color != null) {
            builder.setColor(color.intValue());
        }
        if (appIcon != null) {
            applyLargeIcon(builder, appIcon);
        }
        builder.setAutoCancel(true);
        Notification notification = builder.build();
        Intrinsics.checkNotNullExpressionValue(notification, "Builder(context, channel\u2026l(true)\n        }.build()");
        return notification;
    }

    public final PendingIntent createPendingIntent(int pendingIntentRequestCode, String intentAction) {
        Intent intent;
        // For the MAIN action the app's launcher intent is used, so a tap opens the app's entry
        // activity. If the package has no launcher activity, a bare intent with that action is
        // used instead.
        if (Intrinsics.areEqual(intentAction, "android.intent.action.MAIN")) {
            intent = this.context.getPackageManager().getLaunchIntentForPackage(this.context.getPackageName());
            if (intent == null) {
                intent = new Intent(intentAction);
            }
        } else {
            intent = new Intent(intentAction);
        }
        IntentMarker.Companion.forTag("mock").mark(intent, pendingIntentRequestCode);
        // Restricting the intent to this package means only this app's activities can receive it.
        intent.setPackage(this.context.getPackageName());
        // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK
        intent.setFlags(268468224);
        // The request code also keys the PendingIntent. Notifications with the same code and an
        // equal intent share one PendingIntent, and its extras are replaced.
        PendingIntent activity = PendingIntent.getActivity(this.context, pendingIntentRequestCode, intent, getPendingIntentFlags());
        Intrinsics.checkNotNullExpressionValue(activity, "getActivity(\n           …ngIntentFlags()\n        )");
        return activity;
    }

    public final void applyLargeIcon(NotificationCompat.Builder builder, Bitmap bitmap) {
        builder.setLargeIcon(bitmap);
        // The bitmap becomes the expanded picture, and the null large icon hides the duplicate
        // thumbnail while the notification is expanded.
        builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null));
    }

    public final int getPendingIntentFlags() {
        // FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT
        return 201326592;
    }
}
