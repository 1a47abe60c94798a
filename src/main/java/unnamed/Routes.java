/*
 * Names each route family and binds it to the class that builds its screens; RequestState targets
 * elsewhere pair one of these constants with a RouteIds value.
 */
package unnamed;

public final class Routes {
    public final static NamedClass routeRoster = new NamedClass("roster", RosterRouteController.class);
    public final static NamedClass routeProfile = new NamedClass("profile", ProfileRouteController.class);
    public final static NamedClass routeSetup = new NamedClass("setup", SetupRouteController.class);
    public final static NamedClass routeContact = new NamedClass("contact", ContactRouteController.class);
    /**
     * The class need not match the family name: "chat" is served by AccountActionHandler and
     * "address book" by RouteFactory.
     */
    public final static NamedClass routeChat = new NamedClass("chat", AccountActionHandler.class);
    public final static NamedClass routeGroupChat = new NamedClass("groupchat", GroupChatRouteController.class);
    public final static NamedClass routePreferences = new NamedClass("preferences", PreferencesRouteController.class);
    public final static NamedClass routeAddressBook = new NamedClass("address book", RouteFactory.class);
    public final static NamedClass routeCall = new NamedClass("call", CallPresenterFactory.class);
}
