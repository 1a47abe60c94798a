package unnamed;

import com.tellevel.astrachat.views.setup.CommandSetter;

/**
 * Presenter of the edit-profile screen.
 */
public class EditProfileViewController extends ViewPresenter {
    private final FieldPolicy options;
    private final MutableAccount account;
    private final RequestState saveRoute;
    private final RequestState avatarRoute;
    private final RequestState backRoute;
    private final boolean setup;
    private boolean avatarTooBig;

    public EditProfileViewController(FieldPolicy options, MutableAccount account, RequestState saveRoute,
            RequestState avatarRoute, RequestState backRoute, boolean setup) {
        this.options = options;
        this.account = account;
        this.saveRoute = saveRoute;
        this.avatarRoute = avatarRoute;
        this.backRoute = backRoute;
        this.setup = setup;
    }

    public void setAvatarTooBig(boolean avatarTooBig) {
        this.avatarTooBig = avatarTooBig;
    }

    @Override
    protected Observer createViewModel() {
        return new Item(options, account, saveRoute, setup);
    }

    @Override
    protected Class getViewClass() {
        return CommandSetter.class;
    }

    @Override
    protected void configureView() {
        CommandSetter setter = (CommandSetter) view;
        setter.setSaveCommand(new ConditionalAction(this, (Item) viewModel));
        setter.setBackCommand(new ExecutableCommand() {
            @Override
            public void execute() {
                if (!canExecute()) {
                    return;
                }
                context.attachRequestState(backRoute);
            }

            @Override
            public boolean canExecute() {
                return backRoute != null;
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
