// Stand-in for the pay SDK's logger interface (app.logging), which SandboxLogger implements.
package app.logging;

import kotlin.jvm.functions.Function0;

public interface Logger {
    void error(Throwable th, Function0 message);

    void verbose(Throwable th, Function0 message);

    void info(Throwable th, Function0 message);

    void debug(Throwable th, Function0 message);
}
