/*
 * Drives the group-creation screen: it checks its collaborators, builds a GroupCreationRequest
 * from the constructor arguments to serve as the view model, and in configureView wires six view
 * commands to that request. The value commands (name, server, contacts) first type-check the
 * ValueProvider input, then ask the request whether the change is allowed, and only then set it.
 * The action commands check a request predicate, then either submit the request or hand a
 * RequestState route to the inherited context. The lifecycle hooks do nothing, so all behaviour
 * lives in the commands.
 */
package unnamed;

import app.groupchat.GroupCreationRequest;
import com.tellevel.astrachat.views.groupChat.CreateGroupChatView;
import java.util.LinkedList;
import java.util.List;

public class CreateGroupChatController extends ViewPresenter {

    private Account2 account;
    private GroupChatRepository groupManager;
    private ChatSessionService contactsManager;
    private String groupName;
    private String groupDescription;
    private LinkedList<Contact2> selectedContacts;
    private RequestState routeOpen;
    private RequestState routeCancel;

    /**
     * Only account, groupManager and contactsManager are required; the two routes, name,
     * description and contact list may be null and pass unchanged to the view model.
     */
    public CreateGroupChatController(final Account2 account, RequestState routeOpen, RequestState routeCancel, GroupChatRepository groupManager, ChatSessionService contactsManager, String groupName, String groupDescription, LinkedList<Contact2> selectedContacts){

        if (account == null)
            throw new IllegalArgumentException("CreateGroupChatViewController - Account must not null");

        if (groupManager == null)
            throw new IllegalArgumentException("CreateGroupChatViewController - GroupChatManager must not null");

        if (contactsManager == null)
            throw new IllegalArgumentException("CreateGroupChatViewController - ContactsManager must not null");

        this.routeOpen = routeOpen;
        this.routeCancel = routeCancel;
        this.account = account;
        this.groupManager = groupManager;
        this.contactsManager = contactsManager;
        this.groupName = groupName;
        this.groupDescription = groupDescription;
        this.selectedContacts = selectedContacts;

    }

    @Override
    protected Class getViewClass() {
        return CreateGroupChatView.class;
    }

    @Override
    protected void onStart() {

    }

    @Override
    protected void onStop() {

    }

    @Override
    protected void onResume() {

    }

    @Override
    protected void onPause() {

    }

    @Override
    protected void configureView() {

        // Both casts assume view is the CreateGroupChatView named by getViewClass and viewModel is
        // the request built by createViewModel; anything else throws ClassCastException.
        CreateGroupChatView _view = (CreateGroupChatView)view;
        final GroupCreationRequest _request = (GroupCreationRequest) viewModel;

        bindGroupName(_view, _request);
        bindDescription(_view, _request);
        bindContacts(_view, _request);
        bindCloseAction(_view, _request);
        bindCancelRoute(_view, _request);
        bindCreateRoute(_view, _request);
    }

    @Override
    protected Observer createViewModel() {
        // The commands later change this request, not the controller's own copies of these values.
        return new GroupCreationRequest(account, routeOpen, routeCancel, groupManager, contactsManager, groupName, groupDescription, selectedContacts);
    }

    private void bindCreateRoute(CreateGroupChatView view, final GroupCreationRequest request) {

        view.setSelectCommand(new ExecutableCommand() {
            public void execute() {

                if (!canExecute()) {
                    return;
                }

                // prepareCreate supplies the whole route, so the command adds no options; it is
                // reached only while hasCreateRoute is true.
                RequestState route = request.prepareCreate();
                context.attachRequestState(route);
            }

            public boolean canExecute() {
                return request.hasCreateRoute();
            }
        });
    }

    private void bindCancelRoute(CreateGroupChatView view, final GroupCreationRequest request) {

        view.setBackCommand(new ExecutableCommand() {
            public void execute() {

                if (!canExecute()) {
                    return;
                }

                // The back command navigates only while the request reports a back route.
                RequestState route = request.getRouteBack();
                context.attachRequestState(route);
            }

            @Override
            public boolean canExecute() {
                return request.hasRouteBack();
            }
        });
    }

    private void bindCloseAction(CreateGroupChatView view, final GroupCreationRequest request) {

        // This binds the create-new-group command: it submits the request only while isValid
        // holds, and an invalid request is silently ignored.
        view.setCreateNewGroupCommand(new ExecutableCommand() {
            public void execute() {

                if (!canExecute()) {
                    return;
                }

                request.submit();
            }

            @Override
            public boolean canExecute() {
                return request.isValid();
            }
        });
    }

    private void bindContacts(CreateGroupChatView view, final GroupCreationRequest request) {
        view.setParticipantCommand(new ParameterizedCommand() {
            public void run(ValueProvider valueProvider) {

                if (!canRun(valueProvider)) {
                    return;
                }

                request.setContacts((LinkedList<Contact2>)valueProvider.getValue());
            }

            public boolean canRun(ValueProvider valueProvider) {

                if (!(valueProvider.getValue() instanceof List)) {
                    return false;
                }

                // The cast checks only for LinkedList, so a List of another kind, such as an
                // ArrayList, throws ClassCastException here and is rejected; element types are not
                // checked at runtime.
                try {
                    LinkedList<Contact2> _selectedContacts = (LinkedList<Contact2>)valueProvider.getValue();

                } catch (Exception ex) {
                    return false;
                }

                // Even a list of the right type is accepted only while canSubmit holds.
                return request.canSubmit();
            }
        });
    }

    private void bindDescription(CreateGroupChatView view, final GroupCreationRequest request) {
        view.setConferenceServerCommand(new ParameterizedCommand() {
            public void run(ValueProvider valueProvider) {

                if (!canRun(valueProvider)) {
                    return;
                }

                // The bound command sets the group server from the string, and its gate is
                // canCancel.
                request.setGroupServer((String)valueProvider.getValue());
            }

            public boolean canRun(ValueProvider valueProvider) {

                if (!(valueProvider.getValue() instanceof String)) {
                    return false;
                }

                return request.canCancel();
            }
        });
    }

    private void bindGroupName(CreateGroupChatView view, final GroupCreationRequest request) {

        view.setGroupChatNameCommand(new ParameterizedCommand() {
            public void run(ValueProvider valueProvider) {

                if (!canRun(valueProvider)) {
                    return;
                }

                request.setGroupName((String) valueProvider.getValue());
            }

            public boolean canRun(ValueProvider valueProvider) {

                // Non-string values, including null, are ignored before canEdit is consulted.
                if (!(valueProvider.getValue() instanceof String)) {
                    return false;
                }

                return request.canEdit();
            }
        });
    }
}
