// Stand-in for the VK push SDK's activity lifecycle source, which push.usecase.ActivityLifecycleUseCase
// subscribes to.
package datasource;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public interface ActivityLifecycleDataSource {
    void subscribe(Function2 onCreated, Function1 onStarted, Function1 onResumed, Function1 onPaused, Function1 onStopped, Function2 onSaveInstanceState, Function1 onDestroyed);
}
