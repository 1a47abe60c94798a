/*
 * Builds the roster screen and the profile edit and save flow. For the index route it resolves,
 * for each group conversation in the roster, its session service, view handler, history store and
 * group repository through ConnectionManager into parallel arrays, then passes them to
 * RosterController with one RequestState target per roster action. Editing a profile opens a
 * mutable session, saves it back through the roster and shows a profile editor that finishes on
 * the save route. Unknown route ids are logged and return null.
 */
package unnamed;

import java.util.List;
import java.util.Vector;

import app.route.SaveAccountRouteDelegate;
import app.services.ScreenLockProvider;
import util.ArgsBundle;

public class RosterRouteController extends BaseRouteController {

    public static boolean rosterEnabled;
    public static boolean initialized;
    public static boolean refreshing;

    @Override
    public Route create(DisplayName route, ArgsBundle args) {
        if (route == RouteIds.indexRoute) {
            List<Account2> conversations = AppConfig.getInstance().getRoster().getGroupConversations();

            // The five arrays are filled in parallel, so index i of each belongs to the same
            // conversation.
            final Account2[] accountsArray = (Account2[]) new Account2[conversations.size()];
            final ChatSessionService[] connectionsArray = new ChatSessionService[conversations.size()];
            final ViewHandler[] handlersArray = new ViewHandler[conversations.size()];
            final ChatHistoryStore[] storesArray = new ChatHistoryStore[conversations.size()];
            final GroupChatRepository[] groupRepositories = new GroupChatRepository[conversations.size()];

            Vector vector = new Vector();
            int i = 0;
            // The same account is retried until its services can be resolved.
            while (i < conversations.size()) {
                Account2 conversation = (Account2) conversations.get(i);
                try {
                    connectionsArray[i] = ConnectionManager.getSettings(conversation);
                    handlersArray[i] = ConnectionManager.getProfile(conversation);
                    storesArray[i] = ConnectionManager.getStatus(conversation);
                    groupRepositories[i] = ConnectionManager.getSession(conversation);
                    accountsArray[i] = conversation;
                    // The index moves on only after all four lookups succeed, so a failure leaves
                    // no array half filled for that slot.
                    i++;
                } catch (IllegalArgumentException ex) {
                    try {
                        // A 1 ms pause between attempts; an interrupt is ignored and the retry
                        // goes on.
                        Thread.sleep(1);
                    } catch (java.lang.InterruptedException e) {
                    }
                }
            }

            // The stored page number, or -1 when the caller passed none.
            int currentPage = (Integer) args.get("current page", -1);

            RequestState routeAddBook = new RequestState(Routes.routeAddressBook, RouteIds.invitePhonebookRoute, new ArgsBundle());

            // True only when the check flag is on, the screen lock is not active, and setup is
            // past stage 1.
            boolean wasAlive = false;
            if (SetupRouteController.skipCheck && !ScreenLockProvider.get().isActive()) {
                if (AppConfig.getInstance().getSetupStage() != 1) {
                    wasAlive = true;
                }
            }
            // The targets are positional and must follow RosterController's constructor order;
            // some actions share a route, e.g. both chat actions open the chat route and two
            // actions block a contact.
            RosterController rosterController = new RosterController(
                    new RequestState(Routes.routeChat, RouteIds.chatRoute, new ArgsBundle()),
                    new RequestState(Routes.routeChat, RouteIds.chatRoute, new ArgsBundle()),
                    new RequestState(Routes.routeCall, RouteIds.callRoute, new ArgsBundle()),
                    new RequestState(Routes.routeChat, RouteIds.chatHistoryRoute, new ArgsBundle()),
                    new RequestState(Routes.routeContact, RouteIds.addContactRoute, new ArgsBundle()),
                    new RequestState(Routes.routeContact, RouteIds.removeContactRoute, new ArgsBundle()),
                    new RequestState(Routes.routeContact, RouteIds.acceptContactSubscriptionRoute, new ArgsBundle()),
                    new RequestState(Routes.routeContact, RouteIds.updateContactRoute, new ArgsBundle()),
                    new RequestState(Routes.routeRoster, RouteIds.editProfileRoute, new ArgsBundle()),
                    new RequestState(Routes.routePreferences, RouteIds.indexRoute, new ArgsBundle()),
                    new RequestState(Routes.routePreferences, RouteIds.subscriptionViewRoute, new ArgsBundle()),
                    new RequestState(
                            Routes.routeContact, RouteIds.removeContactRoute, new ArgsBundle()),
                    routeAddBook,
                    new RequestState(Routes.routeContact, RouteIds.blockContactRoute, new ArgsBundle()),
                    new RequestState(Routes.routeContact, RouteIds.cancelContactSubscriptionRoute, new ArgsBundle()),
                    new RequestState(Routes.routeContact, RouteIds.blockContactRoute, new ArgsBundle()),
                    new RequestState(Routes.routeContact, RouteIds.rejectContactSubscriptionRoute, new ArgsBundle()),
                    new RequestState(Routes.routeChat, RouteIds.clearChatRoute, new ArgsBundle()),
                    new RequestState(Routes.routeChat, RouteIds.deleteChatRoute, new ArgsBundle()),
                    accountsArray, handlersArray, storesArray, connectionsArray, currentPage, wasAlive, (String[]) vector.toArray(new String[vector.size()]),
                    new RequestState(Routes.routeGroupChat, RouteIds.newGroupChatRoute, new ArgsBundle()),
                    groupRepositories,
                    new RequestState(Routes.routeGroupChat, RouteIds.editGroupChatRoute, new ArgsBundle()),
                    new RequestState(Routes.routeGroupChat, RouteIds.selectContactRoute, new ArgsBundle()),
                    new RequestState(Routes.routeGroupChat, RouteIds.deleteRoute, new ArgsBundle()),
                    new RequestState(Routes.routeGroupChat, RouteIds.exitRoute, new ArgsBundle()),
                    new RequestState(Routes.routeGroupChat, RouteIds.rejoinGroupChatRoute, new ArgsBundle()));
            return rosterController;
        } else if (route == RouteIds.editProfileRoute || route == RouteIds.editXmppProfileRoute) {
            // The account from the args is opened as a mutable session, and the profile editor
            // edits that session.
            final MutableAccount account = AppConfig.getInstance().getRoster().openSession((Account2) args.get("account", (Object) null));
            removeAccount(account);
            // The editor saves through saveProfileRoute, never reports an oversized avatar at
            // start, and gets its setup flag only for the XMPP profile route.
            return createRosterRoute(account, RouteIds.saveProfileRoute, false, route == RouteIds.editXmppProfileRoute);
        } else if (route == RouteIds.saveProfileRoute) {
            // Saves the edited account and then returns to the roster index.
            return new SaveAccountRouteDelegate((MutableAccount) args.get("account", (Object) null),
                                                new RequestState(Routes.routeRoster, RouteIds.indexRoute, null));
        }

        Log2.error("RosterRouteController cannot handle route action: " + route);

        return null;
    }

    /**
     * Writes the given session back to the roster through saveSession.
     */
    private void removeAccount(MutableAccount account) {
        final ConversationStore roster = AppConfig.getInstance().getRoster();
        roster.saveSession(account);
    }

    /**
     * Name, status and avatar get mode 2 and phone and email mode 1; the editor's three targets
     * are the given head route, the avatar editor and the roster index.
     */
    private EditProfileViewController createRosterRoute(MutableAccount account, DisplayName headRoute, boolean avatarTooBig, boolean setup) {
        FieldPolicy options = new FieldPolicy();
        options.setNameMode(2);
        options.setStatusMode(2);
        options.setAvatarMode(2);
        options.setPhoneMode(1);
        options.setEmailMode(1);
        final EditProfileViewController editProfilePresenter = new EditProfileViewController(options, account,
                new RequestState(Routes.routeRoster, headRoute, new ArgsBundle()),
                new RequestState(Routes.routeRoster, RouteIds.editAvatarRoute, new ArgsBundle()),
                new RequestState(Routes.routeRoster, RouteIds.indexRoute, new ArgsBundle()), setup);
        editProfilePresenter.setAvatarTooBig(avatarTooBig);
        return editProfilePresenter;
    }
}
