package unnamed;

public class ContactPresenter extends ViewPresenter {
	MutableAccount account;
	RequestState loadModel, saveModel;
	protected RequestState refreshModel;

	public ContactPresenter(MutableAccount account, RequestState loadModel,
			RequestState saveModel, RequestState refreshModel) {
		super();
		this.account = account;
		this.loadModel = loadModel;
		this.saveModel = saveModel;
		this.refreshModel = refreshModel;
	}

	@Override
	protected Observer createViewModel() {
		return new AccountModel(account);
	}

	@Override
	protected Class getViewClass() {
		return ChatView.class;
	}

	@Override
	protected void configureView() {
		ChatView v = (ChatView) this.view;
		v.setConnectAction(new ConnectAction(this));
		v.setConnectionStateTask(new ConnectionStateTask(this));
		v.setCloseListener(new CloseListener(this));
		v.setErrorListener(new ErrorListener(this));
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
