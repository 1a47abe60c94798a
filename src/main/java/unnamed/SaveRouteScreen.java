/*
 * Presents a picture-lock view. createViewModel builds a SaveRouteState from the save route, with
 * routeOne as the route after saving and routeBack as the route on failure. configureView binds
 * six view commands to the resulting SaveRouteModel. The parameterized commands check the value's
 * type and a model validation before passing the value on, and the plain commands ask the model
 * for a route and attach it to the context.
 */
package unnamed;

import com.tellevel.astrachat.views.setup.SelectPictureLockView;
import java.util.ArrayList;

public class SaveRouteScreen extends ViewPresenter {
	private RequestState saveRoute;
	private RequestState routeBack;
	private RequestState routeOne;

	public void setSaveRoute(RequestState route) {
		// Rejects null with IllegalArgumentException, so this setter never passes a null save
		// route to createViewModel.
		if (route == null) {
			throw new IllegalArgumentException("saveRoute must not be null");
		} else {
			this.saveRoute = route;
		}
	}

	@Override
	protected Observer createViewModel() {
		SaveRouteState state = new SaveRouteState();
		state.setSaveRoute(this.saveRoute);
		state.setNextRouteOnSave(this.routeOne);
		state.setNextRouteOnFail(this.routeBack);
		return state;
	}

	@Override
	protected Class getViewClass() {
		return SelectPictureLockView.class;
	}

	@Override
	protected void configureView() {
		SelectPictureLockView lockView = (SelectPictureLockView) super.view;
		// Assumes the SaveRouteState from createViewModel is also a SaveRouteModel; otherwise the
		// cast throws ClassCastException.
		SaveRouteModel model = (SaveRouteModel) super.viewModel;
		this.bindSaveAction(lockView, model);
		this.bindRouteAction(lockView, model);
		this.bindResetLock(lockView, model);
		this.bindSetLock(lockView, model);
		this.bindLockList(lockView, model);
		this.bindPictureCheck(lockView, model);
	}

	private void bindPictureCheck(SelectPictureLockView lockView, final SaveRouteModel model) {
		lockView.setSetImagePathCommand(new ParameterizedCommand() {
			@Override
			public void run(ValueProvider provider) {
				if (this.canRun(provider)) {
					model.setTitle((String) provider.getValue());
				}
			}

			@Override
			public boolean canRun(ValueProvider provider) {
				// A non-String value, including null, is refused without calling isValidName; a
				// string that passes becomes the model's title.
				return provider.getValue() instanceof String ? model.isValidName((String) provider.getValue()) : false;
			}
		});
	}

	private void bindResetLock(SelectPictureLockView lockView, final SaveRouteModel model) {
		lockView.setResetPictureLockCommand(new ExecutableCommand() {
			@Override
			public boolean canExecute() {
				// Resetting the lock is offered only once the model reports isDone.
				return model.isDone();
			}

			@Override
			public void execute() {
				if (this.canExecute()) {
					model.resetPictureLock();
				}
			}
		});
	}

	private void bindSetLock(SelectPictureLockView lockView, final SaveRouteModel model) {
		lockView.setPictureLockCommand(new ParameterizedCommand() {
			@Override
			public void run(ValueProvider provider) {
				if (this.canRun(provider)) {
					model.setPictureLock((ArrayList) provider.getValue());
				}
			}

			@Override
			public boolean canRun(ValueProvider provider) {
				// A value that is not an ArrayList is refused; an ArrayList is stored as the
				// picture lock only when isMatchingLock accepts it.
				return provider.getValue() instanceof ArrayList ? model.isMatchingLock((ArrayList) provider.getValue()) : false;
			}
		});
	}

	private void bindLockList(SelectPictureLockView lockView, final SaveRouteModel model) {
		lockView.setConfirmPictureLockCommand(new ParameterizedCommand() {
			@Override
			public void run(ValueProvider provider) {
				if (this.canRun(provider)) {
					model.checkPictureLock((ArrayList) provider.getValue());
				}

			}

			@Override
			public boolean canRun(ValueProvider provider) {
				// checkPictureLock runs only for an ArrayList that isPictureEntered accepts.
				return provider.getValue() instanceof ArrayList ? model.isPictureEntered((ArrayList) provider.getValue()) : false;
			}
		});
	}

	private void bindRouteAction(SelectPictureLockView lockView, final SaveRouteModel model) {
		lockView.setSaveCommand(new ExecutableCommand() {
			@Override
			public boolean canExecute() {
				// The view's save command moves to getNextRoute once isComplete is true, and
				// attaches that route without a null check.
				return model.isComplete();
			}

			@Override
			public void execute() {
				if (this.canExecute()) {
					RequestState route = model.getNextRoute();
					SaveRouteScreen.this.context.attachRequestState(route);
				}
			}
		});
	}

	private void bindSaveAction(SelectPictureLockView lockView, final SaveRouteModel model) {
		lockView.setBackCommand(new ExecutableCommand() {
			@Override
			public boolean canExecute() {
				// The view's back command is gated by the boolean from getFirstRoute and attaches
				// whatever route save returns.
				return model.getFirstRoute();
			}

			@Override
			public void execute() {
				if (this.canExecute()) {
					RequestState route = model.save();
					SaveRouteScreen.this.context.attachRequestState(route);
				}
			}
		});
	}

	public void setRouteBack(RequestState route) {
		this.routeBack = route;
	}

	public void setRouteOne(RequestState route) {
		this.routeOne = route;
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
