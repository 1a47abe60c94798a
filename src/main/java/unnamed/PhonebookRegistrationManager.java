/*
 * Starts phonebook registration once two conditions meet: the registrar has called onFailed, and a
 * contact packet has arrived whose digest matches the one from the last approved roster update.
 * onFailed sets started and notifyEvent sets ready, both under lock. Whichever comes second
 * schedules registrar.register on the TimerScheduler with zero delay. Progress goes to an optional
 * RegistrationStateListener as start, subscribed or failed. notifyChanged resets ready and the
 * stored digest.
 */
package unnamed;

import java.util.List;
import app.xmpp.ContactPacket;
import app.xmpp.RosterUpdatePacket;

public class PhonebookRegistrationManager
	extends TaskQueueBase
	implements PhonebookRegistrar.RegistrationCallback
{
	private RegistrarProvider registrar;
	private String domain;
	private List<String> groups;

	// digest from the last roster update packet,
	// compared against the digest of contact packets
	private String lastDigest;

	// set once a contact packet matching the roster digest has arrived
	private boolean ready = false;
	private final Object lock = new Object();
	private boolean started = false;

	/**
	 * Starts true and is cleared by onReady. A successful scheduled register sets it again, and
	 * setListener replays it to a new listener.
	 */
	private boolean subscribed = true;

	private RegistrationStateListener listener;

	/**
	 * A new listener immediately hears the current state: onSubscribed if subscribed, otherwise
	 * onSubscribeStart. Passing null just detaches.
	 */
	public void setListener(RegistrationStateListener value)
	{
		listener = value;
		if (null == listener)
			return;

		if (subscribed)
			listener.onSubscribed();
		else
			listener.onSubscribeStart();
	}

	public PhonebookRegistrationManager(
		RegistrarProvider registrar, String domain, List<String> groups)
	{
		if (null == registrar)
			throw new NullPointerException(getClass().getName() + ".<init> - registrar");

		if (null == domain)
			throw new NullPointerException(getClass().getName() + ".<init> - domain");

		if (null == groups)
			throw new NullPointerException(getClass().getName() + ".<init> - groups");

		this.registrar = registrar;
		// Registers this object as the registrar's callback, so onReady and onFailed arrive here.
		this.registrar.getRegistrar().setCallback(this);
		this.domain = domain;
		this.groups = groups;
	}

	/**
	 * delay is narrowed to int for setOnce. The runnable reports start, calls register with domain
	 * and groups, then marks subscribed and reports success. Any Exception reports failure and is
	 * logged. A missing TimerScheduler raises an Error.
	 */
	private void scheduleRegistration(long delay)
	{
		TimerScheduler timer;
		try
		{
			timer = (TimerScheduler) ServiceContainer.resolve(TimerScheduler.class);
			timer.setOnce(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if (null != listener)
							listener.onSubscribeStart();

						// register
						registrar.register(domain, groups);
						subscribed = true;
						
						if (null != listener)
							listener.onSubscribed();
					}
					catch (Exception ex)
					{
						if (null != listener)
							listener.onSubscribeFailed();

						Log2.error(
							"PhonebookRegistrationManager failed to create subscriptions", ex);
					}
				}
			}, (int) delay);
		}
		catch (IllegalAccessException ex)
		{
			ex.printStackTrace();
			throw new Error("ITimer not registered in container.");
		}
		catch (InstantiationException ex)
		{
			ex.printStackTrace();
			throw new Error("ITimer not registered in container.");
		}
	}

	@Override
	public void onReady()
	{
		if (null != listener)
			listener.onSubscribeStart();

		subscribed = false;
	}

	@Override
	public void onFailed()
	{
		synchronized (lock)
		{
			started = true;
			// If the matching contact packet already arrived, registration starts now; otherwise
			// it waits for notifyEvent and the listener hears failure.
			if (ready)
			{
				scheduleRegistration(0);
			}
			else if (null != listener)
			{
				listener.onSubscribeFailed();
			}
		}
	}

	public interface RegistrationStateListener
	{
		void onSubscribeStart();
		void onSubscribed();
		void onSubscribeFailed();
	}

	@Override
	public void notifyRemoved(PacketSender sender, Account2 session)
	{
	}

	@Override
	public void notifyChanged(PacketSender sender, Account2 session, boolean flag)
	{
		ready = false;
		lastDigest = "";
	}

	@Override
	public void notifyEnded(PacketSender sender, Account2 session)
	{
	}

	@Override
	public void notifyPaused(PacketSender sender, Account2 session)
	{
	}

	// once the contact packet matching the roster digest arrives, handle setting ready.
	@Override
	public void notifyEvent(PacketSender sender, Account2 session, Object packet)
	{
		if (packet instanceof ContactPacket)
		{
			ContactPacket contactPacket = (ContactPacket) packet;

			contactPacket.getType();

			// have we had rosterUpdate packet before this?
			String digest = contactPacket.getDigest();
			// lastDigest is null until an approved roster update has been seen, so contact packets
			// before that are ignored.
			if (null != lastDigest && lastDigest.equals(digest))
			{
				synchronized (lock)
				{
					// make sure this doesn't run twice
					if (ready)
						return;
					
					ready = true;
					
					// If onFailed has not yet happened, ready stays set and onFailed will schedule
					// registration later.
					if (started)
					{
						scheduleRegistration(0);
					}
				}
			}
		}
	}

	@Override
	public void notifyStatus(PacketSender sender, Account2 session, Object packet)
	{
	}

	// Retrieve the digest from the rosterUpdate packet
	@Override
	public void notifyUpdated(PacketSender sender, Account2 session, Object packet)
	{
		if (packet instanceof RosterUpdatePacket)
		{
			RosterUpdatePacket update = (RosterUpdatePacket) packet;

			// Only approved roster updates replace the stored digest.
			if (update.getType() ==
				ContactPacket.StanzaKind.APPROVED)
			{
				lastDigest = update.getDigest();
			}
		}
	}
}
