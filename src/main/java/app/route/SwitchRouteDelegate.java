package app.route;

import unnamed.ApplicationHost;
import unnamed.RequestState;
import unnamed.Route;
import unnamed.RouteIds;
import unnamed.Routes;

import util.ArgsBundle;

/**
 * Asks for the screen lock first; the lock screen goes on to the "next route" of the arguments
 * (or back to "routeBack").
 */
public class SwitchRouteDelegate implements Route {
    private final ArgsBundle args;

    public SwitchRouteDelegate(ArgsBundle args) {
        this.args = args;
    }

    @Override
    public void navigate(ApplicationHost host) {
        host.attachRequestState(new RequestState(Routes.routeSetup, RouteIds.openScreenLockRoute, args));
    }
}
