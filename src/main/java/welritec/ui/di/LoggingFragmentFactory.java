/*
 * Passes the map and logger factory to BaseFragmentFactory first; the null checks run only after
 * the superclass constructor has received them.
 */
package welritec.ui.di;

import java.util.Map;

import logger.LoggerFactory;
import kotlin.jvm.internal.Intrinsics;

@SuppressWarnings("rawtypes")
public final class LoggingFragmentFactory extends BaseFragmentFactory {

    public LoggingFragmentFactory(Map withoutArgs, LoggerFactory loggerFactory) {
        super(withoutArgs, loggerFactory);
        Intrinsics.checkNotNullParameter(withoutArgs, "withoutArgs");
        Intrinsics.checkNotNullParameter(loggerFactory, "loggerFactory");
    }
}
