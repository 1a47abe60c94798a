/*
 * Tracks which contacts have been picked from a given list, keeping the picks in insertion order.
 * Results go back through the routeBack RequestState by writing into its options.
 */
package app.groupchat;

import java.util.LinkedHashSet;
import java.util.LinkedList;

import unnamed.WeakObservable;
import unnamed.Account2;
import unnamed.ChatSessionService;
import unnamed.Contact2;
import unnamed.RequestState;

public class ParticipantSelection extends WeakObservable {

    private String[] tokens;

    private Account2 account;
    private RequestState routeBack;
    private ChatSessionService handler;
    private LinkedList<Contact2> contacts;
    private int maxSelection;
    private RequestState selectRoute;
    private LinkedHashSet<Contact2> selected;

    public ParticipantSelection(Account2 account, RequestState routeBack, ChatSessionService handler,
                                LinkedList<Contact2> contacts, int maxSelection, RequestState selectRoute) {
        this.account = account;
        this.routeBack = routeBack;
        this.handler = handler;
        this.contacts = contacts;
        this.maxSelection = maxSelection;
        this.selectRoute = selectRoute;
        this.selected = new LinkedHashSet<>();
    }

    public RequestState getFirstRoute() {
        // Writes the full contact list into routeBack's options on every call and returns that
        // same object. It throws if routeBack is null, which hasRouteBack tests.
        routeBack.getOptions().put("contact list", this.contacts);
        return routeBack;
    }

    public RequestState prepareSelectedList() {
        // getFirstRoute returns routeBack itself, so both puts below land on routeBack's options,
        // and the returned value is that same route with the selection added.
        RequestState selectedRoute = getFirstRoute();
        selectedRoute.getOptions().put("contact list", contacts);
        selectedRoute.getOptions().put("selected contact list", getSelected());
        return routeBack;
    }

    public boolean hasRouteBack() {
        return routeBack != null;
    }

    public ChatSessionService getHandler() {
        return handler;
    }

    public LinkedList<Contact2> getContacts() {
        return contacts;
    }

    public void selectContact(Contact2 contact) {
        // The LinkedHashSet ignores a contact already selected, using Contact2 equality, so
        // GroupChat entries with the same bare JID count once.
        selected.add(contact);
    }
    public void deselectContact(Contact2 contact) {
        selected.remove(contact);
    }

    public LinkedHashSet<Contact2> getSelected() {
        return selected;
    }

    public boolean hasSelected() {
        return selected.size() > 0;
    }

    public RequestState getSelectRoute() {
        return selectRoute;
    }

    public void setTokens(String[] tokens) {
        this.tokens = tokens;
    }

    public String[] getTokens() {
        return tokens;
    }
}
