// Stand-in for the VK push SDK's notification id store (a suspend call), set by
// push.usecase.NotificationIdUseCase.
package datasource;

import kotlin.coroutines.Continuation;

public interface NotificationIdSource {
    Object setNotificationId(int id, Continuation continuation);
}
