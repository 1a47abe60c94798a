package unnamed;

import com.tellevel.astrachat.views.setup.OpenPassphraseLockView;

/**
 * Unlocking with the passphrase: a right one goes on to the forward route, a wrong one is counted (LockRoute);
 * at the limit the exit route is taken.
 */
public class OpenPassphraseLockScreen extends ViewPresenter {
	private RequestState backRoute;
	private RequestState forwardRoute;
	private RequestState exitRoute;
	private RequestState pictureRoute;

	public OpenPassphraseLockScreen(RequestState backRoute, RequestState forwardRoute, RequestState exitRoute,
			RequestState pictureRoute) {
		this.backRoute = backRoute;
		this.forwardRoute = forwardRoute;
		this.exitRoute = exitRoute;
		this.pictureRoute = pictureRoute;
	}

	@Override
	protected Observer createViewModel() {
		LockRoute model = new LockRoute();
		model.setBackRoute(backRoute);
		model.setForwardRoute(forwardRoute);
		model.setExitRoute(exitRoute);
		model.setPictureRoute(pictureRoute);
		model.setEncryptOnUnlock(pictureRoute != null);
		return model;
	}

	@Override
	protected Class getViewClass() {
		return OpenPassphraseLockView.class;
	}

	@Override
	protected void configureView() {
		OpenPassphraseLockView view = (OpenPassphraseLockView) this.view;
		final LockRoute model = (LockRoute) this.viewModel;

		view.setBackCommand(new ExecutableCommand() {
			@Override
			public void execute() {
				context.attachRequestState(model.getBackRoute());
			}

			@Override
			public boolean canExecute() {
				return model.hasBackRoute();
			}
		});
		view.setNextCommand(new ParameterizedCommand() {
			@Override
			public void run(ValueProvider input) {
				context.attachRequestState(model.next());
			}

			@Override
			public boolean canRun(ValueProvider input) {
				return model.verifyPassphrase((String) input.getValue());
			}
		});
		view.setSwitchToPictureLockCommand(new ParameterizedCommand() {
			@Override
			public void run(ValueProvider input) {
				context.attachRequestState(model.switchToPictureLock());
			}

			@Override
			public boolean canRun(ValueProvider input) {
				return model.submitPassphrase((String) input.getValue());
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
