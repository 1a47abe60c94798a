/*
 * Command for a ConversationController whose view model is a ContactRoutes: it is enabled only for
 * contacts outside the four fixed addresses, and it attaches the route from getFirstRoute,
 * carrying the account, contact and back route, to the controller's context.
 */
package unnamed;

class SendFirstRouteAction extends ExecutableCommand {
	final ConversationController controller;

	SendFirstRouteAction(ConversationController controller) {
		this.controller = controller;
	}

	@Override
	public boolean canExecute() {
		return ((ContactRoutes) this.controller.viewModel).isRegularContact();
	}

	@Override
	public void execute() {
		if (this.canExecute()) {
			RequestState route = ((ContactRoutes) this.controller.viewModel).getFirstRoute();
			if (route != null) {
				this.controller.context.attachRequestState(route);
			}

		}
	}
}
