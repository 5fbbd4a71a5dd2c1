/*
 * Forwards a request to store a notification id to its data source.
 */
package push.usecase;

import datasource.NotificationIdSource;

import kotlin.coroutines.Continuation;

import kotlin.jvm.internal.Intrinsics;

public final class NotificationIdUseCase {
    public final NotificationIdSource notificationIdSource;

    public NotificationIdUseCase(NotificationIdSource notificationIdSource) {
        Intrinsics.checkNotNullParameter(notificationIdSource, "notificationIdDataSource");
        this.notificationIdSource = notificationIdSource;
    }

    public final Object setNotificationId(int i, Continuation continuation) {
        // The int and the continuation pass straight through, and a suspended marker is returned
        // untouched.
        return this.notificationIdSource.setNotificationId(i, continuation);
    }
}
