/*
 * Turns a route name into a screen for contact work, or performs the contact action itself and
 * redirects. create compares the name by identity against RouteIds constants and reads its inputs
 * from the ArgsBundle. Screen routes return a new Route, while action routes change the account's
 * contact settings through ConnectionManager, hand a RequestState to host.attachRequestState and
 * return null. Required account and contact arguments are checked up front and fail with
 * NullPointerException. Sending a file to several accounts is split across one background thread
 * per account, and each thread draws its recipients from a shared Vector.
 */
package unnamed;

import util.ArgsBundle;
import unnamed.FileSendTask.FileSendCallback;

import app.groupchat.GroupChat;

import java.util.Vector;

public class ContactRouteController extends BaseRouteController
{
    @Override
    public Route create(DisplayName name, ArgsBundle args)
    {
        // Names are compared with ==, so only the exact RouteIds instances match; any other name
        // falls through to return null.
        if (name == RouteIds.addContactRoute)
        {
            String username = (String) args.get("username", null);
            String alias = (String) args.get("alias", null);
            // A missing account throws NullPointerException at getAccountType below; this branch
            // has no explicit check.
            Account2 account = (Account2) args.get("account", (Object) null);

            ArgsBundle refreshArgs = new ArgsBundle();
            refreshArgs.put("account", account);

            // Both screens receive this roster-index state, carrying the account, as their back
            // target.
            RequestState back = new RequestState(
                    Routes.routeRoster, RouteIds.indexRoute, refreshArgs);

            // Accounts of type 1 get SetupStepScreen, whose forward state points to
            // addContactDoneRoute; every other type gets the contact picker with the prefilled
            // username and alias.
            if (account.getAccountType() == 1)
            {
                return new SetupStepScreen(account, back,
                        new RequestState(Routes.routeContact,
                                RouteIds.addContactDoneRoute, new ArgsBundle()));
            }

            return new ContactPickerPresenter(account, back, username, alias);
        }
        else if (name == RouteIds.updateContactRoute)
        {
            Account2 account = (Account2) args.get("account", (Object) null);
            Contact contact = (Contact) args.get("contact", (Object) null);
            // Without a routeBack argument the editor falls back to the roster index with empty
            // args.
            RequestState backState = (RequestState) args.get("routeBack",
                    new RequestState(Routes.routeRoster, RouteIds.indexRoute, new ArgsBundle()));
            // Here "group" must be a Vector or absent; the save route reads the same key as a
            // String[].
            Vector groups = (Vector) args.get("group", (Object) null);

            if (account == null)
            {
                throw new NullPointerException("account null in UPDATE_CONTACT");
            }

            if (contact == null)
            {
                throw new NullPointerException("contact null in UPDATE_CONTACT");
            }

            // The editor gets a clone of the contact, plus states for remove, block, back and
            // save. The save state carries backState under routeBack, so saving returns to the
            // same place as going back.
            return new ConversationController(account, (Contact) contact.clone(),
                    new RequestState(Routes.routeContact, RouteIds.removeContactRoute, new ArgsBundle()),
                    new RequestState(Routes.routeContact, RouteIds.blockContactRoute, new ArgsBundle()),
                    backState,
                    new RequestState(Routes.routeContact, RouteIds.saveContactRoute,
                            new ArgsBundle().put("routeBack", backState)), groups);
        }
        else if (name == RouteIds.saveContactRoute)
        {
            Account2 account = (Account2) args.get("account", (Object) null);
            Contact contact = (Contact) args.get("contact", (Object) null);
            // A missing group entry becomes an empty array rather than null.
            String[] groups = (String[]) args.get("group", new String[0]);

            if (account == null)
            {
                throw new NullPointerException("account null in SAVE_CONTACT");
            }

            if (contact == null)
            {
                throw new NullPointerException("contact null in SAVE_CONTACT");
            }

            // Default back target is the roster index for this account.
            RequestState back = (RequestState) args.get("routeBack",
                    new RequestState(Routes.routeRoster, RouteIds.indexRoute,
                            new ArgsBundle().put("account", account)));

            return new StartupTask(account, contact, groups, back);
        }
        else if (name == RouteIds.addContactDoneRoute)
        {
            // Refreshes with false before redirecting; the phonebook route passes true.
            getRefreshController().refresh(false);

            // This route only redirects, so a missing routeBack is an IllegalArgumentException
            // rather than a silent null return.
            RequestState previous = (RequestState) args.get("routeBack", (Object) null);
            if (previous == null)
            {
                throw new IllegalArgumentException("ContactRouteController expected back route passed into args when handling ADD_CONTACT_DONE");
            }

            host.attachRequestState(previous);
        }
        else if (name == RouteIds.removeContactRoute)
        {
            Account2 account = (Account2) args.get("account", (Object) null);
            Contact contact = (Contact) args.get("contact", (Object) null);

            if (account == null)
            {
                throw new NullPointerException("account null in REMOVE_CONTACT");
            }

            if (contact == null)
            {
                throw new NullPointerException("contact null in REMOVE_CONTACT");
            }

            // Both the stored contact and its roster entry are removed, keyed by the contact's
            // JID; the subscription routes below remove only the roster entry.
            ConnectionManager.getSettings(account).removeContact(contact.getJid());
            ConnectionManager.getSettings(account).removeRosterEntry(contact.getJid());

            RequestState back = (RequestState) args.get("routeBack", (Object) null);
            // Without a routeBack nothing is attached and the caller just gets null.
            if (back == null) return null;
            host.attachRequestState(back);
        }
        else if (name == RouteIds.blockContactRoute)
        {
            Account2 account = (Account2) args.get("account", (Object) null);
            Contact contact = (Contact) args.get("contact", (Object) null);

            if (account == null)
            {
                throw new NullPointerException("account null in BLOCK_CONTACT");
            }

            if (contact == null)
            {
                throw new NullPointerException("contact null in BLOCK_CONTACT");
            }

            // The flag passed to setApproved is the negation of isSelected: a contact with
            // isSelected() true leads to setApproved(jid, false), and false leads to true.
            boolean blocked = !contact.isSelected();

            ConnectionManager.getSettings(account).setApproved(contact.getJid(), blocked);

            RequestState back = (RequestState) args.get("routeBack", (Object) null);
            if (back == null) return null;
            host.attachRequestState(back);
        }
        else if (name == RouteIds.refreshPhonebookRoute)
        {
            getRefreshController().refresh(true);
        }
        else if (name == RouteIds.contactPickerRoute)
        {
            // Here "account" is an array of accounts, unlike the single Account2 that other routes
            // read under the same key.
            Account2[] accounts = (Account2[]) args.get("account", (Object) null);
            if (accounts != null)
            {
                return buildMultiContactRoute(accounts, args);
            }

            // Without accounts the picker can't be built, so the user is sent to the roster index
            // instead.
            host.attachRequestState(new RequestState(Routes.routeRoster, RouteIds.indexRoute, new ArgsBundle()));
            return null;
        }
        else if (name == RouteIds.sendMessageRoute)
        {
            final Account2[] accounts = (Account2[]) args.get("account", (Object) null);
            final Vector contacts = (Vector) args.get("contact", new Vector());
            final TaggedValue file = (TaggedValue) args.get("file", (Object) null);

            // Without a file nothing is sent and no redirect happens.
            if (file == null)
            {
                return null;
            }

            // With no accounts or an empty contact list the route also returns null without
            // redirecting.
            if (accounts != null && contacts.size() > 0)
            {
                for (Account2 account : accounts)
                {
                    final Account2 sendingAccount = account;
                    // Resolved once per account on the calling thread; the result may be null if
                    // resolution fails, and it is passed to send2 as is.
                    final FileSendCallback callback = getContactSyncer();

                    final Thread collateAndSend = new Thread()
                    {
                        @Override
                        public void run()
                        {
                            Vector validContacts = new Vector();
                            int i = 0;

                            // Moves the contacts that belong to this account out of the shared list
                            synchronized (contacts)
                            {
                            // Matching contacts are removed from the shared Vector, so i is not
                            // advanced after a removal, because the next element has shifted into
                            // slot i. Example: with contacts [A, B] where only A's JID domain
                            // contains the server, A is taken at i=0 and B moves to i=0. B then
                            // fails, i becomes 1 and the loop ends. Every thread claims under the
                            // same lock, so a contact matching several accounts goes to whichever
                            // thread gets there first.
                            while (i < contacts.size())
                            {
                                Contact2 c = (Contact2) contacts.get(i);

                                // Group chats are matched against every string in the account's
                                // extras and never reach the plain-contact test below, even if
                                // unmatched.
                                if (c instanceof GroupChat)
                                {
                                    boolean matched = false;
                                    java.util.List<String> groups = sendingAccount.getExtras();
                                    for (String group : groups)
                                    {
                                        if (c.getJid().getDomain().contains(group))
                                        {
                                            validContacts.add(c);
                                            contacts.remove(i);
                                            matched = true;
                                            break;
                                        }
                                    }

                                    if (!matched)
                                    {
                                        i++;
                                    }
                                    continue;
                                }

                                // Plain contacts match when their JID domain contains the
                                // account's server as a substring.
                                if (c instanceof Contact && c.getJid().getDomain().contains(sendingAccount.getServer()))
                                {
                                    validContacts.add(c);
                                    contacts.remove(i);
                                    continue;
                                }

                                i++;
                            }
                            }

                            // Sending happens outside the lock, so other account threads can sort
                            // their recipients meanwhile.
                            FileSendTask repo = getContactRepository(sendingAccount);
                            repo.send2(validContacts, file, callback);
                        }
                    };

                    // Threads run at minimum priority and are not joined; the redirect below
                    // happens at once, before sending finishes.
                    collateAndSend.setPriority(Thread.MIN_PRIORITY);
                    collateAndSend.start();
                }

                // The roster index is shown with the "current page" argument set to 1.
                ArgsBundle refreshState = new ArgsBundle().put("current page", Integer.valueOf(1));
                host.attachRequestState(new RequestState(Routes.routeRoster, RouteIds.indexRoute, refreshState));
            }
        }
        else if (name == RouteIds.acceptContactSubscriptionRoute)
        {

        }
        else if (name == RouteIds.rejectContactSubscriptionRoute)
        {
            Account2 account = (Account2) args.get("account", (Object) null);
            Contact contact = (Contact) args.get("contact", (Object) null);

            if (account == null)
            {
                throw new NullPointerException("account null in REMOVE_CONTACT");
            }

            if (contact == null)
            {
                throw new NullPointerException("contact null in REMOVE_CONTACT");
            }

            // Reject, like cancel below, removes only the roster entry and leaves the stored
            // contact in place.
            ConnectionManager.getSettings(account).removeRosterEntry(contact.getJid());

            RequestState back = (RequestState) args.get("routeBack", (Object) null);
            if (back == null) return null;
            host.attachRequestState(back);
        }
        else if (name == RouteIds.cancelContactSubscriptionRoute)
        {
            Account2 account = (Account2) args.get("account", (Object) null);
            Contact contact = (Contact) args.get("contact", (Object) null);

            if (account == null)
            {
                throw new NullPointerException("account null in REMOVE_CONTACT");
            }

            if (contact == null)
            {
                throw new NullPointerException("contact null in REMOVE_CONTACT");
            }

            ConnectionManager.getSettings(account).removeRosterEntry(contact.getJid());

            RequestState back = (RequestState) args.get("routeBack", (Object) null);
            if (back == null) return null;
            host.attachRequestState(back);
        }

        return null;
    }

    RepositoryHolder getRefreshController()
    {
        try
        {
            // Resolution failures are printed and turn into an Error, so callers never get null
            // from this method.
            return (RepositoryHolder) ServiceContainer.resolve(RepositoryHolder.class);
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }

        throw new Error("IRepositoryRefreshController is not registered");
    }

    FileSendCallback getContactSyncer()
    {
        try
        {
            // Unlike getRefreshController, a failed resolution here yields null instead of an
            // error.
            return (FileSendCallback) ServiceContainer.resolve(FileSendCallback.class);
        }
        catch (InstantiationException e)
        {
            return null;
        }
        catch (IllegalAccessException e)
        {
            return null;
        }
    }

    protected FileSendTask getContactRepository(Account2 account)
    {
        return ConnectionManager.getProfile(account);
    }

    private ContactScreen buildMultiContactRoute(Account2[] accounts, ArgsBundle args)
    {
        ContactScreen route = new ContactScreen();

        // Both arrays are parallel to accounts: index i holds the settings and session for
        // accounts[i].
        ChatSessionService[] localDatabases = new ChatSessionService[accounts.length];
        GroupChatRepository[] groupDatabases = new GroupChatRepository[accounts.length];
        Vector labels = new Vector();

        for (int i = 0; i < accounts.length; i++)
        {
            localDatabases[i] = ConnectionManager.getSettings(accounts[i]);
        }

        for (int i = 0; i < accounts.length; i++)
        {
            groupDatabases[i] = ConnectionManager.getSession(accounts[i]);
        }

        // Selecting an item leads to the roster index, while a long press leads to
        // sendMessageRoute.
        RequestState selectHandler = new RequestState(Routes.routeRoster, RouteIds.indexRoute, new ArgsBundle());
        RequestState longPressHandler = new RequestState(Routes.routeContact, RouteIds.sendMessageRoute, new ArgsBundle());

        route.setSelectHandler(selectHandler);
        route.setLongPressHandler(longPressHandler);

        TaggedValue file = (TaggedValue) args.get("file", (Object) null);

        route.setSorter(file);
        route.setLabels((String[]) labels.toArray(new String[labels.size()]));
        route.setItems(localDatabases);
        route.setAccounts(accounts);
        route.setGroups(groupDatabases);
        // The "max contacts" argument defaults to 1 and becomes the screen mode.
        route.setMode(((Integer) args.get("max contacts", Integer.valueOf(1))).intValue());

        return route;
    }
}
