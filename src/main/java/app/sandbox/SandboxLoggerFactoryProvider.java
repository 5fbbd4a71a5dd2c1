/*
 * Dagger factory for SandboxLoggerFactory. It keeps providers for the ExternalLoggerFactory and
 * the sandbox flag, and on each get() it resolves both and builds a new SandboxLoggerFactory
 * through createInstance.
 */
package app.sandbox;

import app.logging.ExternalLoggerFactory;
import app.logging.SandboxFlag;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SandboxLoggerFactoryProvider implements Factory {
  private final Provider loggerFactoryProvider;

  private final Provider sandboxFlagProvider;

  public SandboxLoggerFactoryProvider(Provider loggerFactoryProvider, Provider sandboxFlagProvider) {
    this.loggerFactoryProvider = loggerFactoryProvider;
    this.sandboxFlagProvider = sandboxFlagProvider;
  }

  public static SandboxLoggerFactory createInstance(ExternalLoggerFactory externalLoggerFactory, SandboxFlag flag) {
    return new SandboxLoggerFactory(externalLoggerFactory, flag);
  }

  public static SandboxLoggerFactoryProvider create(Provider loggerFactoryProvider, Provider sandboxFlagProvider) {
    return new SandboxLoggerFactoryProvider(loggerFactoryProvider, sandboxFlagProvider);
  }

  @Override
  public SandboxLoggerFactory get() {
    // Provider results are cast without checks, so a wrong binding fails with ClassCastException.
    // A null factory or flag is tolerated by SandboxLoggerFactory and SandboxLogger.
    return createInstance((ExternalLoggerFactory) loggerFactoryProvider.get(), (SandboxFlag) sandboxFlagProvider.get());
  }
}
