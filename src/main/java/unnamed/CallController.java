/*
 * Holds the state of one call for the view side and forwards its actions to a CallManager. It
 * keeps the chat, participants, connection and a navigation RequestState, and passes start,
 * hang-up, confirm, reject, hold and audio-routing calls straight to the manager. setCallManager
 * must run before any forwarding method, because it stores the manager and registers this object
 * as a listener. Registration reports the manager's current state to onStateChanged, which copies
 * it into state and notifies this object's own observers. Participant events are received and
 * ignored.
 */
package unnamed;

import java.util.List;
import sasl.Jid;

public class CallController extends WeakObservable implements CallListener {

	private CallManager callManager;
	private Contact2 chat;
	private List<Jid> participants;
	private RequestState response;
	private int state = 0;
	private boolean active;
	private Account2 connection;
	private boolean screenLockRouted;

	public CallController() {
	}

	public String getChatName() {
		return chat.getDisplayName();
	}

	/**
	 * Returns the flag written by setActive; it does not read any route.
	 */
	public boolean getFirstRoute() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setState(int state) {
    	this.state = state;
    }

	public int getState() {
    	return state;
    }

	public Contact2 getChat() {
    	return chat;
    }

	public Account2 getConnection() {
    	return connection;
    }

	/**
	 * Needs setCallManager, setParticipants and setChat to have run first; the manager ignores the
	 * request unless its state is 0.
	 */
	public void startCall() {
		callManager.startCall(participants, chat);
	}

	public void setChat(Contact2 chat) {
		this.chat = chat;
	}

	public void setConnection(Account2 connection) {
		this.connection = connection;
	}

	public void setCallManager(CallManager callManager) {
		this.callManager = callManager;
		this.callManager.addListener(this);
	}

	public void setResponse(RequestState response) {
		this.response = response;
	}

	/**
	 * If the stored response is the passphrase-lock, screen-lock or call route, replaces it with
	 * its "routeBack" option, which may be null, and keeps the replacement. Later calls therefore
	 * return the unwrapped value. Each call unwraps at most one level. Callers should check
	 * hasResponse first, since a null response throws here.
	 */
	public RequestState getResponse() {
		if (response.getLabel().equals(RouteIds.openPassphraseLockRoute) || response.getLabel().equals(RouteIds.openScreenLockRoute) || response.getLabel().equals(RouteIds.callRoute))
			response = (RequestState) response.getOptions().get("routeBack", (Object) null);
		return response;
	}

	public boolean hasResponse() {
		return response != null;
	}

	public void hangUp() {
		callManager.hangUp();
	}

	public void setParticipants(List<Jid> participants) {
		this.participants = participants;
	}
	
	public void confirmCall() {
		callManager.confirmCall();
	}
	
	public void rejectCall() {
		callManager.rejectCall();
	}

	public void endCallInfo() {
		callManager.endCallInfo();
	}

	public void finishCallInfo() {
		callManager.finishCallInfo();
	}

	public void beginCallInfo() {
		callManager.beginCallInfo();
	}

	public void prepareCallInfo() {
		callManager.prepareCallInfo();
	}

	public long getStartTime() {
		return callManager.getStartTime();
	}

	public void setOnHold(boolean onHold) {
		callManager.setOnHold(onHold);
	}

	public boolean isOnHold() {
		return callManager.isOnHold();
	}

	// the call screen went to the unlock screen; on return it closes if the call ended meanwhile
	public boolean isScreenLockRouted() {
		return screenLockRouted;
	}

	public void setScreenLockRouted(boolean screenLockRouted) {
		this.screenLockRouted = screenLockRouted;
	}

	public String getRemoteId() {
		return callManager.getRemoteId();
    }

	/**
	 * Called by CallManager on each state change, and once on registration with the current state,
	 * including 0. Stores the value before notifying so observers read the new state.
	 */
	@Override
    public void onStateChanged(int state) {
	    setState(state);
	    notifyObservers();
    }

	@Override
    public void onParticipantUpdated(Jid participant, String displayName, Account2 from) {

    }

	@Override
    public void onParticipantLeft(Jid participant, String displayName, Account2 from) {

    }

	@Override
    public void onParticipantAdded(Jid participant, String displayName, Account2 from) {

    }
}
