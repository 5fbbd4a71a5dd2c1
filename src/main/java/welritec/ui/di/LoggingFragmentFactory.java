package welritec.ui.di;

import java.util.Map;

import logger.LoggerFactory;
import te.t_2;

/**
 * Passes the view-model map and logger factory to BaseFragmentFactory unchanged.
 */
@SuppressWarnings("rawtypes")
public final class LoggingFragmentFactory extends BaseFragmentFactory {

    public LoggingFragmentFactory(Map withoutArgs, LoggerFactory loggerFactory) {
        super(withoutArgs, loggerFactory);
        t_2.e(withoutArgs, "withoutArgs");
        t_2.e(loggerFactory, "loggerFactory");
    }
}
