/*
 * Configures a chat-related screen. Callers set route targets, a nickname, a country code, a group
 * name and a contact filter through the setters, then createViewModel copies them into a new
 * RouteState. configureView casts the view to ChatMessageListener and the model to RouteState,
 * then installs nine commands on the view; every one works on that same RouteState and most also
 * hold this presenter. Setters only change this presenter's fields, so values set after
 * createViewModel has run don't reach the model already built.
 */
package unnamed;

public class AccountRouteScreen extends ViewPresenter
{
    private RequestState routeBack;
    private String countryCode;
    private RequestState routeForward;
    private String groupName;
    private String nickname;
    private MutableAccount contactFilter;

    public void setContactFilter(MutableAccount contactFilter)
    {
        this.contactFilter = contactFilter;
    }

    public void setCountryCode(String countryCode)
    {
        this.countryCode = countryCode;
    }

    public void setNickname(String nickname)
    {
        this.nickname = nickname;
    }

    public void setRouteBack(RequestState routeBack)
    {
        this.routeBack = routeBack;
    }

    public void setRouteForward(RequestState routeForward)
    {
        this.routeForward = routeForward;
    }

    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }

    @Override
    protected Observer createViewModel()
    {
        RouteState routeState = new RouteState();

        // Values are handed over as they are at this moment; null fields pass through without any
        // check.
        routeState.setContactFilter(contactFilter);
        routeState.setNickname(nickname);
        routeState.setCountryCode(countryCode);
        routeState.setGroupName(groupName);
        routeState.setRouteBack(routeBack);
        routeState.setRouteForward(routeForward);

        return routeState;
    }

    @Override
    protected Class getViewClass()
    {
        // The cast in configureView relies on the view being of this class.
        return ChatMessageListener.class;
    }

    @Override
    protected void configureView()
    {
        // Both casts throw ClassCastException unless view is a ChatMessageListener and viewModel
        // is the RouteState made by createViewModel.
        ChatMessageListener listener = (ChatMessageListener) view;
        RouteState routeState = (RouteState) viewModel;

        // Each bind call fills a different command setter on the listener, and all nine share this
        // routeState instance.
        bindCancelAction(listener, routeState);
        bindRefreshAction(listener, routeState);
        bindRemoveAction(listener, routeState);
        bindBlockAction(listener, routeState);
        bindDoneAction(listener, routeState);
        bindGoBack(listener, routeState);
        bindOpenSearch(listener, routeState);
        bindRetryAction(listener, routeState);
        bindSaveAction(listener, routeState);
    }

    private void bindSaveAction(ChatMessageListener listener, RouteState routeState)
    {
        // CommitCommand always reports it can execute and simply calls routeState.save().
        listener.setSaveCommand(new CommitCommand(this, routeState));
    }

    private void bindOpenSearch(ChatMessageListener listener, RouteState routeState)
    {
        // NavigateCommand moves to routeState.getRoute() through this presenter's context, gated
        // by canNavigate.
        listener.setOpenSearchCommand(new NavigateCommand(this, routeState));
    }

    private void bindGoBack(ChatMessageListener listener, RouteState routeState)
    {
        listener.setGoBackCommand(new GoBackCommand(this, routeState));
    }

    private void bindDoneAction(ChatMessageListener listener, RouteState routeState)
    {
        // The done slot receives a SaveCommand, separate from the CommitCommand used for the save
        // slot.
        listener.setDoneCommand(new SaveCommand(this, routeState));
    }

    private void bindBlockAction(ChatMessageListener listener, RouteState routeState)
    {
        listener.setResetCommand(new ResetCommand(this, routeState));
    }

    private void bindRemoveAction(ChatMessageListener listener, RouteState routeState)
    {
        listener.setOpenDetailOommand(new OpenDetailCommand(this, routeState));
    }

    private void bindRefreshAction(ChatMessageListener listener, RouteState routeState)
    {
        listener.setDismissCommand(new DismissCommand(this, routeState));
    }

    private void bindCancelAction(ChatMessageListener listener, RouteState routeState)
    {
        listener.setCancelCommand(new ExecutableCommand()
        {
            @Override
            public void execute()
            {
                // Re-checking canCancel inside execute turns a press that arrives after cancelling
                // became impossible into a no-op rather than a call to cancel.
                if (!canExecute()) return;
                routeState.cancel();
            }

            @Override
            public boolean canExecute()
            {
                return routeState.canCancel();
            }
        });
    }

    private void bindRetryAction(ChatMessageListener listener, RouteState routeState)
    {
        listener.setRetryCommand(new ExecutableCommand()
        {
            @Override
            public void execute()
            {
                routeState.retry();
            }

            @Override
            public boolean canExecute()
            {
                return routeState.canRetry();
            }
        });
    }

    @Override
    protected void onPause()
    {

    }

    @Override
    protected void onResume()
    {

    }

    @Override
    protected void onStart()
    {

    }

    @Override
    protected void onStop()
    {

    }
}
