// Stand-in for the pay UI's base fragment factory, which LoggingFragmentFactory extends: it makes
// fragments the default FragmentFactory way.
package welritec.ui.di;

import androidx.fragment.app.FragmentFactory;

import java.util.Map;

import logger.LoggerFactory;

public class BaseFragmentFactory extends FragmentFactory {
    public BaseFragmentFactory(Map withoutArgs, LoggerFactory loggerFactory) {
    }
}
