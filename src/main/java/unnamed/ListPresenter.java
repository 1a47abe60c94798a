package unnamed;

import java.util.ArrayList;

import models.MessageModel;
import views.ListView2;

public class ListPresenter extends ViewPresenter {
	private RequestState chatModel;
	private RequestState rosterModel;

	public ListPresenter(RequestState chatModel, RequestState rosterModel) {
		this.chatModel = chatModel;
		this.rosterModel = rosterModel;
	}

	@Override
	protected Observer createViewModel() {
		MessageModel viewModel = new MessageModel(rosterModel, chatModel);
		viewModel.setStep(10);
		return viewModel;
	}

	@Override
	protected Class getViewClass() {
		return ListView2.class;
	}

	@Override
	protected void configureView() {
		ListView2 v = (ListView2) this.view;
		MessageModel m = (MessageModel) this.viewModel;

		bindReady(v, m);
		bindSelected(v, m);
	}

	private void bindSelected(ListView2 aView, MessageModel m) {
		aView.handleInbound(new ParameterizedCommand() {
			@SuppressWarnings("unchecked")
			public void run(ValueProvider p) {
				if (this.canRun(p)) {
					context.attachRequestState(m.navigateToSendInvitation((ArrayList<Contact>) p.getValue()));
				}
			}

			@SuppressWarnings("unchecked")
			public boolean canRun(ValueProvider p) {
				if (!(p.getValue() instanceof ArrayList)) {
					throw new IllegalArgumentException(
							"model of wrong type.");
				}
				return (m
						.canSendInvitation((ArrayList<Contact>) p.getValue()));
			}
		});
	}

	private void bindReady(ListView2 aView, MessageModel m) {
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
