/*
 * Holds the state of an invitation flow: a back route, a send-invitation route and the ordered set
 * of chosen phone numbers. navigateToSendInvitation stores the given numbers and the back route in
 * the send route's options and hands that route back for navigation.
 */
package app.contacts;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.SortedSet;
import java.util.TreeSet;

import unnamed.AppConfig;
import unnamed.RequestState;
import unnamed.WeakObservable;

public class InvitationSession extends WeakObservable
{
	private int state = 0;
	private int step;

	/**
	 * This TreeSet uses ContactNameComparator, so two contacts with the same display name and
	 * first number count as one entry even when their uids differ.
	 */
	private SortedSet<Contact> contacts = new TreeSet<Contact>(new ContactNameComparator());
	/**
	 * LinkedHashSet keeps numbers in the order they were added and drops duplicates;
	 * getPhoneNumbers returns this live set, not a copy.
	 */
	private LinkedHashSet<String> phoneNumbers = new LinkedHashSet<String>();

	private RequestState backRoute;
	private RequestState sendInvitationRoute;

	public InvitationSession(RequestState backRoute, RequestState sendInvitationRoute)
	{
		if (backRoute == null)
			throw new NullPointerException(getClass().getName() + ".<init> - backRoute");
		if (sendInvitationRoute == null)
			throw new IllegalArgumentException(getClass().getName() + ".<init> - sendInvitationRoute");

		this.backRoute = backRoute;
		this.sendInvitationRoute = sendInvitationRoute;
	}

	public RequestState getBackRoute()
	{
		return backRoute;
	}

	public boolean hasBackRoute()
	{
		return backRoute != null;
	}

	public RequestState navigateToSendInvitation(ArrayList<String> phoneNumbers)
	{
		// The options are written into the shared route object itself, so each call overwrites the
		// values stored by the previous one.
		sendInvitationRoute.getOptions().put("phone number", phoneNumbers);
		sendInvitationRoute.getOptions().put("routeSave", backRoute);
		return sendInvitationRoute;
	}

	public boolean canSendInvitation(ArrayList<String> phoneNumbers)
	{
		return phoneNumbers != null && phoneNumbers.size() > 0 ? sendInvitationRoute != null : false;
	}

	public int getStep()
	{
		return step;
	}

	public void setStep(int step)
	{

		if (step != this.step)
		{
			this.step = step;
		}
	}

	// ADD AND REMOVE PHONE NUMBERS //
	public void addPhoneNumber(String phoneNumber)
	{
		phoneNumbers.add(phoneNumber);
	}

	public void removePhoneNumber(String phoneNumber)
	{
		phoneNumbers.remove(phoneNumber);
	}

	public LinkedHashSet<String> getPhoneNumbers()
	{
		return phoneNumbers;
	}

	public int getPhoneNumberCount()
	{
		if (phoneNumbers == null)
			return 0;

		return phoneNumbers.size();
	}

	public String getDownloadUrl()
	{
		return AppConfig.getInstance().getFirstAccount().getEffectiveDisplayName();
	}
}
