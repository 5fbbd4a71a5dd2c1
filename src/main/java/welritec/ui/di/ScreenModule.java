/*
 * Single shared module instance; newScreenRouter builds a new ScreenRouter on each call.
 */
package welritec.ui.di;

import router.ScreenRouter;

public final class ScreenModule {
    public static final ScreenModule instance = new ScreenModule();

    public final ScreenRouter newScreenRouter() {
        return new ScreenRouter();
    }

    private ScreenModule() {
    }
}
