package subscription;

import tasks.AsyncTask2;
import tasks.TaskCallback;

import unnamed.WeakObservable;
import unnamed.Log2;
import unnamed.ManggaPackage;
import unnamed.PurchaseService;
import unnamed.SessionRequest;
import unnamed.Session;

/**
 * Tracks the state of subscribing a user to a package.
 */
public class SubscriptionWizard extends WeakObservable {

	/** Wizard state: Initial */
	private static final int WIZ_INITIAL = 0;
	/** Wizard state: Idle */
	private static final int WIZ_IDLE = 6;
	/** Wizard state: Subscribing to a package */
	private static final int WIZ_SUBSCRIBING = 8;
	/** Wizard state: Error subscribing to a package */
	private static final int WIZ_ERR_SUBSCRIBING = 10;
	/** Wizard state: Successfully subscribed to a package */
	private static final int WIZ_SUBSCRIBED = 11;

	/** Current stage of wizard. */
	private int state = WIZ_INITIAL;
	/** MSISDN of user. */
	private String msisdn;

	/** User session. */
	private Session session;

	/**
	 * Creates a SubscriptionWizard for a specific user.
	 *
	 * @param msisdn msisdn of subscriptions to manage.
	 */
	public SubscriptionWizard(String msisdn) {
		super();
		if (msisdn == null) {
			throw new IllegalArgumentException("msisdn is required");
		}
		this.msisdn = msisdn;
	}

	/**
	 * Only the range 0..11 is checked, so unused values inside it are accepted. Observers are
	 * notified even when the state is unchanged.
	 */
	private void setState(int newState) {
		if ((newState < WIZ_INITIAL) || (newState > WIZ_SUBSCRIBED)) {
			throw new IllegalArgumentException("Invalid WizardState " + newState);
		}
		this.state = newState;
		notifyObservers();
	}

	/**
	 * Allowed only from WIZ_IDLE. The state moves to WIZ_SUBSCRIBING at once, and the callback
	 * later sets WIZ_SUBSCRIBED or WIZ_ERR_SUBSCRIBING.
	 */
	public AsyncTask2 subscribe(final ManggaPackage pkg) {
		if (this.state != WIZ_IDLE) {
			throw new IllegalStateException("Can not start subscription of package from state " + this.state);
		}
		setState(WIZ_SUBSCRIBING);
		final PurchaseService service = new SessionRequest();
		return service.createPurchaseTask(session.getLoginName(), pkg, 120000L, new TaskCallback() {

			@Override
			public void onComplete() {
				try {
					service.runPurchase();
					String userName = session.getUserName();
					// Logs at most the first 8 characters of the user name. Math.min avoids an
					// exception for shorter names. A null name throws here and is handled as a
					// failure.
					Log2.info("Subscribed to package " + pkg.getPackageId() + " for user " + userName.substring(0, Math.min(8, userName.length())));
					setState(WIZ_SUBSCRIBED);
				} catch (Throwable e) {
					Log2.error("Failed to subscribe to package " + pkg.getPackageId(), e);
					setState(WIZ_ERR_SUBSCRIBING);
				}
				notifyObservers();
			}

			@Override
			public void onProgress(int code, String description) {
			}
		});
	}

	/**
	 * Gets the current state of the wizard.
	 *
	 * @return The current state of the wizard.
	 */
	public int getState() {
		return this.state;
	}
}
