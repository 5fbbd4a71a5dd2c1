// Stand-in for the pay SDK's factory of host loggers (app.logging), used by SandboxLoggerFactory.
package app.logging;

public interface ExternalLoggerFactory {
    ExternalLogger getLogger(String tag);
}
