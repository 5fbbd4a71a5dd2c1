// Stand-in for the pay SDK's logger that the host app hands in (app.logging); SandboxLogger calls it.
package app.logging;

import kotlin.jvm.functions.Function0;

public interface ExternalLogger {
    void d(Throwable th, Function0 message);

    void e(Throwable th, Function0 message);

    void i(Throwable th, Function0 message);

    void v(Throwable th, Function0 message);
}
