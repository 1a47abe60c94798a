package unnamed;

import java.util.ArrayList;

import app.contacts.InvitationSession;
import events.SessionListener;

public class ListPresenter extends ViewPresenter {
	private RequestState chatModel;
	private RequestState rosterModel;

	public ListPresenter(RequestState chatModel, RequestState rosterModel) {
		this.chatModel = chatModel;
		this.rosterModel = rosterModel;
	}

	@Override
	protected Observer createViewModel() {
		InvitationSession viewModel = new InvitationSession(rosterModel, chatModel);
		viewModel.setStep(10);
		return viewModel;
	}

	@Override
	protected Class getViewClass() {
		return SessionListener.class;
	}

	@Override
	protected void configureView() {
		SessionListener v = (SessionListener) this.view;
		InvitationSession m = (InvitationSession) this.viewModel;

		bindReady(v, m);
		bindSelected(v, m);
	}

	private void bindSelected(SessionListener aView, InvitationSession m) {
		aView.handleInbound(new ParameterizedCommand() {
			@SuppressWarnings("unchecked")
			public void run(ValueProvider p) {
				if (this.canRun(p)) {
					context.attachRequestState(m.navigateToSendInvitation((ArrayList<String>) p.getValue()));
				}
			}

			@SuppressWarnings("unchecked")
			public boolean canRun(ValueProvider p) {
				if (!(p.getValue() instanceof ArrayList)) {
					throw new IllegalArgumentException(
							"model of wrong type.");
				}
				return (m
						.canSendInvitation((ArrayList<String>) p.getValue()));
			}
		});
	}

	private void bindReady(SessionListener aView, InvitationSession m) {
		aView.handleOutbound(new ExecutableCommand() {
			public void execute() {
				context.attachRequestState(m.getBackRoute());
			}

			public boolean canExecute() {
				return m.hasBackRoute();
			}
		});
	}

	@Override
	protected void onResume() {
	}

	@Override
	protected void onStop() {
	}

	@Override
	protected void onStart() {
	}

	@Override
	protected void onPause() {
	}
}
