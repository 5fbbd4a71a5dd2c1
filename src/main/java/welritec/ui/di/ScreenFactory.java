package welritec.ui.di;

import he.i_2;
import router.ScreenRouter;

/**
 * One shared factory instance, yet every get() builds a new ScreenRouter through ScreenModule.
 */
@SuppressWarnings("rawtypes")
public final class ScreenFactory implements he.e_2 {
    public static ScreenFactory create() {
        return Holder.instance();
    }

    public static ScreenRouter provideScreenRouter() {
        return (ScreenRouter) i_2.e(ScreenModule.instance.newScreenRouter());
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
