package unnamed;

import app.account.AccountSettings;
import app.account.BalanceSource;
import com.tellevel.astrachat.views.options.CommandBinder;

public class ChatOptionsController extends ViewPresenter {
    private RequestState onSendAction;

    private RequestState onCancelAction;

    @Override
    protected Observer createViewModel() {
        AccountSettings model = new AccountSettings();
        model.setNextRoute(onSendAction);
        model.setReturnRoute(onCancelAction);

        return model;
    }

    @Override
    protected Class getViewClass() {
        return CommandBinder.class;
    }

    @Override
    protected void configureView() {
        CommandBinder view = (CommandBinder) this.view;
        BalanceSource optionCount = (BalanceSource) this.viewModel;

        this.bindSendAction(view, optionCount);
        this.bindCancelAction(view, optionCount);

        this.bindSendFileOption(view, optionCount);
        this.bindCancelFileOption(view, optionCount);
    }

    private void bindSendAction(CommandBinder view, final BalanceSource optionCount) {
        final ChatOptionsController presenter = this;

        view.setSecondaryCommand(new ExecutableCommand() {
            @Override
            public void execute() {
                RequestState route = optionCount.getFirstRoute();

                if (route != null) {
                    presenter.context.attachRequestState(route);
                }
            }

            @Override
            public boolean canExecute() {
                return optionCount.isAvailable();
            }
        });
    }

    private void bindCancelAction(CommandBinder view, final BalanceSource optionCount) {
        final ChatOptionsController presenter = this;

        view.setSecondaryListener(new ExecutableCommand() {
            @Override
            public boolean canExecute() {
                return optionCount.hasNextRoute();
            }

            @Override
            public void execute() {
                if (!this.canExecute()) {
                    return;
                }

                presenter.context.attachRequestState(optionCount.getNextRoute());
            }
        });
    }

    private void bindSendFileOption(CommandBinder view, final BalanceSource optionCount) {
        view.setPrimaryCommand(new ParameterizedCommand() {
            @Override
            public void run(ValueProvider parameter) {
                if (!this.canRun(parameter)) {
                    return;
                }

                Long option = (Long) parameter.getValue();
                optionCount.setBalance(option);
            }

            @Override
            public boolean canRun(ValueProvider parameter) {
                // Ensure that the parameter is the expected type
                if ((parameter.getValue() instanceof Long) == false) {
                    return false;
                }

                return optionCount.hasAccount();
            }
        });
    }

    private void bindCancelFileOption(CommandBinder view, final BalanceSource optionCount) {
        view.setPrimaryListener(new ParameterizedCommand() {
            @Override
            public void run(ValueProvider parameter) {
                if (!this.canRun(parameter)) {
                    return;
                }

                Long option = (Long) parameter.getValue();
                optionCount.setLastUpdated(option);
            }

            @Override
            public boolean canRun(ValueProvider parameter) {
                // Ensure that the parameter is the expected type
                if ((parameter.getValue() instanceof Long) == false) {
                    return false;
                }

                return optionCount.isEnabled();
            }
        });
    }

    public void setOnSendAction(RequestState route) {
        this.onSendAction = route;
    }

    public void setOnCancelAction(RequestState route) {
        this.onCancelAction = route;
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
