package unnamed;

/**
 * The contact being added: its address (user@server) and the name to show; state 1 = already in the contact list.
 * The add screen's fields set the address and name as they are typed: only a change of state is told to the screen.
 */
public class ContactModel extends WeakObservable {
    private final Account2 account;
    private String email;
    private String name;
    private int state;

    public ContactModel(Account2 account, String email, String name) {
        this.account = account;
        this.email = email;
        this.name = name;
    }

    public Account2 getAccount() {
        return account;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGroupName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        if (this.state != state) {
            this.state = state;
            notifyObservers();
        }
    }
}
