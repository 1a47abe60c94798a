/*
 * Builds a ContactRoutes model from the seven constructor arguments and wires four commands of a
 * CommandState view to it. configureView casts the base-class view and binds, in order, the call,
 * send, close and history commands. The two anonymous handlers ask the model whether they may run
 * and which RequestState to show, then hand that route to context.attachRequestState. The
 * lifecycle hooks are empty.
 */
package unnamed;

import java.util.Vector;

/**
 * Binds the commands of the conversation view to its {@link ContactRoutes} model and navigates to the routes it returns.
 */
public class ConversationController extends ViewPresenter {

    private Account2 contact;
    private Contact conversation;
    private RequestState historyCommand;
    private RequestState closeCommand;
    private RequestState sendCommand;
    private RequestState callCommand;
    /**
     * Stored by reference and handed to ContactRoutes unchanged.
     */
    private Vector conversations;

    /**
     * Keeps each argument as given; createViewModel passes them to ContactRoutes in this same
     * order.
     */
    public ConversationController(Account2 contact, Contact conversation, RequestState historyCommand, RequestState closeCommand, RequestState sendCommand, RequestState callCommand, Vector conversations) {
        this.contact = contact;
        this.conversation = conversation;
        this.historyCommand = historyCommand;
        this.closeCommand = closeCommand;
        this.sendCommand = sendCommand;
        this.callCommand = callCommand;
        this.conversations = conversations;
    }

    @Override
    protected Observer createViewModel() {
        return new ContactRoutes(contact, conversation, historyCommand, closeCommand, sendCommand, callCommand, conversations);
    }

    /** 
     * Return the view type as {@link CommandState}.
     */
    @Override
    protected Class getViewClass() {
        return CommandState.class;
    }

    @Override
    protected void configureView() {

        // The cast matches getViewClass; a view of any other type fails here with
        // ClassCastException.
        final CommandState view = (CommandState) this.view;
        bindCallCommand(view);
        bindSendCommand(view);
        bindCloseCommand(view);
        bindHistoryCommand(view);


    }

    private void bindHistoryCommand(final CommandState view) {
        view.removeCommand(new RouteBackAction(this));
    }

    private void bindCloseCommand(final CommandState view) {
        view.addCommand(new SendFirstRouteAction(this));
    }

    private void bindSendCommand(final CommandState view) {
        // Registered through refreshCommand: execute returns early unless canLoadRoute is true,
        // and a null route from buildRouteC leaves the current screen unchanged.
        view.refreshCommand(new ExecutableCommand() {

            @Override
            public void execute() {
                
                if(!canExecute()){
                    return;
                }
                ContactRoutes presenter = (ContactRoutes) viewModel;
                RequestState buildRouteC = presenter.buildRouteC();
                if(buildRouteC != null){
                    context.attachRequestState(buildRouteC);
                }
            }
            
            @Override
            public boolean canExecute() {
                ContactRoutes presenter = (ContactRoutes) viewModel;
                return presenter.canLoadRoute();
            }
        });
    }

    private void bindCallCommand(final CommandState view) {
        // Registered through executeCommand and gated by canSaveRoute; the route comes from
        // getRouteBack and is attached only when it is not null.
        view.executeCommand(new ExecutableCommand() {

            @Override
            public void execute() {
                
                if(!canExecute()){
                    return;
                }
                ContactRoutes presenter = (ContactRoutes) viewModel;
                RequestState routeBackView = presenter.getRouteBack();
                if(routeBackView != null){
                    context.attachRequestState(routeBackView);
                }
            }
            
            @Override
            public boolean canExecute() {
                ContactRoutes presenter = (ContactRoutes) viewModel;
                return presenter.canSaveRoute();
            }
        });
    }

    /**
     * None of the lifecycle hooks do anything in this controller.
     */
    @Override
    protected void onResume(){

    }
    @Override
    protected void onStart() {
    }

    @Override
    protected void onPause() {
    }

    @Override
    protected void onStop() {
    }
}
