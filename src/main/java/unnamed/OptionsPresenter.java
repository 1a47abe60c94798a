package unnamed;

import app.account.PrivacySettings;
import app.account.RouteProvider;
import com.tellevel.astrachat.views.options.NotificationSettingsView;

/**
 * Presenter for the notification settings view.
 */
public class OptionsPresenter extends ViewPresenter {
	private RequestState target;

	@Override
	protected Observer createViewModel() {
		PrivacySettings model = new PrivacySettings();
		model.setSettingsRoute(this.target);
		return model;
	}

	@Override
	protected Class getViewClass() {
		return NotificationSettingsView.class;
	}

	@Override
	protected void configureView() {
		NotificationSettingsView view = (NotificationSettingsView) this.view;
		final RouteProvider model = (RouteProvider) this.viewModel;

		view.setBackCommand(new ExecutableCommand() {
			@Override
			public void execute() {
				RequestState state = model.getFirstRoute();
				if (state != null) {
					context.attachRequestState(state);
				}
			}

			@Override
			public boolean canExecute() {
				return model.hasSettingsRoute();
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

	public void setTarget(RequestState target) {
		this.target = target;
	}
}
