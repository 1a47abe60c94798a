/*
 * Holds the inputs for creating a new group chat (name, server and contacts) while they are
 * edited, checks them with isValid, and sends them to the repository with submit. prepareCreate
 * fills the create route's options for a contact picker and attaches a back route to the
 * new-group-chat screen that carries the current name, server and account.
 */
package app.groupchat;

import util.ArgsBundle;
import util.StringUtils;

import java.util.LinkedList;
import java.util.UUID;

import unnamed.WeakObservable;
import unnamed.Account2;
import unnamed.ChatSessionService;
import unnamed.Contact2;
import unnamed.GroupChatRepository;
import unnamed.RequestState;
import unnamed.RouteIds;
import unnamed.Routes;

public class GroupCreationRequest extends WeakObservable {

    private RequestState routeBack;
    private RequestState createRoute;
    private Account2 account;
    private String groupName;
    private String requestId;
    private LinkedList<Contact2> contacts;
    private String groupServer;

    private GroupChatRepository dispatcher;
    private ChatSessionService handler;

    public GroupCreationRequest(Account2 creatorAccount, RequestState routeBack, RequestState createRoute,
                                GroupChatRepository dispatcher, ChatSessionService handler, String groupName,
                                String groupServer, LinkedList<Contact2> contacts) {
        this.account = creatorAccount;
        this.routeBack = routeBack;
        this.createRoute = createRoute;
        this.dispatcher = dispatcher;
        this.handler = handler;
        this.groupName = groupName;
        this.groupServer = groupServer;
        // One random lowercase UUID per instance, so every submit from this object sends the same
        // id.
        requestId = UUID.randomUUID().toString().toLowerCase();
        this.contacts = contacts;
    }


    public String getFirstRoute() {
        return groupServer;
    }

    public void setGroupServer(String groupServer) {
        this.groupServer = groupServer;
    }

    public RequestState getRouteBack() {
        return routeBack;
    }

    public void setContacts(LinkedList<Contact2> contacts) {
        this.contacts = contacts;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getRequestId() {
        return requestId;
    }

    public void submit() {
        // Sends whatever name, contacts and server are current; isValid is not consulted here.
        dispatcher.createGroupChat(requestId, this.groupName, this.contacts, this.groupServer);
    }

    public boolean isValid() {
        // Needs a name of at least two characters, at least one contact and a non-empty server.
        // For example, name "ab" with one contact and a server passes, while name "a" fails.
        // groupName and contacts must be non-null or this throws.
        return groupName.length() > 1 && contacts.size() > 0 && !StringUtils.isEmpty(groupServer);
    }

    public boolean canSubmit() {
        return true;
    }

    public boolean canCancel() {
        return true;
    }

    public boolean canEdit() {
        return true;
    }

    public boolean hasRouteBack() {
        return routeBack != null;
    }

    public LinkedList<Contact2> getContacts() {
        return contacts;
    }

    public ChatSessionService getHandler() {
        return handler;
    }

    public boolean hasCreateRoute() {
        return createRoute != null;
    }

    public RequestState prepareCreate() {
        // Requires hasCreateRoute to be true. The contact list is handed over as a new LinkedList,
        // so adding or removing entries through the route does not alter this request's list.
        createRoute.getOptions().put("account", account);
        createRoute.getOptions().put("contact list", new LinkedList<>(this.contacts));
        RequestState backRoute  = new RequestState(Routes.routeGroupChat, RouteIds.newGroupChatRoute, new ArgsBundle()
        .put("routeBack", routeBack)
        .put("account", account)
        .put("group name", (Object) groupName)
        .put("group server", (Object) groupServer));
        createRoute.getOptions().put("routeBack", backRoute);
        return createRoute;
    }

    public String getGroupName() {
        return groupName;
    }

    public Account2 getAccount() {
        return account;
    }





}
