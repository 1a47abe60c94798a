/*
 * Wraps one account and contact together with fixed route states, and hands those route states out
 * after writing the account, the contact and, for two of them, the back route into each one's
 * options map. The same RequestState instances are returned on every call, so repeated calls
 * overwrite the same option keys rather than building new routes. The contact helpers read the
 * contact's bare JID and names, and profile lookups go through the ConnectionManager settings for
 * the account.
 */
package unnamed;

import util.StringUtils;
import app.xmpp.Packet;
import java.util.Vector;

public class ContactRoutes extends WeakObservable {
	private RequestState routeA;
	private RequestState routeB;
	private RequestState routeBack;
	private RequestState routeC;
	private Account2 account;
	private Contact contact;
	private Vector routes;

	public ContactRoutes(Account2 account, Contact contact, RequestState routeA, RequestState routeB, RequestState routeBack, RequestState routeC, Vector routes) {
		this.account = account;
		this.contact = contact;
		this.routeA = routeA;
		this.routeB = routeB;
		this.routeBack = routeBack;
		this.routeC = routeC;
		this.routes = routes;
	}

	public RequestState getRouteBack() {
		return this.routeBack;
	}

	/**
	 * Unlike the other two builders, only the account and contact are written here, with no back
	 * route.
	 */
	public RequestState buildRouteC() {
		this.routeC.getOptions().put("account", this.account);
		this.routeC.getOptions().put("contact", this.contact);
		return this.routeC;
	}

	public RequestState getFirstRoute() {
		this.routeA.getOptions().put("account", this.account);
		this.routeA.getOptions().put("contact", this.contact);
		this.routeA.getOptions().put("routeBack", this.routeBack);
		return this.routeA;
	}

	public boolean isRegularContact() {
		// False when the bare JID exactly equals any of four fixed addresses; String.equals is
		// case-sensitive, so any other spelling counts as regular.
		return !this.contact.getJid().toBareJid().equals("assistant1@chat.example") && !this.contact.getJid().toBareJid().equals("assistant2@chat.example") && !this.contact.getJid().toBareJid().equals("assistant3@chat.example") && !this.contact.getJid().toBareJid().equals("assistant4@chat.example");
	}

	public RequestState buildRouteB() {
		this.routeB.getOptions().put("account", this.account);
		this.routeB.getOptions().put("contact", this.contact);
		this.routeB.getOptions().put("routeBack", this.routeBack);
		return this.routeB;
	}

	public boolean isRegularContactAlt() {
		return !this.contact.getJid().toBareJid().equals("assistant1@chat.example") && !this.contact.getJid().toBareJid().equals("assistant2@chat.example") && !this.contact.getJid().toBareJid().equals("assistant3@chat.example") && !this.contact.getJid().toBareJid().equals("assistant4@chat.example");
	}

	public String getUsernameFromEmail() {
		String address = this.contact.getJid().toBareJid();
		int atIndex = address.indexOf("@");
		// Returns the text before the first "@": "bob@host" gives "bob", while "@host" (index 0)
		// and a JID with no "@" (index -1) both give null.
		return atIndex > 0 ? address.substring(0, atIndex) : null;
	}

	public String getEmail() {
		return this.contact.getJid().toBareJid();
	}

	public void setDisplayName(String name) {
		// A blank name is replaced by the JID local part only when the contact has a non-blank
		// fallback name; otherwise the given name, even a blank one, is stored as is.
		if (StringUtils.isBlank(name) && !StringUtils.isBlank(this.contact.getFallbackName())) {
			this.contact.setName(this.contact.getJid().getLocalPart());
		} else {
			this.contact.setName(name);
		}

	}

	public Packet getContactProfile() {
		return ConnectionManager.getSettings(this.account).resolveContact(this.contact.getJid());
	}

	public String getProfileName() {
		// Resolves the profile again on every call and reads its nickname, so it relies on
		// resolveContact returning a profile.
		return this.getContactProfile().getNickname();
	}

	public String getContactDisplayName() {
		return this.contact.getDisplayName();
	}

	public Contact2 getContact() {
		return this.contact;
	}

	public ImageStore getAccountSettings() {
		return ConnectionManager.getSettings(this.account).getConnection();
	}

	public boolean canSaveRoute() {
		return true;
	}

	public boolean canLoadRoute() {
		return true;
	}
}
