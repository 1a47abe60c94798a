package unnamed;

import util.ArgsBundle;

/**
 * Routes of Routes.routeProfile. No request is sent to it: the profile routes are handled by RosterRouteController.
 */
public class ProfileRouteController extends BaseRouteController {
    @Override
    public Route create(DisplayName route, ArgsBundle args) {
        Log2.error("ProfileRouteController cannot handle route action: " + route);

        return null;
    }
}
