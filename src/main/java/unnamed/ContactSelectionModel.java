/*
 * Keeps an insertion-ordered, duplicate-free set of selected contacts capped by maxContacts, plus
 * the account, file, attachment and request-state data a send needs. setContactList seeds the
 * selection and notifies observers, addContact and removeContact edit it, and isReadyToSend says
 * whether a send can go ahead. buildSendMessage writes the selection back into the contact list
 * and fills the send request's options.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.Vector;

public class ContactSelectionModel extends WeakObservable
{
    private RequestState cancelMessage;

    private RequestState sendMessage;

    private int maxContacts;
    private ChatSessionService[] files;

    //A list of contacts roster
    private Vector<Contact2> contactList;

    private TaggedValue account;
    private String[] fileNames;
    private GroupChatRepository[] attachments;
    private Account2[] accounts;

    private LinkedHashSet<Contact2> selectedContacts = new LinkedHashSet<>();

    public void setCancelMessage(RequestState cancelMessage)
    {
        this.cancelMessage = cancelMessage;
    }

    public void setSendMessage(RequestState _sendMessage) {
        sendMessage = _sendMessage;
    }

    /**
     * True once a cancel request state has been set.
     */
    public boolean getFirstRoute()
    {
        return cancelMessage != null;
    }

    public RequestState getCancelMessage()
    {
        return cancelMessage;
    }

    // a maxContacts of 0 means no upper limit
    public boolean isReadyToSend()
    {
        // Needs an account payload, a send message and between 1 and maxContacts selected
        // contacts. With maxContacts 3, three selected is ready and four is not; with 0, any
        // non-zero count is ready.
        return account.getPayload() != null &&
                sendMessage != null &&
                selectedContacts != null &&
                selectedContacts.size() > 0 &&
                (selectedContacts.size() <= maxContacts || maxContacts == 0);
    }

    /**
     * Requires setContactList to have run, because the contactList Vector is cleared and refilled
     * from the selection. That Vector is the instance the caller passed in, so the caller sees the
     * change. In the options, "account" holds the accounts array and "file" holds the TaggedValue
     * account.
     */
    public RequestState buildSendMessage() {
        setSelectedContacts(selectedContacts);
        sendMessage.getOptions().put("account", accounts);
        sendMessage.getOptions().put("file", account);
        sendMessage.getOptions().put("contact", contactList);

        return sendMessage;
    }

    public int getMaxContacts() {
        return maxContacts;
    }

    public void setMaxContacts(int maxContacts) {
        this.maxContacts = maxContacts;
    }

    public ChatSessionService[] getFiles() {
        return files;
    }

    public void setFiles(ChatSessionService[] files) {
        this.files = files;
    }

    /**
     * Every listed contact starts selected, replacing any earlier selection, before observers are
     * notified.
     */
    public void setContactList(Vector<Contact2> contactList)
    {
        this.contactList = contactList;
        this.selectedContacts.clear();
        this.selectedContacts.addAll(contactList);
        notifyObservers();
    }

    public void setSelectedContacts(LinkedHashSet<Contact2> selected) {
        this.contactList.clear();
        this.contactList.addAll(selected);
    }

    public int getSelectedCount() {
        return selectedContacts.size();
    }

    public void setAccount(TaggedValue account) {
        this.account = account;
    }

    public void setFileNames(String[] fileNames) {
        this.fileNames = fileNames;
    }

    public LinkedHashSet<Contact2> getSelectedContacts() {
        return selectedContacts;
    }

    public String[] getFileNames() {
        return fileNames;
    }

    public String getSingleContactName() {
        // Gives a display name only when exactly one contact is selected, otherwise an empty
        // string.
        return selectedContacts.size() == 1 ? ((selectedContacts.iterator().next()).getDisplayName())
                : "";
    }

    public void setAttachments(GroupChatRepository[] attachments) {
        this.attachments = attachments;
    }

    public GroupChatRepository[] getAttachments() {
        return attachments;
    }

    public void setAccounts(Account2[] accounts) {
        this.accounts = accounts;
    }

    public boolean addContact(Contact2 contact) {
        // With maxContacts 2 and two selected, a third contact is refused and false is returned.
        // Re-adding an already selected contact returns true without changing the set.
        if (selectedContacts.size() < maxContacts || maxContacts == 0) {
            selectedContacts.add(contact);
            return true;
        }
        return false;
    }

    public void removeContact(Contact2 contact) {
        selectedContacts.remove(contact);
    }
}
