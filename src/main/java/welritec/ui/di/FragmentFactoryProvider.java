/*
 * Builds LoggingFragmentFactory instances for the injection graph. The constructor keeps a map
 * provider and a logger-factory provider, and each get() reads both and passes them to
 * createFactory.
 */
package welritec.ui.di;

import java.util.Map;

import javax.inject.Provider;

import logger.LoggerFactory;

@SuppressWarnings("rawtypes")
public final class FragmentFactoryProvider implements dagger.internal.Factory {
    /**
     * Both providers are raw, so get() casts their values to Map and LoggerFactory.
     */
    private final Provider withoutArgsProvider;
    private final Provider loggerFactoryProvider;

    public FragmentFactoryProvider(Provider withoutArgsProvider, Provider loggerFactoryProvider) {
        this.withoutArgsProvider = withoutArgsProvider;
        this.loggerFactoryProvider = loggerFactoryProvider;
    }

    public static LoggingFragmentFactory createFactory(Map withoutArgs, LoggerFactory loggerFactory) {
        return new LoggingFragmentFactory(withoutArgs, loggerFactory);
    }

    public static FragmentFactoryProvider create(Provider withoutArgsProvider, Provider loggerFactoryProvider) {
        return new FragmentFactoryProvider(withoutArgsProvider, loggerFactoryProvider);
    }

    /**
     * Returns a new factory on every call and reads both providers again each time.
     */
    @Override
    public LoggingFragmentFactory get() {
        return createFactory((Map) this.withoutArgsProvider.get(), (LoggerFactory) this.loggerFactoryProvider.get());
    }
}
