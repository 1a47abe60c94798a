/*
 * Builds the account setup screen. Callers fill the presenter's connection and account settings
 * through its setters, and createViewModel copies them once into a new AccountSetupModel.
 * configureView then wires five view commands to that model. Each command asks the model for a
 * RequestState (connect, save, cancel or failure reset) and hands it to the shared context, which
 * moves the flow on. The setters must run before the view model is created, because later changes
 * to the fields never reach the model.
 */
package unnamed;

import com.tellevel.astrachat.views.setup.astrachatclient.SetupViewCommands;
import config.TrustStoreProvider;
import java.util.Date;
import app.xmpp.account.AccountSetupModel;

/**
 * Presenter for the account setup view.
 *
 */
public class AccountSetupPresenter extends ViewPresenter {

	/**
	 * The settings fields below are read only by createViewModel. Each holds whatever its setter
	 * last stored, or the Java default (null, false or 0) if that setter was never called.
	 */
	private MutableAccount account;
	private String host;
	private String username;
	private String password;
	private String resource;
	private String serviceName;
	/**
	 * Boxed, so it stays null until setPort is called; setPort's int is autoboxed when it is
	 * assigned.
	 */
	private Integer port;
	private String resourceName;
	private boolean useTls;
	private boolean useSasl;
	private boolean useCompression;
	private RequestState storage;
	private RequestState successHandler;
	private boolean loggedIn;
	private RequestState failureHandler;
	private boolean saved;
	private boolean enabled;

	private boolean trustAll;
	private boolean autoConnect;
	private int priority;
	public boolean keepAlive;

	@Override
	protected Observer createViewModel() {
		// Snapshot: each field is copied once into the new model, so the model does not follow
		// later setter calls on this presenter. The certificate source is always the shared
		// TrustStoreProvider instance.
		AccountSetupModel model = new AccountSetupModel();
		model.setSettings(account);
		model.setHost(host);
		model.setUsername(username);
		model.setPassword(password);
		model.setResource(resource);
		model.setServiceName(serviceName);
		model.setPort(port);
		model.setResourceName(resourceName, -1, -1, false);
		model.setUseTls(useTls);
		model.setUseSasl(useSasl);
		model.setUseCompression(useCompression);
		model.setStorage(storage);
		model.setSuccessHandler(successHandler);
		model.setLoggedIn(loggedIn);
		model.setFailureHandler(failureHandler);
		model.setSaved(saved);
		model.setEnabled(enabled);
		model.setAutoConnect(this.autoConnect);
		model.setCertificateSource(TrustStoreProvider.getInstance());
		model.setTrustAll(trustAll);
		model.setPriority(priority);
		model.setKeepAlive(keepAlive);
		return model;
	}

	@Override
	protected Class getViewClass() {
		return SetupViewCommands.class;
	}

	@Override
	protected void configureView() {
		// Both casts rely on the view being the SetupViewCommands class named by getViewClass, and
		// on the view model being the AccountSetupModel built by createViewModel.
		SetupViewCommands commands = (SetupViewCommands)view;
		AccountSetupModel model = (AccountSetupModel)viewModel;
		bindLogin(commands, model);
		bindBack(commands, model);
		bindSave(commands, model);
		bindAcceptCertificate(commands, model);
		bindStartArchiveDate(commands, model);
	}

	private void bindStartArchiveDate(SetupViewCommands commands, AccountSetupModel model){
		commands.setStartArchiveDateCommand(new ParameterizedCommand() {
			@Override
			public void run(ValueProvider parameter) {
				// canRun either returns true or throws. A non-Date value therefore surfaces as an
				// IllegalArgumentException instead of being skipped, and the cast below is reached
				// only with a Date.
				if(!canRun(parameter)) return;

				Object date = parameter.getValue();

				model.setLastConnectTime((Date)date);
			}

			@Override
			public boolean canRun(ValueProvider parameter) {

				Object date = parameter.getValue();

				if(!(date instanceof Date)){
					throw new IllegalArgumentException("Illegal Argument exception :: setStartArchiveDateCommand");
				}

				return true;
			}
		});
	}

	private void bindLogin(SetupViewCommands commands, final AccountSetupModel model) {
		commands.setLoginCommand(new ExecutableCommand() {

			@Override
			public boolean canExecute() {
				return model.isReadyToConnect();
			}

			@Override
			public void execute() {
				// Login is offered only once the model reports it is ready to connect. A null
				// request leaves the context unchanged.
				RequestState request = model.connect();
				if (request != null) {
					context.attachRequestState(request);
				}
			}
		});
	}

	private void bindSave(SetupViewCommands commands, final AccountSetupModel model) {
		commands.setSaveCommand(new ExecutableCommand() {

			@Override
			public boolean canExecute() {
				// Save is offered once the model reports its settings as complete.
				return model.isComplete();
			}

			@Override
			public void execute() {
				context.attachRequestState(model.save());
			}
		});
	}

	private void bindBack(SetupViewCommands commands, final AccountSetupModel model) {
		commands.setBackCommand(new ExecutableCommand() {

			@Override
			public boolean canExecute() {
				return model.isPending();
			}

			@Override
			public void execute() {
				// The guard repeats canExecute, so a direct execute call made while nothing is
				// pending does nothing.
				if (!canExecute()) {
					return;
				}

				// With keep-alive on, the model's global flag is cleared before the cancel
				// attempt, so cancellation runs with that flag already off.
				if(model.isKeepAlive()) model.setGlobalFlag(false);

				RequestState state = model.tryCancel();
				if (state != null) {
					context.attachRequestState(state);
				}
			}
		});
	}

	private void bindAcceptCertificate(SetupViewCommands commands, final AccountSetupModel model) {
		commands.setAcceptCertificateCommand(new ExecutableCommand() {

			@Override
			public boolean canExecute() {
				return model.isCertificateRequired();
			}

			@Override
			public void execute() {
				if (!canExecute()) {
					return;
				}
				// The order matters. The stored failure request is reset and routed first. The
				// model's certificates are then passed to the shared trust store, and only after
				// that is connect retried.
				RequestState request = model.resetAndGetFailure();
				if (request != null) {
					context.attachRequestState(request);
				}
				TrustStoreProvider.getInstance().checkClientTrusted(model.getCertificates());
				model.connect();
			}
		});
	}

	/**
	 * The lifecycle hooks do nothing; all work happens when the view model is built and the view
	 * is configured.
	 */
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

	public void setAccount(MutableAccount value) {
		account = value;
	}

	public void setHost(String value) {
		host = value;
	}

	public void setUsername(String value) {
		username = value;
	}

	public void setPassword(String value) {
		password = value;
	}

	public void setResource(String value) {
		resource = value;
	}

	public void setServiceName(String value) {
		serviceName = value;
	}

	public void setPort(int value) {
		port = value;
	}

	public void setResourceName(String value) {
		resourceName = value;
	}

	public void setUseTls(boolean value) {
		useTls = value;
	}

	public void setUseSasl(boolean value) {
		useSasl = value;
	}

	public void setUseCompression(boolean value) {
		useCompression = value;
	}

	public void setStorage(RequestState value) {
		storage = value;
	}

	public void setSuccessHandler(RequestState value) {
		successHandler = value;
	}

	public void setLoggedIn(boolean value) {
		loggedIn = value;
	}

	public void setFailureHandler(RequestState value) {
		failureHandler = value;
	}

	public void setSaved(boolean value) {
		saved = value;
	}

	public void setEnabled(boolean value) {
		enabled = value;
	}

	public void setTrustAll(boolean value){
		trustAll = value;
	}

	public void setAutoConnect(boolean value){
		autoConnect = value;
	}

	public void setPriority(int value){
		this.priority = value;
	}

	public void setKeepAlive(boolean value){
		this.keepAlive = value;
	}
}
