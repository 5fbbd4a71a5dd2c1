/*
 * Creates a SandboxLogger for each requested tag; all the loggers share one sandbox flag.
 */
package app.sandbox;

import app.logging.ExternalLoggerFactory;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.logging.SandboxFlag;

import kotlin.jvm.internal.Intrinsics;

public final class SandboxLoggerFactory implements LoggerFactory {
  private final ExternalLoggerFactory loggerFactory;

  private final SandboxFlag sandboxFlag;

  public SandboxLoggerFactory(ExternalLoggerFactory externalLoggerFactory, SandboxFlag flag) {
    loggerFactory = externalLoggerFactory;
    sandboxFlag = flag;
  }

  /**
   * A new logger is built on every call. Without an ExternalLoggerFactory the logger gets a null
   * ExternalLogger and drops all messages; otherwise the tag is passed to getLogger.
   */
  @Override
  public Logger get(String str) {
    Intrinsics.checkNotNullParameter(str, "tag");
    ExternalLoggerFactory factory = loggerFactory;
    return new SandboxLogger(sandboxFlag, factory == null ? null : factory.getLogger(str));
  }
}
