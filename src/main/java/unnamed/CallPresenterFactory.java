/*
 * Builds the call route. For the call route id it reads the contact, the incoming flag and the
 * return route from the arguments. It then looks up the contact's presence addresses in its
 * account's connection settings and creates a CallFlowPresenter. Any other view name yields null.
 */
package unnamed;

import java.util.List;

import sasl.Jid;
import util.ArgsBundle;

public class CallPresenterFactory extends BaseRouteController {

	@Override
	public Route create(DisplayName viewName, ArgsBundle args) {
		if(viewName == RouteIds.callRoute) {

			// The contact argument must be present, since its account is read right after.
			Contact2 callTarget = (Contact2) args.get("contact", (Object) null);
			boolean isIncomingCall = args.getBoolean("incoming call", false);
			RequestState nextRoute = (RequestState) args.get("routeBack", (Object) null);
			Account2 enclosingAccount = callTarget.getAccount();
			List<Jid> entityAddresses = ConnectionManager.getSettings(enclosingAccount).getPresenceAddresses(callTarget.getJid());
			return new CallFlowPresenter(callTarget, enclosingAccount, nextRoute, entityAddresses,isIncomingCall);
		}
		return null;
	}
}
