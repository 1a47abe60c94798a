/*
 * Builds routes by route id; only the invite-from-phonebook id is handled, and every other id
 * gives null.
 */
package unnamed;

import util.ArgsBundle;

public class RouteFactory extends BaseRouteController {
    @Override
    public Route create(DisplayName route, ArgsBundle args) {
        if (route == RouteIds.invitePhonebookRoute) {
            // The return route comes from the "routeBack" argument, with a roster/index
            // RequestState over an empty bundle given to args.get as the default.
            RequestState routeBack = (RequestState) args.get("routeBack",
                    new RequestState(Routes.routeRoster, RouteIds.indexRoute, new ArgsBundle()));
            // The presenter targets the address book's send-invitation route and keeps the return
            // route for later.
            return new ListPresenter(
                    new RequestState(
                            Routes.routeAddressBook, RouteIds.sendInvitationRoute, new ArgsBundle()),
                    routeBack);
        }
        return null;
    }
}
