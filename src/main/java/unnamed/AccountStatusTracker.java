package unnamed;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AccountStatusTracker extends TaskQueueBase {
    private Map<Account2, ConnectionState> accountStates = new HashMap<Account2, ConnectionState>();
    private List<WeakReference<AccountStatusListener>> listeners = new LinkedList<WeakReference<AccountStatusListener>>();

    public void addListener(AccountStatusListener listener) {
        if (isSubmitReady()) {
            this.submitTask(new AddListenerTask(this, listener));
        }
        else {
            // New listeners first get the current state of every known account
            for (Map.Entry<Account2, ConnectionState> state : this.accountStates.entrySet())
                listener.onStatusChanged(state.getKey(), state.getValue());
            this.listeners.add(new WeakReference<AccountStatusListener>(listener));
        }
    }

    public void removeListener(AccountStatusListener listener) {
        if (isSubmitReady()) {
            this.submitTask(new RemoveListenerTask(this, listener));
        }
        else {
            for (int i = 0; i < this.listeners.size(); ) {
                AccountStatusListener r = this.listeners.get(i).get();
                if ((r == null) || (r.equals(listener))) {
                    this.listeners.remove(i);
                    continue;
                }

                i++;
            }
        }
    }

    @Override
    public void notifyRemoved(PacketSender sender, Account2 account) {
        this.accountStates.put(account, ConnectionState.CONNECTING);
        this.notifyListeners(account, ConnectionState.CONNECTING);
    }

    @Override
    public void notifyChanged(PacketSender sender, Account2 account, boolean newConnection) {
        this.accountStates.put(account, ConnectionState.CONNECTED);
        this.notifyListeners(account, ConnectionState.CONNECTED);
    }

    @Override
    public void notifyUpdated(PacketSender sender, Account2 account, Object payload) {
    }

    @Override
    public void notifyEnded(PacketSender sender, Account2 account) {
        this.accountStates.put(account, ConnectionState.CONNECTED);
        this.notifyListeners(account, ConnectionState.CONNECTED);
    }

    @Override
    public void notifyStatus(PacketSender sender, Account2 account, Object payload) {
    }

    @Override
    public void notifyEvent(PacketSender sender, Account2 account, Object payload) {
    }

    @Override
    public void notifyPaused(PacketSender sender, Account2 account) {
        this.accountStates.put(account, ConnectionState.DISCONNECTED);
        this.notifyListeners(account, ConnectionState.DISCONNECTED);
    }

    private void notifyListeners(Account2 account, ConnectionState state) {
        for (int i = 0; i < this.listeners.size(); ) {
            AccountStatusListener listener = this.listeners.get(i).get();
            if (listener == null) {
                this.listeners.remove(i);
            }
            else {
                listener.onStatusChanged(account, state);
                i++;
            }
        }
    }

    public ConnectionState getState(Account2 account) {
        return this.accountStates.get(account);
    }

    public static enum ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED;
    }
}
