package unnamed;

import model.AccountRecord;

public interface AccountStore {
    void save(AccountRecord record, String name, String subkey);

    AccountRecord load(String name, String subkey);

    void remove(String name);
}
