/*
 * Abstract MainCoroutineDispatcher that also implements Delay; subclasses can construct it only
 * through the marker-taking constructor.
 */
package app.crash.handler;

import kotlinx.coroutines.Delay;
import kotlinx.coroutines.MainCoroutineDispatcher;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ConfigurableBase extends MainCoroutineDispatcher implements Delay {
    private ConfigurableBase() {
    }

    public ConfigurableBase(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }
}
