package unnamed;

import com.tellevel.astrachat.views.contact.AddPhoneContactView;

/**
 * Presenter of adding a contact by phone number (phone accounts).
 */
public class SetupStepScreen extends ViewPresenter {
    private final Account2 account;
    private final RequestState routeBack;
    private final RequestState routeDone;

    public SetupStepScreen(Account2 account, RequestState routeBack, RequestState routeDone) {
        this.account = account;
        this.routeBack = routeBack;
        this.routeDone = routeDone;
    }

    @Override
    protected Observer createViewModel() {
        return new PhoneVerificationModel(account, routeBack, routeDone);
    }

    @Override
    protected Class getViewClass() {
        return AddPhoneContactView.class;
    }

    @Override
    protected void configureView() {
        AddPhoneContactView commands = (AddPhoneContactView) view;
        final PhoneVerificationModel model = (PhoneVerificationModel) viewModel;

        commands.setBackCommand(new SessionCommand(this));
        commands.setDoneCommand(new DeleteCommand(this));
        commands.setAddCommand(new ExecutableCommand() {
            @Override
            public void execute() {
                if (!canExecute()) {
                    return;
                }
                model.search();
            }

            @Override
            public boolean canExecute() {
                return model.isPhoneNumberValid() && !model.isSearchMode();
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
