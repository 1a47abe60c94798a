package unnamed;

public class RouteFactory extends BaseRouteController {
    @Override
    public Route resolve(DisplayName route, Common.ArgsBundle args) {
        if (route == RouteIds.invitePhonebookRoute) {
            RequestState routeBack = (RequestState) args.get("routeBack",
                    new RequestState(Routes.routeRoster, RouteIds.indexRoute, new Common.ArgsBundle()));
            return new ListPresenter(
                    new RequestState(
                            Routes.routeAddressBook, RouteIds.sendInvitationRoute, new Common.ArgsBundle()),
                    routeBack);
        }
        return null;
    }
}
