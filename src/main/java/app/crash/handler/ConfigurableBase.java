package app.crash.handler;

import ef.f2_2;
import ef.s0_2;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ConfigurableBase extends f2_2 implements s0_2 {
    private ConfigurableBase() {
    }

    /**
     * The marker argument is ignored. It only keeps this overload distinct from the private
     * constructor.
     */
    public ConfigurableBase(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }
}
