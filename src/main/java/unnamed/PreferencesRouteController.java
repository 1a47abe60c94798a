/*
 * Maps each preferences route id to the screen or delegate that handles it, wiring each screen's
 * actions as RequestState targets that pair a route family from Routes with a route id and
 * optional arguments. Route ids are compared by reference with ==. Some branches read their inputs
 * from the args bundle under fixed keys such as "account", "next route" and "routeBack", and fall
 * back to defaults when a key is absent. Unknown ids, and errorRoute after it logs, return null.
 */
package unnamed;

import app.route.ClearAccountRouteDelegate;
import app.route.SwitchRouteDelegate;
import app.services.ScreenLockProvider;
import util.ArgsBundle;

public class PreferencesRouteController extends BaseRouteController {
	@Override
	public Route create(DisplayName route, ArgsBundle args) {
		// A null bundle is replaced so that the args.get and args.put calls below always have a
		// bundle to work on.
		if (args == null) {
			args = new ArgsBundle();
		}
		if (route == RouteIds.indexRoute) {
			// The first two actions of the options screen share one target, the roster index.
			RequestState routeRoster = new RequestState(Routes.routeRoster, RouteIds.indexRoute, null);
			OptionsScreen screen = new OptionsScreen();
			screen.setRouteOne(routeRoster);
			screen.setRouteTwo(routeRoster);
			// Setup entry is told where to go when it finishes (chat options) and where Back leads
			// (the preferences index).
			screen.setRouteFour(new RequestState(Routes.routeSetup, RouteIds.setupEntryRoute, new ArgsBundle()
				.put("next route", new RequestState(Routes.routePreferences, RouteIds.chatOptionsRoute, new ArgsBundle()))
				.put("routeBack", new RequestState(Routes.routePreferences, RouteIds.indexRoute, null))));
			screen.setRouteSeven(new RequestState(Routes.routePreferences, RouteIds.setupXmppAccountRoute, new ArgsBundle()));
			screen.setRouteFive(new RequestState(Routes.routePreferences, RouteIds.optionsRoute, new ArgsBundle()));
			screen.setRouteSix(new RequestState(Routes.routeAddressBook, RouteIds.invitePhonebookRoute, new ArgsBundle()));
			return screen;
		} else if (route == RouteIds.confirmWipeRoute) {
			// The caller may pass its own Back target; without one, Back returns to the
			// preferences index.
			RequestState routeBack = (RequestState) args.get("routeBack", new RequestState(Routes.routePreferences, RouteIds.indexRoute, null));

			// With the check flag on, the wipe is reached through a switch delegate that carries
			// the wipe route as "next route" in the same args.
			if (SetupRouteController.skipCheck) {
				args.put("next route", new RequestState(Routes.routePreferences, RouteIds.wipeRoute, null));
				args.put("routeBack", routeBack);

				// A screen-lock timestamp later than now sends the user to SetupScreen, which
				// keeps routeBack as its pending route.
				if (ScreenLockProvider.get().getTimestamp() > System.currentTimeMillis()) {
					SetupScreen ss = new SetupScreen();
					ss.setPendingRoute(routeBack);
					return ss;
				} else {
					return new SwitchRouteDelegate(args);
				}
			} else {
				return new RedirectScreen(new RequestState(Routes.routePreferences, RouteIds.wipeRoute, null));
			}
		} else if (route == RouteIds.wipeRoute) {
			return new RedirectScreen(new RequestState(Routes.routePreferences, RouteIds.wipeRoute, null));
		} else if (route == RouteIds.clearAccountRoute) {
			// Missing keys give null for both accounts and for the next route;
			// ClearAccountRouteDelegate receives them as they are.
			MutableAccount account = (MutableAccount) args.get("account", (Object) null);
			MutableAccount account2 = (MutableAccount) args.get("account 2", (Object) null);
			RequestState requestState = (RequestState) args.get(
					"next route", (Object) null);
			return new ClearAccountRouteDelegate(account, account2, requestState);
		} else if (route == RouteIds.subscriptionViewRoute) {
			RequestState requestState = new RequestState(Routes.routeRoster, RouteIds.indexRoute, null);
			// The subscription controller gets the string under "account msisdsm" and returns to
			// the roster index.
			return new PackageSubscriptionController((String) args.get("account msisdsm", null), requestState);
		} else if (route == RouteIds.chatOptionsRoute) {
			ChatOptionsController chatOptionsController = new ChatOptionsController();
			// Sending leads to the preferences index, while cancelling opens the chat-actions
			// screen.
			chatOptionsController.setOnSendAction(new RequestState(Routes.routePreferences, RouteIds.indexRoute, new ArgsBundle()));
			chatOptionsController.setOnCancelAction(new RequestState(Routes.routePreferences, RouteIds.chatActionsRoute, new ArgsBundle()));
			return chatOptionsController;
		} else if (route == RouteIds.chatActionsRoute) {
			// All of the screen's actions come back to chat options, and each setup route also
			// gets chat options as both next route and Back.
			RequestState requestState = new RequestState(Routes.routePreferences, RouteIds.chatOptionsRoute, new ArgsBundle());

			ScreenLockOptionsPresenter screen = new ScreenLockOptionsPresenter();
			screen.setRouteA(requestState);
			final ArgsBundle routeArgs = new ArgsBundle().put("next route", requestState).put("routeBack", requestState);
			screen.setRouteC(new RequestState(Routes.routeSetup, RouteIds.setupPinRoute, routeArgs));
			screen.setRouteB(new RequestState(Routes.routeSetup, RouteIds.setupLockRoute, routeArgs));
			screen.setRouteE(new RequestState(Routes.routeSetup, RouteIds.setupBackupRoute, routeArgs));
			screen.setRouteD(new RequestState(Routes.routeSetup, RouteIds.setupRestoreRoute, routeArgs));
			return screen;
		} else if (route == RouteIds.setupXmppAccountRoute) {
			MutableAccount account = (MutableAccount) (args.get("account", (Object) null));
			RequestState request = (RequestState) args.get("routeBack", new RequestState(Routes.routePreferences, RouteIds.indexRoute, null));
			// Without an account argument, the first conversation of type AccountTypes.typeCount
			// is opened as a session; that list must not be empty, or get(0) throws.
			if (account == null) {
				final ConversationStore roster = AppConfig.getInstance().getRoster();
				account = roster.openSession((Account2) roster.getConversationsByType(AccountTypes.typeCount).get(0));
			}

			AccountSetupPresenter screen = new AccountSetupPresenter();
			screen.setAccount(account);
			screen.setHost(account.getServer());
			screen.setUsername(account.getUsername());
			screen.setPassword(account.getPassword());
			screen.setResource(account.getDisplayName());
			screen.setResourceName(account.getClientId());
			screen.setPort(account.getPort());
			screen.setServiceName(account.getEffectiveHost());
			screen.setUseTls(account.isSslEnabled());
			screen.setUseSasl(account.isForceSecure());
			screen.setPriority(account.getConnectTimeout());
			// Saving goes through the setup family's account-save route, and success leads to the
			// Back target read above.
			screen.setStorage(new RequestState(Routes.routeSetup, RouteIds.accountSaveRoute, new ArgsBundle()));
			screen.setSuccessHandler(request);
			screen.setLoggedIn(true);
			screen.setEnabled(false);
			screen.setAutoConnect(false);
			screen.setSaved(false);
			// Replaces the false set two lines earlier, so the account's own auto-connect flag is
			// the value the screen keeps.
			screen.setAutoConnect(account.isAutoConnect());

			return screen;
		} else if (route == RouteIds.optionsRoute) {
			OptionsPresenter optionsPresenter = new OptionsPresenter();
			optionsPresenter.setTarget(new RequestState(Routes.routePreferences, RouteIds.indexRoute, new ArgsBundle()));
			return optionsPresenter;
		} else if (route == RouteIds.errorRoute) {
			// Logs the Throwable stored under "errorMessage" and builds no screen.
			Log2.error("Route failed", (Throwable) args.get("errorMessage", null));
		}
		return null;
	}
}
