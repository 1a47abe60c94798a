package unnamed;

import com.tellevel.astrachat.views.setup.SelectPassphraseLockView;

/**
 * Setting the passphrase lock: the passphrase typed twice (UsernameRoute checks its length and that both agree);
 * save goes to the lock route with the passphrase as "lock".
 */
public class SelectPassphraseLockScreen extends ViewPresenter {
	private RequestState backRoute;
	private RequestState saveRoute;
	private RequestState nextRoute;

	public SelectPassphraseLockScreen(RequestState backRoute, RequestState saveRoute, RequestState nextRoute) {
		this.backRoute = backRoute;
		this.saveRoute = saveRoute;
		this.nextRoute = nextRoute;
	}

	@Override
	protected Observer createViewModel() {
		UsernameRoute model = new UsernameRoute();
		model.setSuccessRoute(backRoute);
		model.setLockRoute(saveRoute);
		model.setNextRoute(nextRoute);
		return model;
	}

	@Override
	protected Class getViewClass() {
		return SelectPassphraseLockView.class;
	}

	@Override
	protected void configureView() {
		SelectPassphraseLockView view = (SelectPassphraseLockView) this.view;
		final UsernameRoute model = (UsernameRoute) this.viewModel;

		view.setNextCommand(new ParameterizedCommand() {
			@Override
			public void run(ValueProvider input) {
				model.setDefaultGroup((String) input.getValue());
			}

			@Override
			public boolean canRun(ValueProvider input) {
				return true;
			}
		});
		view.setSwitchToPictureLockCommand(new ParameterizedCommand() {
			@Override
			public void run(ValueProvider input) {
				model.setStatus((String) input.getValue());
			}

			@Override
			public boolean canRun(ValueProvider input) {
				return true;
			}
		});
		view.setSaveCommand(new ExecutableCommand() {
			@Override
			public void execute() {
				if (!canExecute()) {
					return;
				}
				RequestState state = model.getLastContact();
				if (state != null) {
					context.attachRequestState(state);
				}
			}

			@Override
			public boolean canExecute() {
				return model.isVisible();
			}
		});
		view.setBackCommand(new ExecutableCommand() {
			@Override
			public void execute() {
				context.attachRequestState(model.getOwnerContact());
			}

			@Override
			public boolean canExecute() {
				return model.getFirstRoute();
			}
		});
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
