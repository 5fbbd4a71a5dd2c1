// Stand-in for the pay SDK's sandbox switch (app.logging), read by SandboxLogger.
package app.logging;

public interface SandboxFlag {
    boolean isSandbox();
}
