// Stand-in for the pay UI's screen router, which welritec.ui.di.ScreenModule creates.
package router;

public final class ScreenRouter {
}
