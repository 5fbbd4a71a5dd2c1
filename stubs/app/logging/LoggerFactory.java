// Stand-in for the pay SDK's logger factory interface (app.logging), which SandboxLoggerFactory implements.
package app.logging;

public interface LoggerFactory {
    Logger get(String tag);
}
