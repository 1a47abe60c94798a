/*
 * Presents the settings view. createViewModel builds an AccountFlow from the routes held in the
 * fields, so a route must be set before createViewModel runs if it is to reach the flow.
 * configureView then casts the view to SettingsView and the view model to RouteSource, and binds
 * nine view commands. Each command asks the source for a route and attaches it to the presenter's
 * context, and each is enabled by a check on the source. The lifecycle hooks do nothing.
 */
package unnamed;

import app.account.RouteSource;
import app.flow.AccountFlow;
import com.tellevel.astrachat.views.options.SettingsView;

public class OptionsScreen extends ViewPresenter {
	private RequestState routeFour;
	private RequestState routeOne;
	private RequestState routeTwo;
	private RequestState routeThree;
	private RequestState routeFive;
	private RequestState routeSix;
	private RequestState routeSeven;

	@Override
	protected Observer createViewModel() {
		AccountFlow flow = new AccountFlow();
		flow.setNextRoute(this.routeOne);
		flow.setRouteOnFail(this.routeTwo);
		flow.setRouteOnError(this.routeThree);
		flow.setPendingRoute(this.routeFour);
		flow.setContinueRoute(this.routeSeven);
		flow.setSupportRoute(this.routeFive);
		flow.setMainRoute(this.routeSix);
		return flow;
	}

	@Override
	protected Class getViewClass() {
		return SettingsView.class;
	}

	@Override
	protected void configureView() {
		SettingsView settingsView = (SettingsView) super.view;
		// The cast expects the view model built by createViewModel to be a RouteSource; otherwise
		// a ClassCastException is thrown here.
		RouteSource source = (RouteSource) super.viewModel;
		this.bindRouteOneAction(settingsView, source);
		this.bindRouteTwoAction(settingsView, source);
		this.bindRouteFourAction(settingsView, source);
		this.bindRouteThreeAction(settingsView, source);
		this.bindRouteSixAction(settingsView, source);
		this.bindRouteNineAction(settingsView, source);
		this.bindRouteSevenAction(settingsView, source);
		this.bindRouteEightAction(settingsView, source);
		this.bindRouteFiveAction(settingsView, source);
	}

	/**
	 * The invite-friend command is always enabled and attaches the source's back route without a
	 * null check.
	 */
	private void bindRouteFiveAction(SettingsView settingsView, final RouteSource source) {
		settingsView.setInviteFriendCommand(new ExecutableCommand() {
			@Override
			public void execute() {
				RequestState route = source.getBackRoute();
				OptionsScreen.this.context.attachRequestState(route);
			}

			@Override
			public boolean canExecute() {
				return true;
			}
		});
	}

	/**
	 * Notification settings are enabled only when the source has a support route; execute repeats
	 * that check but attaches the route without testing it for null.
	 */
	private void bindRouteEightAction(SettingsView settingsView, final RouteSource source) {
		settingsView.setNotificationSettingCommand(new ExecutableCommand() {
			@Override
			public void execute() {
				if (this.canExecute()) {
					RequestState route = source.getSupportRoute();
					OptionsScreen.this.context.attachRequestState(route);
				}
			}

			@Override
			public boolean canExecute() {
				return source.hasSupportRoute();
			}
		});
	}

	/**
	 * Save is gated by hasFirstRoute in canExecute, but execute does not call canExecute itself;
	 * it only skips a null route, so calling execute directly attaches any non-null first route.
	 */
	private void bindRouteOneAction(SettingsView settingsView, final RouteSource source) {
		settingsView.setSaveCommand(new ExecutableCommand() {
			@Override
			public void execute() {
				RequestState route = source.getFirstRoute();
				if (route != null) {
					OptionsScreen.this.context.attachRequestState(route);
				}

			}

			@Override
			public boolean canExecute() {
				return source.hasFirstRoute();
			}
		});
	}

	/**
	 * Reset follows the same pattern with the second route: hasSecondRoute gates canExecute, and
	 * execute only guards against null.
	 */
	private void bindRouteTwoAction(SettingsView settingsView, final RouteSource source) {
		settingsView.setResetCommand(new ExecutableCommand() {
			@Override
			public void execute() {
				RequestState route = source.getSecondRoute();
				if (route != null) {
					OptionsScreen.this.context.attachRequestState(route);
				}

			}

			@Override
			public boolean canExecute() {
				return source.hasSecondRoute();
			}
		});
	}

	/**
	 * Chat support attaches the third route and is enabled by hasThirdRoute; execute again checks
	 * only for null.
	 */
	private void bindRouteFourAction(SettingsView settingsView, final RouteSource source) {
		settingsView.setChatSupportCommand(new ExecutableCommand() {
			@Override
			public void execute() {
				RequestState route = source.getThirdRoute();
				if (route != null) {
					OptionsScreen.this.context.attachRequestState(route);
				}

			}

			@Override
			public boolean canExecute() {
				return source.hasThirdRoute();
			}
		});
	}

	/**
	 * The back command attaches the fourth route and is enabled by isFeatureEnabled rather than by
	 * a route check.
	 */
	private void bindRouteThreeAction(SettingsView settingsView, final RouteSource source) {
		settingsView.setBackCommand(new ExecutableCommand() {
			@Override
			public void execute() {
				RequestState route = source.getFourthRoute();
				if (route != null) {
					OptionsScreen.this.context.attachRequestState(route);
				}

			}

			@Override
			public boolean canExecute() {
				return source.isFeatureEnabled();
			}
		});
	}

	/**
	 * Security options recheck isBackEnabled inside execute and then skip a null fifth route.
	 */
	private void bindRouteSixAction(SettingsView settingsView, final RouteSource source) {
		settingsView.setSecurityOptionCommand(new ExecutableCommand() {
			@Override
			public void execute() {
				if (this.canExecute()) {
					RequestState route = source.getFifthRoute();
					if (route != null) {
						OptionsScreen.this.context.attachRequestState(route);
					}

				}
			}

			@Override
			public boolean canExecute() {
				return source.isBackEnabled();
			}
		});
	}

	/**
	 * Edit account rechecks hasPendingRoute and attaches getPendingRoute's result directly.
	 */
	private void bindRouteSevenAction(SettingsView settingsView, final RouteSource source) {
		settingsView.setEditAccountCommand(new ExecutableCommand() {
			@Override
			public void execute() {
				if (this.canExecute()) {
					OptionsScreen.this.context.attachRequestState(source.getPendingRoute());
				}
			}

			@Override
			public boolean canExecute() {
				return source.hasPendingRoute();
			}
		});
	}

	/**
	 * The image-path command is enabled by canContinue and attaches the continue route only when
	 * it is non-null.
	 */
	private void bindRouteNineAction(SettingsView settingsView, final RouteSource source) {
		settingsView.setSetImagePathCommand(new ExecutableCommand() {
			@Override
			public void execute() {
				if (this.canExecute()) {
					RequestState route = source.getContinueRoute();
					if (route != null) {
						OptionsScreen.this.context.attachRequestState(route);
					}

				}
			}

			@Override
			public boolean canExecute() {
				return source.canContinue();
			}
		});
	}

	/**
	 * The route setters only store the value; it reaches the flow the next time createViewModel
	 * runs.
	 */
	public void setRouteTwo(RequestState route) {
		this.routeTwo = route;
	}

	public void setRouteFour(RequestState route) {
		this.routeFour = route;
	}

	public void setRouteOne(RequestState route) {
		this.routeOne = route;
	}

	public void setRouteSeven(RequestState route) {
		this.routeSeven = route;
	}

	public void setRouteFive(RequestState route) {
		this.routeFive = route;
	}

	public void setRouteSix(RequestState route) {
		this.routeSix = route;
	}

	@Override
	protected void onPause() {

	}

	@Override
	protected void onResume() {

	}

	@Override
	protected void onStart() {

	}

	@Override
	protected void onStop() {

	}
}
