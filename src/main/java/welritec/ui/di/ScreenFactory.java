/*
 * Dagger factory for ScreenRouter. create() returns the one instance held in Holder, and each
 * get() asks ScreenModule for a router.
 */
package welritec.ui.di;

import dagger.internal.Preconditions;
import router.ScreenRouter;

@SuppressWarnings("rawtypes")
public final class ScreenFactory implements dagger.internal.Factory {
    public static ScreenFactory create() {
        return Holder.instance();
    }

    public static ScreenRouter provideScreenRouter() {
        // Each call yields a new ScreenRouter; a null from newScreenRouter throws here.
        return (ScreenRouter) Preconditions.checkNotNullFromProvides(ScreenModule.instance.newScreenRouter());
    }

    @Override
    public ScreenRouter get() {
        return provideScreenRouter();
    }

    public abstract static class Holder {
        private static final ScreenFactory instance = new ScreenFactory();

        public static ScreenFactory instance() {
            return instance;
        }
    }
}
