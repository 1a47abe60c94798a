package unnamed;

import sasl.Jid;

/**
 * Receives call events from CallManager. addListener calls onStateChanged once with the current
 * state. Listeners are held only through weak references, so the caller must keep them reachable.
 */
public interface CallListener {

	/**
	 * Event when change state of call
	 * @param state
	 */
	void onStateChanged(int state);
	
	/**
	 * Event when update contact
	 * @param participant
	 * @param displayName
	 * @param from
	 */
	void onParticipantUpdated(Jid participant, String displayName, Account2 from);
	
	/**
	 * Event when leave from call
	 * @param participant
	 * @param displayName
	 * @param from
	 */
	void onParticipantLeft(Jid participant, String displayName, Account2 from);

	/**
	 * Event when add participant to call
	 * @param participant
	 * @param displayName
	 * @param from
	 */
	void onParticipantAdded(Jid participant, String displayName, Account2 from);
}
