/*
 * Command for a ConversationController whose view model is a ContactRoutes: it is enabled only for
 * contacts outside the four fixed addresses, and it attaches the route from buildRouteB to the
 * controller's context.
 */
package unnamed;

class RouteBackAction extends ExecutableCommand {
	final ConversationController controller;

	RouteBackAction(ConversationController controller) {
		this.controller = controller;
	}

	@Override
	public boolean canExecute() {
		return ((ContactRoutes) this.controller.viewModel).isRegularContactAlt();
	}

	@Override
	public void execute() {
		if (this.canExecute()) {
			RequestState route = ((ContactRoutes) this.controller.viewModel).buildRouteB();
			if (route != null) {
				this.controller.context.attachRequestState(route);
			}

		}
	}
}
