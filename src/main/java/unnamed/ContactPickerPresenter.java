package unnamed;

import com.tellevel.astrachat.views.contact.AddContactView;

import sasl.Jid;

/**
 * Adds an XMPP contact to the account's roster, then goes back.
 */
public class ContactPickerPresenter extends ViewPresenter {
    private final Account2 account;
    private final RequestState backRoute;
    private final String username;
    private final String alias;

    public ContactPickerPresenter(Account2 account, RequestState backRoute, String username, String alias) {
        this.account = account;
        this.backRoute = backRoute;
        this.username = username;
        this.alias = alias;
    }

    @Override
    protected Observer createViewModel() {
        return new ContactModel(account, username, alias);
    }

    @Override
    protected Class getViewClass() {
        return AddContactView.class;
    }

    @Override
    protected void configureView() {
        final ContactModel model = (ContactModel) viewModel;
        AddContactView addView = (AddContactView) view;

        addView.setAddCommand(new ExecutableCommand() {
            @Override
            public void execute() {
                if (!canExecute()) {
                    return;
                }
                Jid jid = new Jid(model.getEmail().trim());
                ContactsManager contacts = ConnectionManager.getSettings(account);
                Contact existing = contacts.openSession(jid);
                if (existing != null && !existing.isPending()) {
                    model.setState(1);
                    return;
                }
                contacts.postMessages(jid, model.getGroupName(), null);
                context.attachRequestState(backRoute);
            }

            @Override
            public boolean canExecute() {
                String email = model.getEmail();
                return email != null && email.length() > 3 && email.contains("@");
            }
        });

        addView.setBackCommand(new ExecutableCommand() {
            @Override
            public void execute() {
                context.attachRequestState(backRoute);
            }

            @Override
            public boolean canExecute() {
                return true;
            }
        });
    }

    @Override
    protected void onStart() {
    }

    @Override
    protected void onStop() {
    }

    @Override
    protected void onPause() {
    }

    @Override
    protected void onResume() {
    }
}
