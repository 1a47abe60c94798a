/*
 * Presenter for the contact selection screen. It builds a ParticipantSelection view model from the
 * constructor arguments and the server list, then binds three SelectContactView commands to it.
 * Each command checks its guard before navigating through the context to a route supplied by the
 * selection. setServers must run before the view model is created, because createViewModel reads
 * the array once.
 */
package unnamed;

import app.groupchat.ParticipantSelection;
import com.tellevel.astrachat.views.groupChat.SelectContactView;
import java.util.LinkedList;

public class GroupChatTask extends ViewPresenter {
    private Account2 account;
    private RequestState routeBack;
    private ChatSessionService chatService;
    private LinkedList<Contact2> contacts;
    private int maxContacts;
    private RequestState nextRoute;
    private String[] servers;

    public GroupChatTask(Account2 account,RequestState routeBack,ChatSessionService chatService,LinkedList<Contact2> contacts,
                         int maxContacts, RequestState nextRoute) {
        this.account = account;
        this.routeBack = routeBack;
        this.chatService = chatService;
        this.contacts = contacts;
        this.maxContacts = maxContacts;
        this.nextRoute = nextRoute;

    }

    @Override
    protected Observer createViewModel() {
        ParticipantSelection selection =  new ParticipantSelection(account,routeBack,chatService,contacts,maxContacts,nextRoute);
        // The servers become the selection's tokens; if setServers was never called, null is
        // passed on.
        selection.setTokens(servers);
        return selection;
    }

    @Override
    protected Class getViewClass() {
        return SelectContactView.class;
    }

    @Override
    protected void configureView() {
         // The casts assume the base class created a SelectContactView and kept the view model
         // returned by createViewModel.
         final SelectContactView contactView = (SelectContactView)view;
         final ParticipantSelection selection = (ParticipantSelection)viewModel;

         bindCreateAction(contactView, selection);
         bindOpenAction(contactView, selection);
         bindContactSelected(contactView,selection);
    }

    private void bindOpenAction(final SelectContactView contactView, final ParticipantSelection selection) {
        contactView.setAddSelectedContactCommand(new ExecutableCommand() {
            @Override
            public void execute() {
                // The guard is checked again inside execute, so a call while nothing is selected
                // does nothing.
                if(!canExecute()){
                    return;
                }
                // Navigates to the route the selection prepares from the current choices.
                RequestState route = selection.prepareSelectedList();
                context.attachRequestState(route);
            }

            @Override
            public boolean canExecute() {
                return selection.hasSelected();
            }
        });
    }

    private void bindContactSelected(final SelectContactView contactView, final ParticipantSelection selection) {
        contactView.setUnblockContactCommand(new ParameterizedCommand() {
            @Override
            public void run(ValueProvider value) {
                if(!canRun(value)){
                    return;
                }
                // Puts the chosen contact into the select route's options under "contact" before
                // attaching that route.
                RequestState route = selection.getSelectRoute();
                Contact contact = (Contact)value.getValue();
                route.getOptions().put("contact",contact);
                context.attachRequestState(route);
            }

            @Override
            public boolean canRun(ValueProvider value) {
                // Requires a Contact value and an existing select route.
                return value.getValue() instanceof Contact && selection.getSelectRoute() != null;
            }
        });
    }

    private void bindCreateAction(final SelectContactView contactView,final ParticipantSelection selection) {
        contactView.setBackCommand(new ExecutableCommand() {
            @Override
            public void execute() {
                if(!canExecute()){
                    return;
                }
                // Returns to the first route, which is allowed only when the selection has a back
                // route.
                RequestState route = selection.getFirstRoute();
                context.attachRequestState(route);
            }
            @Override
            public boolean canExecute() {
                return selection.hasRouteBack();
            }
        });

    }

    public void setServers(String[] servers) {
        this.servers = servers;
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
