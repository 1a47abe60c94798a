/*
 * Keeps the roster of one account in step with the server: it sends roster, privacy list, vcard
 * and presence stanzas through the inherited packet sender, keeps contacts in a record store,
 * caches presences and avatars, and reports changes to weakly held listeners. notifyChanged sends
 * a roster GET; when its result comes back through notifyUpdated, applyPacket reloads the store
 * inside one transaction (beginBatch, applyRosterItem per item, finishBatch) and then a privacy
 * list query goes out. The privacy list reply reaches applyPrivacyList, which merges the pending
 * approvals and denials and sends an updated list tracked by rosterSyncId, and the acknowledgement
 * of that update releases the deferred removals. Most public methods re-queue themselves through
 * submitTask when isSubmitReady() is true; openSession and forEachContact then block until the
 * queued call has run.
 */
package unnamed;

import sasl.Jid;
import app.ui.helpers.StanzaCodec;
import app.image.Bitmap2;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import app.xmpp.ContactPacket;
import app.xmpp.MucPresence;
import app.xmpp.ContactInfoPacket;
import app.xmpp.Packet;
import app.xmpp.PrivacyListPacket;
import app.xmpp.RosterItemUpdate;
import app.xmpp.RosterUpdatePacket;
import app.xmpp.VCardPacket;
import app.services.ImageUtilProvider;
import app.services.RecordStoreProvider;
import org.spongycastle.util.encoders.Base64;
import util.StringUtils;

/**
 * The methods rely on the inherited isSubmitReady()/submitTask pair and the inherited engine
 * field, which sends stanzas and issues packet ids.
 */
public class ContactsManager extends TaskQueueBase implements ChatSessionService, BTreeStoreView {

    /**
     * Replaced by onAttached and notifyAdded; its getUsername() is compared with bare addresses to
     * spot packets from the account's own address.
     */
    private Account2 account;
    private boolean active = false;
    /**
     * Reload-only state, all null outside a roster reload. The first applyRosterItem of a reload
     * builds it and finishBatch clears it. ownerDomain is the domain of that first item,
     * avatarHashes maps the local-part bytes of each stored non-pending contact to a hash of its
     * fields, and pendingDeletes holds the local parts of stored contacts marked pending.
     */
    private String ownerDomain = null;
    private HashMap<ByteKey,Integer> avatarHashes = null;
    private List<String> pendingDeletes = null;

    /**
     * Each map holds, per bare JID, the id of the latest set, remove or update roster packet sent
     * for it. A later request for the same JID overwrites the id, and notifyUpdated drops the
     * entry when a packet arrives from that JID with that id.
     */
    private Map<String,String> setRequestIds = new HashMap<String,String>();
    private Map<String,String> removeRequestIds = new HashMap<String,String>();
    private Map<String,String> updateRequestIds = new HashMap<String,String>();

    /**
     * pendingAvatars queues one vcard request per bare JID. requestedAvatars holds the queued
     * requests that have actually been sent, at most maxPending at a time. notifyChanged clears
     * both.
     */
    Map<String,PendingAvatar> pendingAvatars = new HashMap<String,PendingAvatar>();
    Map<String,PendingAvatar> requestedAvatars = new HashMap<String,PendingAvatar>();
    /**
     * Bare JIDs that sent an UNSUBSCRIBED presence; applyRosterItem sends them no presence probe,
     * and a REMOVE roster item takes the JID off this list.
     */
    private List<String> removedJids = new ArrayList<String>();
    private String currentRequestId = ""; // id of the outstanding roster request
    private String pendingRequestId = ""; // id of the outstanding privacy list query
    private String rosterSyncId = ""; // id of the outstanding privacy list update

    // pending privacy list data
    private Set<Jid> approvedContacts = new HashSet<Jid>();
    private Set<Jid> deniedContacts = new HashSet<Jid>();
    /**
     * Contacts whose roster removal waits until the server acknowledges the privacy list update
     * sent by applyPrivacyList.
     */
    private Set<Jid> deferredRemovals = new HashSet<Jid>();

    private final int maxRetries = 3;
    /**
     * Cap on vcard requests in flight, checked by requestNextAvatar.
     */
    private final int maxPending = 5;

    /**
     * Listeners are held through weak references; each notification loop deletes references whose
     * target has been collected.
     */
    private List<WeakReference<ItemListener>> rosterListeners;
    private List<WeakReference<MarkerInterface>> contactsListeners;
    private RmsContactStore contactStore;
    private ImageStore avatarStore;
    private PresenceCache presenceCache;

    /**
     * Both stores are opened through RecordStoreProvider.get() for this account, and the presence
     * cache starts empty.
     */
    public ContactsManager(Account2 account) {
        this.account = account;
        this.rosterListeners = new ArrayList<WeakReference<ItemListener>>();
        this.contactsListeners = new ArrayList<WeakReference<MarkerInterface>>();
        contactStore = new RmsContactStore( RecordStoreProvider.get(), account );
        avatarStore = new RmsAvatarStore( RecordStoreProvider.get(), account );
        presenceCache = new PresenceCache();
    }

    @Override
    public void onAttached(Account2 account)
    {
        // Replays the contacts to the listeners only on a change from disabled to enabled:
        // disabled to enabled calls notifyListeners, while enabled to enabled or enabled to
        // disabled only swaps the account.
        Account2 lastAccount = this.account;
        this.account = account;
        if (!lastAccount.isEnabled() && this.account.isEnabled()) {
          notifyListeners();
        }
    }

    @Override
    public void notifyAdded(PacketSender engine, Account2 account)
    {
        super.notifyAdded(engine, account);
        this.account = account;
    }

    @Override
    public void notifyChanged( PacketSender engine, Account2 account, boolean bRefresh )
    {
        // Starts a new session: the privacy ids are reset, a roster GET is sent with a fresh id
        // kept in currentRequestId so notifyUpdated can recognise its result, the avatar queues
        // are emptied and the cleaner timer is scheduled.
        active = true;
        pendingRequestId = "";
        rosterSyncId = "";
        currentRequestId = engine.nextPacketId();
        RosterUpdatePacket rosterReq = new RosterUpdatePacket( null, currentRequestId, null, ContactPacket.StanzaKind.GET, false );
        String xml = StanzaCodec.serializeRoster(rosterReq);
        engine.send( account, currentRequestId, xml, false);
        pendingAvatars.clear();
        requestedAvatars.clear();
        scheduleRefresh();
    }

    /**
     * Schedules an AvatarRequestCleaner with a repeat period of 1000 * 60 = 60000. If
     * ServiceContainer cannot resolve the TimerScheduler, both exceptions are swallowed and no
     * cleaner runs.
     */
    private void scheduleRefresh ()
    {
        try {
            TimerScheduler timer = (TimerScheduler) ServiceContainer.resolve( TimerScheduler.class );
            timer.setRepeating( new AvatarRequestCleaner(this), 1000 * 60 );
        }
        catch ( IllegalAccessException ex ) {
        }
        catch ( InstantiationException ex ) {
        }
    }

    @Override
    public void notifyRemoved(PacketSender engine, Account2 account)
    {
        active = true;
    }

    @Override
    public void notifyPaused(PacketSender engine, Account2 account)
    {
        active = false;
    }

    @Override
    public void notifyEvent(PacketSender engine, Account2 account, Object error)
    {
    }

    @Override
    public void notifyStatus(PacketSender engine, Account2 account, Object error)
    {
    }

    @Override
    public void notifyEnded(PacketSender engine, Account2 account)
    {
    }

    @Override
    public void notifyUpdated(PacketSender engine, Account2 account, Object packet)
    {
        // Two independent passes follow: the id-matching chain for ContactPackets, then the
        // dispatch on the runtime type, which runs whether or not the first pass matched.
        if ( packet instanceof ContactPacket )
        {
            ContactPacket txAction = (ContactPacket)packet;

            // response to our roster request
            if ( txAction.getId().equals( currentRequestId ))
            {
                // The roster result is applied first; a privacy list query follows unless one is
                // already outstanding, and clearing currentRequestId stops a second packet with
                // the same id from being applied as a reload.
                applyPacket(txAction);

                if ( StringUtils.isEmpty(pendingRequestId) ) {
                    pendingRequestId = engine.nextPacketId();
                    PrivacyListPacket privacy = PrivacyListPacket.create( pendingRequestId );
                    String xml = StanzaCodec.serializePrivacy( privacy );
                    engine.send( account, pendingRequestId, xml, false);
                }
                currentRequestId = "";
            }

            // response to the privacy list query
            else if ( txAction.getId().equals( pendingRequestId )) {
                // Only the id is cleared here; the list contents are applied by applyPrivacyList
                // in the type dispatch below.
                pendingRequestId = "";
            }

            // if privacy list sync completed
            else if ( txAction.getId().equals( rosterSyncId )) {
                // complete deferred removals
                rosterSyncId = "";
                // Iterates over a copy because the loop removes entries, and removeContact can add
                // the same JID back when the contact is still selected.
                for ( Jid jid : new ArrayList<Jid>( deferredRemovals ) )
                {
                    // still both approved and denied: keep it deferred
                    if ( deniedContacts.contains(jid) && approvedContacts.contains(jid) ) {
                        continue;
                    }
                    deferredRemovals.remove( jid );
                    removeContact(jid);
                }
            }

            // roster push from the server
            else if ( txAction instanceof RosterUpdatePacket ) {
                // A roster push is any RosterUpdatePacket whose id matches none of the outstanding
                // requests; a pushed SET must be answered with a result stanza that carries the
                // same id back to its sender.
                applyPacket(txAction);
                if ( txAction.getType() == ContactPacket.StanzaKind.SET ) {
                    engine.send( account, txAction.getId(), StanzaCodec.serializeContactPacket( ContactPacket.createResult( txAction.getId(), txAction.getFrom() ) ), false);
                }
            }

            // remove the packet id and jid from the waiting lists
            String bareJid = txAction.getFrom().toBareJid();
            String rid = txAction.getId();
            removeMatchingEntry( setRequestIds, bareJid, rid );
            removeMatchingEntry( removeRequestIds, bareJid, rid );
            removeMatchingEntry( updateRequestIds, bareJid, rid );
            removeMatchingRequest( pendingAvatars, bareJid, rid );
            removeMatchingRequest( requestedAvatars, bareJid, rid );
        }

        // Only the first matching branch runs, so a packet whose type matches more than one branch
        // is handled by the earliest.
        if ( packet instanceof Packet ) {
            handleContactChange((Packet)packet);
        }
        else if ( packet instanceof VCardPacket ) {
            handleVCardChange((VCardPacket)packet);
        }
        else if ( packet instanceof PrivacyListPacket ) {
            applyPrivacyList((PrivacyListPacket)packet);
        }
        else if (packet instanceof ChatItemModel ) {
            ChatItemModel state = (ChatItemModel)packet;
            // A chat item updates the last-seen time of the contact it was sent to, using the
            // entry's timestamp.
            setLastUpdate( state.getEntry().getTo(), state.getEntry().getTimestamp() );
        }
        else if ( packet instanceof ContactInfoPacket ) {
            ContactInfoPacket info = (ContactInfoPacket)packet;
            setLastUpdate( info.getFrom(), info.getLastSeen() );
        }
    }

    /**
     * Removes the entry only when the stored id equals rid, so a reply to an older request does
     * not clear the tracking of a newer one for the same JID.
     */
    private void removeMatchingEntry( Map<String,String> reqMap, String bareJid, String rid )
    {
        String reqId = reqMap.get( bareJid );
        if ( !StringUtils.isEmpty(reqId) && reqId.equals(rid) ) {
            reqMap.remove( bareJid );
       }
    }

    /**
     * Same rule for avatar requests, comparing the reply id with the id the request was created
     * with.
     */
    private void removeMatchingRequest( Map<String,PendingAvatar> reqMap, String bareJid, String rid )
    {
        PendingAvatar req = reqMap.get( bareJid );
        if ( req != null ) {
            if ( req.packetId.equals(rid) ) {
                reqMap.remove( bareJid );
                Log2.log( "Avatar", "Remove request avatar with id - retrieve packet : " + rid );
            }
        }
    }

    @Override
    public void postMessages( Jid jid, String name, List<String> groupNames )
    {
        // Re-runs itself from the task queue and returns when isSubmitReady() is true.
        if ( isSubmitReady() ) {
            submitTask( new PostMessagesTask( this, jid, name, groupNames ));
            return;
        }

        // replace or add the contact with the data into the roster store.
        Contact temp2 = null;
        Contact contact = this.openSession( jid );

        if (contact != null)
        {
            // A stored contact that is not pending is left untouched: nothing is saved or sent.
            if (!contact.isPending()) {
                return;
            }

            // The clone keeps the old view for notifyContactChanged; an existing pending contact
            // loses its pending mark here.
            temp2 = (Contact)contact.clone();
            contact.setPending( false );
        }
        else {
            contact = new Contact(jid, name );
        }

        contact.setName( name );
        contact.setGroups(groupNames);
        // The store is written before the roster set is sent.
        contactStore.save( contact );

        // create the packet that we need to send out
        String rid = engine.nextPacketId();
        RosterUpdatePacket roster = RosterUpdatePacket.create( rid, jid, name, groupNames );
        String xml = StanzaCodec.serializeRoster(roster);
        engine.send( account, rid, xml, false);

        // map the packet to the contact.
        setRequestIds.put (jid.toBareJid(), rid);
        // Listeners hear of the change only when the account requires auth: a new contact is
        // reported as added, a formerly pending one as changed, both with an empty presence.
        if (account.isRequiresAuth())
        {
            if (temp2 == null)
            {
                notifyContactUpdated(contact, Packet.create());
            }
            else
            {
                notifyContactChanged(temp2, Packet.create(), contact, Packet.create());
            }
        }
    }

    /**
     * Sends a contact-info GET; its id is not tracked, and incoming ContactInfoPackets are handled
     * by notifyUpdated, which stores their last-seen time.
     */
    public void requestVCard( final Jid a ) {
        if ( isSubmitReady() ) {
            submitTask( new Runnable() {
                @Override
                public void run() {
                    requestVCard(a);
                }
            });
            return;
        }
        String rid = engine.nextPacketId();
        ContactInfoPacket get = ContactInfoPacket.create( rid, a );
        String xml = StanzaCodec.serializeContactInfo(get);
        engine.send( account, rid, xml, false);
    }

    @Override
    public ImageStore getConnection() {
        return avatarStore;
    }

    /**
     * Returns the first cached presence of the address, or an empty one.
     */
    @Override
    public Packet resolveContact( Jid jid )
    {
        Packet[] states = presenceCache.getPresences( jid );
        // Never returns null: a null or empty presence array gives a fresh empty packet.
        if ((states != null) && (states.length != 0)) {
            return states[0];
        }
        return Packet.create();
    }

    /**
     * Marks the contact as pending delete and removes it from the roster,
     * or defers the removal until it has been denied in the privacy list.
     */
    public void removeContact( final Jid contactId )
    {
        // forward to the processing thread if required.
        if ( isSubmitReady() ) {
            submitTask( new Runnable() {
                @Override
                public void run() {
                    removeContact(contactId);
                }
            });
            return;
        }

        Contact contact = this.openSession( contactId );
        if (contact == null)
        {
            return;
        }
        // The pending mark matters on the next reload: applyRosterItem resends the removal for a
        // pending contact still in the roster, and finishBatch deletes a pending one that is no
        // longer listed.
        contact.setPending(true);

        Contact temp2 = (Contact)contact.clone();
        // Saved and reported only when the contact reports itself dirty after the pending mark was
        // set.
        if (contact.isDirty())
        {
            persistContact(contact);

            Packet state = resolveContact(contact.getJid());
            notifyContactChanged(temp2, state, contact, state);
        }

        // A selected contact is first denied in the privacy list; the roster removal is sent later
        // by notifyUpdated once the list update is acknowledged.
        if ( contact.isSelected() ) {
            setApproved( contactId, false );
            deferredRemovals.add( contactId );
        }
        else {
            // create the packet that we need to send out
            String rid = engine.nextPacketId();
            // An unselected contact gets its roster removal at once, built with the two-argument
            // create.
            RosterUpdatePacket roster = RosterUpdatePacket.create( rid, contactId );
            String xml = StanzaCodec.serializeRoster(roster);
            engine.send( account, rid, xml, false);

            // map the packet to the contact.
            removeRequestIds.put (contactId.toBareJid(), rid);
        }
    }

    public void setApproved( final Jid contactId, final boolean isApproved )
    {
        // forward to the processing thread if required.
        if ( isSubmitReady() ) {
            submitTask( new Runnable() {
                @Override
                public void run() {
                    setApproved(contactId,isApproved);
                }
            });
            return;
        }

        Contact contact = this.openSession( contactId );
        if (contact == null) {
            return;
        }

        // Nothing happens when the stored selection already equals isApproved, so a repeated call
        // sends no query.
        if ( contact.isSelected() ==  isApproved ) {
            return;
        }
        Contact temp2 = (Contact)contact.clone();

        contact.setSelected( isApproved );
        persistContact(contact);

        Packet state = resolveContact(contact.getJid());
        notifyContactChanged(temp2, state, contact, state);

        // add or update the jid in the list
        if ( isApproved ) {
            approvedContacts.add( contactId );
            deniedContacts.remove( contactId );
        }
        else {
            approvedContacts.remove( contactId );
            deniedContacts.add( contactId );
        }

        // query the privacy list
        if ( StringUtils.isEmpty(pendingRequestId) )
        {
            pendingRequestId = engine.nextPacketId();
            PrivacyListPacket privacy = PrivacyListPacket.create( pendingRequestId );
            String xml = StanzaCodec.serializePrivacy( privacy );
            engine.send( account, pendingRequestId, xml, false);
        }
    }

    /**
     * Applies a roster packet. A result packet reloads the whole roster.
     *
     * @param packet The packet to process.
     */
    public void applyPacket( ContactPacket packet )
    {
        // Only a RESULT, the reply to our roster GET, counts as a reload; pushes are applied item
        // by item with listener notifications.
        boolean bReload = (packet.getType() == ContactPacket.StanzaKind.RESULT);

        if ( packet instanceof RosterUpdatePacket )
        {
            if ( bReload ) {
                // The whole reload runs in one store transaction that finishBatch commits.
                this.beginBatch();
            }

            RosterUpdatePacket rosterPacket = (RosterUpdatePacket)packet;
            for ( RosterItemUpdate item : rosterPacket.getItems() )
            {
                if ( item.getItemType() == RosterItemUpdate.ItemType.REMOVE )
                {
                    // A REMOVE item deletes the contact and forgets its unsubscribed mark, so a
                    // later re-add can be probed again.
                    removeRosterEntry( item.getAddress() );
                    removedJids.remove( item.getAddress().toBareJid() );
                    continue;
                }
                this.applyRosterItem( bReload, item.getAddress(), item.getName(), item.isCapTalk(), item.isCapMail(), item.isCapCall(), item.getGroups(), item.isProbeSuppressed() );

                // For a pushed item a missing getAddress() value triggers an avatar request with
                // no hash; a contact-info request is sent for the item in every case.
                if ( !bReload )
                {
                    Contact contact = this.openSession( item.getAddress() );
                    if (contact != null)
                    {
                        if ( StringUtils.isBlank( contact.getAddress() )) {
                            Log2.log( "Avatar", "Requesting Avatar for " + contact.getJid().getDisplayName() + " - avatar is whitespace");
                            requestAvatar( item.getAddress(), "" );
                        }
                        this.requestVCard( item.getAddress() );
                    }
                }
            }

            // remove the stored contacts that were not in the reloaded roster
            if ( bReload )
            {
                // Commits the transaction, prunes contacts left out of the reload and replays the
                // roster to the listeners.
                this.finishBatch();
            }

            // Runs for every roster packet and does nothing when it carries no alias.
            this.storeStatusMessage( rosterPacket );
        }

        // After a reload every stored contact, including the ones just added, gets a contact-info
        // request, plus an avatar request when getAddress() is blank.
        if ( bReload )
        {
            // request avatars and contact info for every stored contact
            contactStore.enumerateContacts( new ResponseListener() {
                @Override
                public void onEvent( Long recordId, Contact contact ) {
                    if ( StringUtils.isBlank( contact.getAddress() )) {
                        Log2.log( "Avatar", "Requesting Avatar for " + contact.getJid().getDisplayName() + " - avatar is whitespace" );
                        requestAvatar( contact.getJid (), "" );
                    }

                    ContactsManager.this.requestVCard( contact.getJid() );
                }
            });
        }
    }

    /**
     * Copies the roster packet's alias onto the account's session record in the AppConfig roster
     * and saves the record.
     */
    private void storeStatusMessage( RosterUpdatePacket packet )
    {
        if ( StringUtils.isEmpty(packet.getAlias()) ) {
            return;
        }
        ConversationStore accountList = AppConfig.getInstance().getRoster();
        MutableAccount session = accountList.findSession(account);
        session.setAlias( packet.getAlias() );
        accountList.saveSession(session);
    }

    /**
     * Handles a presence packet received from a contact.
     *
     * @param packet The presence packet.
     */
    private void handleContactChange( Packet packet )
    {
        // Error presences change nothing.
        if (packet.getType().equals (Packet.Kind.ERROR)) {
            return;
        }

        // Subscription requests from other addresses are approved at once with a subscribed
        // presence under a fresh id; requests from the account's own address get no reply.
        if (packet.getType() == Packet.Kind.SUBSCRIBE && !packet.getFrom().toBareJid().equals (account.getUsername()))
        {
            String reqId = engine.nextPacketId();
            Packet reply = Packet.createSubscribed(reqId, packet.getFrom() );
            String xml = StanzaCodec.serializePresence(reply);
            engine.send( account, reqId, xml, false);
        }
        else if (packet.getType() == Packet.Kind.UNSUBSCRIBED) {
            // Remembered so that applyRosterItem stops probing this contact.
            removedJids.add( packet.getFrom().toBareJid() );
        }

        if (packet.getType() == Packet.Kind.UNAVAILABLE) {
            // An unavailable presence stamps the current time as the contact's last-seen time.
            setLastUpdate(packet.getFrom(), System.currentTimeMillis());
        }

        // The nickname is applied before updateContactInfo, so it only reaches a contact already
        // in the store; updateContactInfo creates an unknown sender with the nickname itself.
        setContactName (packet.getFrom(), packet.getNickname());

        this.updateContactInfo( packet );
    }

    /**
     * Handles a vcard packet: stores the name and avatar of a contact.
     *
     * @param packet The vcard packet.
     */
    private void handleVCardChange( VCardPacket packet )
    {
        // Only results from other addresses update a contact: the nickname, then the avatar, which
        // also triggers the next queued avatar request, then the fallback name.
        if ( packet.getType() == ContactPacket.StanzaKind.RESULT && !packet.getFrom().toBareJid().equals(account.getUsername()) ) {
            setContactName( packet.getFrom(), packet.getNickname() );
            this.saveAvatar(packet);

            setContactGroup( packet.getFrom(), packet.getFallbackName() );
        }

        // request for our own vcard
        else if ( packet.getType() == ContactPacket.StanzaKind.GET &&
                  packet.getFrom().toBareJid().equals(account.getUsername()) )
        {
            if (account.getAccountType()== 3)
            {
                Log2.log ( "Avatar", "Get VCard Request - Server should handle this" );
            }
        }
    }

    /**
     * Applies the received privacy list to the stored contacts and sends
     * the locally pending approvals and denials.
     *
     * @param packet The privacy list packet.
     */
    private void applyPrivacyList( PrivacyListPacket packet )
    {
        // This set is read to update the stored selections, then modified and sent back as the new
        // list.
        final Set allowed = packet.getAllowed();

        // an update of the list is still outstanding
        if ( !StringUtils.isBlank(rosterSyncId) ) {
            return;
        }

        if ( StringUtils.isBlank(packet.getListName()) ) {
            return;
        }

        // drop the pending changes that the list already contains
        if ( packet.getType().equals( ContactPacket.StanzaKind.SET ) ||
             packet.getType().equals( ContactPacket.StanzaKind.RESULT ) )
        {
            // An approval is done once the list holds the JID, and a denial once the list lacks
            // it. Example: approved {a}, denied {b}, allowed {a, b} leaves approved empty and
            // denied {b}.
            for (Iterator<Jid> i = approvedContacts.iterator(); i.hasNext();) {
                Jid addr = i.next();
                if ( allowed.contains(addr) ) {
                    i.remove();
                }
            }
            for (Iterator<Jid> i = deniedContacts.iterator(); i.hasNext();) {
                Jid addr = i.next();
                if ( !allowed.contains(addr) ) {
                    i.remove();
                }
            }
        }

        // acknowledge a pushed list
        if ( packet.getType().equals( ContactPacket.StanzaKind.SET ) ) {
            String xml = StanzaCodec.serializeContactPacket( ContactPacket.createResult( packet.getId(), packet.getFrom() ) );
            engine.send( account, packet.getId(), xml, false);
        }

        // update the selection of the contacts without pending changes
        contactStore.enumerateContacts( new ResponseListener() {
            @Override
            public void onEvent( Long recordId, Contact contact ) {
                if ( !deniedContacts.contains(contact.getJid()) && !approvedContacts.contains(contact.getJid()) ) {
                    boolean isAllowed = allowed.contains(contact.getJid());

                    if ( contact.isSelected() ==  isAllowed )
                    {
                        return;
                    }

                    Contact temp2 = (Contact)contact.clone();

                    contact.setSelected( isAllowed );
                    ContactsManager.this.persistContact(contact);

                    Packet state = resolveContact(contact.getJid());
                    ContactsManager.this.notifyContactChanged(temp2, state, contact, state);
                }
            }
        });

        // With no pending change no update is sent, so rosterSyncId stays clear.
        if ( approvedContacts.size() == 0 && deniedContacts.size() == 0 ) {
            return;
        }

        // add or update the jid in the list
        for (Jid addr : approvedContacts) {
            allowed.add( addr );
        }
        for (Jid addr : deniedContacts) {
            allowed.remove( addr );
        }

        // send the updated list
        String reqId = engine.nextPacketId();
        PrivacyListPacket privacy = PrivacyListPacket.create( reqId, allowed );
        String xml = StanzaCodec.serializePrivacy( privacy );
        engine.send( account, reqId, xml, false);
        // Recorded after sending; its acknowledgement in notifyUpdated runs the deferred removals
        // and lets applyPrivacyList handle lists again.
        rosterSyncId = reqId;

        // A second packet, built by createDefault, follows the update; its id is not tracked.
        String listQueryId = engine.nextPacketId();
        PrivacyListPacket listQuery = PrivacyListPacket.createDefault( listQueryId );
        xml = StanzaCodec.serializePrivacy( listQuery );
        engine.send( account, listQueryId, xml, false );
    }

    /**
     * Applies one roster item. On a reload the item is compared against the hash of the
     * stored contact; otherwise the stored contact is updated and the listeners notified.
     * Afterwards either a roster packet or a presence probe is sent for the contact.
     *
     * @param bReload Whether the item is part of a full roster reload.
     * @param jid The address of the contact.
     * @param name The name of the contact.
     * @param groups The groups of the contact.
     * @param suppressProbe If true, no presence probe is sent.
     */
    public void applyRosterItem( boolean bReload, Jid jid, String name, boolean capTalk, boolean capMail, boolean capCall, List<String> groups, boolean suppressProbe )
    {
        String rid;
        Contact contact;
        Contact contactTemp = null;
        boolean bUpdate = true;
        boolean bSendRoster;

        // The first item of a reload snapshots the store. Contacts are keyed by local part only,
        // and finishBatch rebuilds their addresses from ownerDomain, the domain of this first
        // item.
        if ( bReload && avatarHashes == null )
        {
            ownerDomain = jid.getDomain();
            avatarHashes = new HashMap<ByteKey,Integer>();
            pendingDeletes = new ArrayList<String>();
            contactStore.enumerateContacts( new ResponseListener() {
                private StringBuffer buffer = new StringBuffer();

                @Override
                public void onEvent( Long recordId, Contact item ) {
                    String localPart = item.getJid().getLocalPart();
                    if ( item.isPending() )
                    {
                        Log2.log( "Pending delete for " + item.getJid().getDisplayName() );
                        pendingDeletes.add(item.getJid().getLocalPart());
                    }
                    else
                    {
                        // One buffer is reused by every callback and reset each time; the field
                        // order must match the item hash built further down.
                        buffer.setLength( 0 );
                        buffer.append( localPart );
                        buffer.append( item.getName2() );
                        buffer.append( item.getPresenceType() );
                        String[] groups = item.getGroups();
                        for ( int i=0; i<groups.length; i++ ) {
                            buffer.append( groups[i] );
                        }
                        avatarHashes.put( new ByteKey(localPart.getBytes()), Integer.valueOf(buffer.toString().hashCode()) );
                    }
                }
            });
        }

        if ( bReload )
        {
            String nodeName = jid.getLocalPart();

            // A pending-delete contact still listed on the server leaves pendingDeletes, so
            // finishBatch does not delete it; bUpdate stays true, so its roster removal is sent
            // again.
            if (pendingDeletes.contains ( nodeName ))
            {
                pendingDeletes.remove (nodeName);
            }
            else {
                ByteKey key = new ByteKey(nodeName.getBytes());
                Integer current = avatarHashes.get(key);
                // A local part missing from the snapshot becomes a new stored contact; no roster
                // packet is sent for it, though a presence probe can be.
                if ( current == null ) {
                    contact = new Contact(jid, name);
                    contact.setGroups(groups);

                    contact.setPresenceFlags(capTalk, capMail, capCall);

                    this.persistContact(contact);
                    bUpdate = false;
                }
                else {
                    // hash of the item in the same form as the stored contacts
                    StringBuilder buff = new StringBuilder();
                    buff.append( nodeName );
                    buff.append( name );
                    // Example: capMail with capCall gives 4 | 8 = 12 and appends "12"; capTalk
                    // alone gives "1"; neither gives "0". The string must equal the snapshot's to
                    // hash the same.
                    byte presType;
                    if (capMail) {
                        presType = 4;
                    } else if (capTalk) {
                        presType = 1;
                    } else {
                        presType = 0;
                    }
                    buff.append( capCall ? (int) (byte) (presType | 8) : (int) presType );
                    for ( String g : groups ) {
                        buff.append( g );
                    }
                    // Only a changed hash leads to a write. The roster packet is skipped when the
                    // stored type has neither the 4 nor the 8 bit or the item has call or mail:
                    // stored 12 with a talk-only item keeps bUpdate true and sends one.
                    if ( current.intValue() != buff.toString().hashCode() && (contact = this.openSession( jid )) != null )
                    {
                        if ((contact.getPresenceType() & 0xc) == 0 ||
                            capCall || capMail) {
                            bUpdate = false;
                        }

                        if ( !StringUtils.isBlank(name) ) {
                            contact.setName( name );
                        }
                        contact.setGroups( groups );

                        contact.setPresenceFlags(capTalk, capMail, capCall);

                        this.persistContact(contact);
                    }
                    else {
                        bUpdate = false;
                    }
                    // Matched keys are removed so that the keys left at finishBatch are the stored
                    // contacts missing from the reloaded roster.
                    avatarHashes.remove(key);
                }
            }
            bSendRoster = bUpdate;
        }

        // otherwise, update the stored contact and notify the listeners
        else
        {
            // A pushed item: a new contact is reported as added and never gets a roster packet,
            // while an existing one is reported as changed and gets one by the same mask rule as a
            // reload.
            contact = this.openSession( jid );
            if ( contact == null ) {
                contact = new Contact(jid, name);
                bSendRoster = false;
            }
            else {
                contactTemp = (Contact)contact.clone();

                if ((contact.getPresenceType() & 0xc) == 0 ||
                    capCall || capMail) {
                    bUpdate = false;
                }

                // A blank name keeps the stored name, but groups and presence flags are always
                // overwritten.
                if ( !StringUtils.isBlank(name) ) {
                    contact.setName( name );
                }
                bSendRoster = bUpdate;
                bUpdate = false;
            }

            contact.setGroups( groups );
            contact.setPresenceFlags( capTalk, capMail, capCall );
            this.persistContact(contact);

            Packet state = resolveContact(contact.getJid());
            if (bUpdate) {
                notifyContactUpdated(contact, state);
            }
            else {
                notifyContactChanged(contactTemp, state, contact, state);
            }
        }

        // The roster packet uses the same two-argument create that removeContact sends.
        if ( bSendRoster )
        {
            rid = engine.nextPacketId();
            RosterUpdatePacket roster = RosterUpdatePacket.create( rid, jid );
            String xml = StanzaCodec.serializeRoster( roster );
            engine.send( account, rid, xml, false);
        }

        // otherwise probe the presence of the contact
        else if ( !capTalk && !capMail && !suppressProbe && !removedJids.contains( jid.toBareJid() ))
        {
            rid = engine.nextPacketId();
            Packet probe = Packet.createProbe(rid, jid );
            String xml = StanzaCodec.serializePresence( probe );
            engine.send( account, rid, xml, false);
        }
    }

    /**
     * Keeps one queue entry per bare JID; a second request for a queued JID is dropped even if its
     * hash differs. The packet id is taken now and reused when the request is sent, and the hash
     * goes into the field named nickname.
     */
    private void requestAvatar( Jid jid, String hash ) {
        if (pendingAvatars.containsKey (jid.toBareJid()))
        {
            return;
        }

        String rid = engine.nextPacketId();
        PendingAvatar ava = this.new PendingAvatar( rid, hash );
        pendingAvatars.put (jid.toBareJid(), ava );
        this.requestNextAvatar();
    }

    final void requestNextAvatar() {
        // forward to the processing thread if required.
        if ( isSubmitReady() ) {
            submitTask( new Runnable() {
                @Override
                public void run() {
                    ContactsManager.this.requestNextAvatar();
                }
            });
            return;
        }

        // Stops when maxPending requests are in flight, when nothing is queued, or when every
        // queued request has been sent.
        if ( requestedAvatars.size() >= maxPending ) {
            return;
        }
        else if ( pendingAvatars.size() == 0 ) {
            return;
        }
        else if ( pendingAvatars.size() <= requestedAvatars.size() ) {
            return;
        }

        // pick a pending request that has not been sent yet
        Map.Entry<String, PendingAvatar> entry;
        // Draws random queued entries until one not yet sent turns up, so the requests go out in
        // no fixed order.
        do
        {
            entry = pickRandomAvatarRequest();
            if ( entry == null )
            {
                return;
            }
        }
        while ( requestedAvatars.containsKey( entry.getKey() ) );

        Jid jid = new Jid(entry.getKey());
        PendingAvatar req = entry.getValue();
        // The timestamp is reset to the moment of sending, not the moment of queuing.
        req.timestamp = System.currentTimeMillis();
        requestedAvatars.put( jid.toBareJid(), req );

        VCardPacket get = VCardPacket.create( req.packetId, jid );
        String xml = StanzaCodec.serializeVCard( get );
        engine.send( account, req.packetId, xml, false);
        Log2.log( "Avatar", "Request avatar with id : " + req.packetId );

        // Recurses until the queue or the cap is used up. Example: with 3 queued it sends all 3
        // and stops; with 8 queued it stops at 5 through the maxPending check.
        if ( requestedAvatars.size() >= pendingAvatars.size() ) {
            return;
        }

        requestNextAvatar();
    }

    /**
     * Copies the entries into a list and picks a uniform random index with a new Random; the
     * caller must ensure the queue is not empty, since nextInt(0) throws.
     */
    private Map.Entry<String,PendingAvatar> pickRandomAvatarRequest () {
        Random gen = new Random();
        int index = gen.nextInt( pendingAvatars.size() );

        List<Map.Entry<String,PendingAvatar>> elements = new ArrayList<Map.Entry<String,PendingAvatar>>(pendingAvatars.entrySet());
        return elements.get(index);
    }

    /**
     * Removes every stored contact.
     */
    public void refreshContacts()
    {
        // One transaction wraps all removals; every contact is reported through onRemoved by
        // removeRosterEntry.
        contactStore.beginTransaction();
        contactStore.enumerateContacts( new ResponseListener() {
            @Override
            public void onEvent( Long recordId, Contact item ) {
                removeRosterEntry( item.getJid() );
            }
        });
        contactStore.commitTransaction();
    }

    /**
     * Removes the contact with its presence and avatar and notifies the listeners.
     *
     * @param jid The address of the contact to remove.
     */
    public void removeRosterEntry( Jid jid )
    {
        // The cached presence is dropped even when no stored contact exists for the address.
        presenceCache.removePresence( jid );

        Contact contact = this.openSession( jid );
        if (contact != null)
        {
            this.removeFromStores(contact);
            this.notifyContactDeleted(contact);
        }
    }

    private void beginBatch()
    {
        contactStore.beginTransaction();
    }

    /**
     * Removes the stored contacts that were not in the reloaded roster and the
     * pending deletes, then commits the transaction and notifies the listeners.
     */
    private void finishBatch()
    {
        // avatarHashes is created by the first applyRosterItem of a reload, so a reloaded roster
        // with no non-REMOVE items commits without pruning.
        if (avatarHashes == null) {
            contactStore.commitTransaction();
            return;
        }
        // The keys still present were not matched by any reloaded item, so those contacts are
        // deleted without per-contact onRemoved calls; notifyListeners after the commit replays
        // the remaining roster.
        for ( ByteKey keys : avatarHashes.keySet() )
        {
            Contact item = this.openSession(new Jid( ownerDomain, new String(keys.data), "" ));
            if (item != null)
            {
                this.removeFromStores(item);
            }
        }
        avatarHashes = null;

        // also remove the pending deletes
        for ( String key : pendingDeletes )
        {
            Jid jid = new Jid( ownerDomain, key, "" );
            Contact temp = this.openSession(jid);
            if (temp == null)
            {
                continue;
            }

            Log2.log( "Removing record for user no longer in roster " + jid.getDisplayName() );
            this.removeFromStores(temp);
        }
        pendingDeletes = null;

        ownerDomain = null;

        contactStore.commitTransaction();
        notifyListeners();
    }

    /**
     * Caches the received presence, stores the contact and notifies the listeners.
     * A presence of another session of our own account disconnects this one
     * unless the account type is 3.
     *
     * @param state The received presence.
     */
    public void updateContactInfo( Packet state )
    {
        Jid jid = state.getFrom();
        // A presence from the account's own bare address never updates a contact; one from a
        // different resource disconnects this session unless the account type is 3.
        if ( jid.toBareJid().equals (account.getUsername()) )
        {
            if ( !jid.getResource().equals( account.getResource() ) && account.getAccountType() != 3 ) {
                engine.disconnect( account );
            }
            return;
        }

        // Group chat presences are left to the group chat handling and never stored as contacts.
        if (state instanceof MucPresence || ConnectionManager.getSession(account).getGroupChat(jid) != null) {
            return;
        }

        // The old presence is taken before the cache is overwritten so the two can be compared
        // below.
        Packet oldstate = resolveContact(jid);
        Packet newstate = Packet.of( state.getFrom(),
            state.getAvailability(),
            state.getType(),
            state.getStatusMessage(),
            state.getClientInfo());

        presenceCache.putPresence ( jid, newstate );
        Contact contact = null;
        Contact temp = null;
        boolean updated = false;

        contact = contactStore.load( jid );
        if (contact != null) {
            temp = (Contact)contact.clone();
            String avatarHash = state.getAvatarHash();
            // The hash comparison ignores case. Example: a presence hash "ab12" against a stored
            // "AB12" sends no request, while a different hash queues a vcard fetch.
            if (StringUtils.trim(avatarHash).length() > 0 && !avatarHash.equalsIgnoreCase(contact.getAddress()) ) {
                requestAvatar (jid, avatarHash);
            }
        }
        else
        {
            // An unknown sender becomes a stored contact named after its nickname and is reported
            // as added.
            String nickname = state.getNickname();
            contact = new Contact(jid, nickname );
            updated = true;
        }

        this.persistContact(contact);

        if (updated)
        {
            notifyContactUpdated(contact, newstate);
        }
        else {
            Packet currentState = resolveContact(jid);
            // An existing contact is reported only when the presence differs by equals, by
            // priority or by status message.
            if ((!oldstate.equals( currentState )) || (oldstate.getPriority() != currentState.getPriority()) ||
                (!oldstate.getStatusMessage().equals( currentState.getStatusMessage() ))) {
                notifyContactChanged(temp, oldstate, contact, currentState);
            }
        }
    }

    /**
     * Stores the avatar of the vcard and the SHA-1 hash of it on the contact.
     *
     * @param packet The vcard packet.
     */
    private void saveAvatar( VCardPacket packet )
    {
        if ( packet.getFrom().toBareJid().equals( account.getUsername() ) ) {
            return;
        }

        String sha1;
        String encoded = packet.getPhotoData();
        // A blank photo deletes the stored avatar and records a fixed hash constant; a photo that
        // fails to decode records the same constant but keeps any avatar already stored.
        if ( StringUtils.isBlank( encoded ) )
        {
            avatarStore.delete( packet.getFrom() );
            sha1 = "DA39A3EE5E6B4B0D3255BFEF95601890AFD80709";
        }
        else {
            byte[] data = Base64.decode( encoded );
            try {
                Bitmap2 bits = ImageUtilProvider.get().decodeImage( data );
                avatarStore.save( packet.getFrom(), bits );
                // The hash covers the raw Base64-decoded bytes and is taken after the image has
                // been saved.
                sha1 = StringUtils.sha1Hex( data );
            }
            catch ( Exception ex ) {
                Log2.debug( "Avatar", "Fail to decode image from " + packet.getFrom().getDisplayName(), ex );
                sha1 = "DA39A3EE5E6B4B0D3255BFEF95601890AFD80709";
            }
        }

        String shortHash = sha1.substring(0,5);
        Log2.log ( "Avatar", "Get avatar hash " + shortHash + " from packet id : " + packet.getId() );

        Contact prev = this.openSession( packet.getFrom() );
        if ( prev != null )
        {
            // The clone is changed and saved while prev stays as the old view for the change
            // notification and the session callback.
            Contact updated = (Contact)prev.clone();
            updated.setSha1( sha1.toUpperCase() );
            this.persistContact( updated );

            Packet current = resolveContact(prev.getJid());
            notifyContactChanged(prev, current, updated, current);

            ConnectionManager.getSession( account ).onContactChanged( updated );
        }
        else {
            Log2.log ( "Avatar", "Contact not found for jid : " + packet.getFrom().getDisplayName() );
        }

        // Each processed vcard result pulls the next queued avatar request.
        requestNextAvatar();
    }

    /**
     * A blank name is ignored; the contact is saved and reported only when it reports itself
     * dirty.
     */
    private void setContactName( Jid jid, String name ) {
        Contact contact = this.openSession( jid );
        if ( contact != null )
        {
            Contact prev = (Contact)contact.clone();
            if ( !StringUtils.isBlank(name) ) {
                contact.setNickname( name );
            }
            if ( contact.isDirty() ) {
                this.persistContact(contact);

                Packet current = resolveContact(contact.getJid());
                notifyContactChanged(prev, current, contact, current);
            }
        }
    }

    /**
     * Same rule as setContactName, applied to the fallback name.
     */
    private void setContactGroup( Jid jid, String name ) {
        Contact contact = this.openSession( jid );
        if ( contact != null )
        {
            Contact prev = (Contact)contact.clone();
            if ( !StringUtils.isBlank(name) ) {
                contact.setFallbackName( name );
            }
            if ( contact.isDirty() ) {
                this.persistContact(contact);

                Packet current = resolveContact(contact.getJid());
                notifyContactChanged(prev, current, contact, current);
            }
        }
    }

    /**
     * Sets the last seen time of the contact and notifies the listeners if it changed.
     *
     * @param jid The address of the contact.
     * @param seenTime The last seen time.
     */
    private void setLastUpdate( Jid jid, long seenTime )
    {
        Contact contact = this.openSession( jid );
        if ( contact != null )
        {
            Contact prev = (Contact)contact.clone();
            // Saved and reported only when the new time leaves the contact dirty.
            contact.setLastSeen( seenTime );
            if ( contact.isDirty() ) {
                this.persistContact( contact );
                Packet current = resolveContact(contact.getJid());
                notifyContactChanged(prev, current, contact, current);
            }
        }
    }

    @Override
    public void registerListener(final ItemListener listener) {
        // The null check runs before queuing, so a null listener fails at once on the calling
        // thread.
        if (listener == null)
        {
            throw new NullPointerException( getClass().getName() + ".addListListener" );
        }

        // forward to the processing thread if required.
        if ( isSubmitReady() ) {
            submitTask( new Runnable() {
                @Override
                public void run() {
                    registerListener(listener);
                }
            });
            return;
        }

        // The listener first receives the current roster: with keep-alive every stored contact,
        // otherwise only stored, non-pending contacts that have a cached presence. It is added to
        // the list only after that replay.
        if (AppConfig.getInstance().isKeepAlive()) {
            contactStore.enumerateContacts( new ResponseListener()
            {
                @Override
                public void onEvent(Long recordId, Contact contact)
                {
                    contact.setAccount( ContactsManager.this.account );
                    Packet state = resolveContact(contact.getJid());
                    contact.setCaps( state );
                    listener.onAdded(contact);
                }
            });
        }
        else {
            presenceCache.forEachPresence( new SessionStep() {
                @Override
                public void next( Jid address, Packet state ) {
                    Contact contact = contactStore.load(address);
                    if ( contact == null || contact.isPending() ) {
                        return;
                    }
                    contact.setAccount( ContactsManager.this.account );
                    contact.setCaps( state );
                    listener.onAdded( contact );
                }
            });
        }
        rosterListeners.add( new WeakReference<ItemListener>(listener) );
    }

    @Override
    public void unregisterListener(final ItemListener listener)
    {
        if (listener == null) {
            return;
        }

        // queue for processing in the active engine context.
        if ( isSubmitReady() ) {
            submitTask( new Runnable() {
                @Override
                public void run() {
                    unregisterListener(listener);
                }
            });
            return;
        }

        WeakReference<ItemListener> ref;
        ItemListener listen;
        // The index advances only when nothing is removed; entries matching the listener and
        // cleared references are both dropped.
        for ( int i=0; i<rosterListeners.size(); ) {
            ref = rosterListeners.get(i);
            listen = ref.get();
            if ( listen == null || listen.equals( listener ) ) {
                rosterListeners.remove(i);
            }
            else {
                i++;
            }
        }
    }

    public void destroy() {
        // queue for processing in the active engine context.
        if ( isSubmitReady() ) {
            submitTask( new Runnable() {
                @Override
                public void run() {
                    destroy();
                }
            });
            return;
        }
        contactStore.destroy();
    }

    private void notifyContactUpdated( Contact contact, Packet state )
    {
        // Account and presence are set once, before the loop, and the same object goes to every
        // live listener.
        contact.setCaps( state );
        contact.setAccount( account );

        ItemListener listener;
        WeakReference<ItemListener> ref;
        for ( int index=0; index < rosterListeners.size(); ) {
            ref = rosterListeners.get(index);
            listener = ref.get();
            if ( listener == null ) {
                rosterListeners.remove(index);
            }
            else {
                listener.onAdded(contact);
                index++;
            }
        }
    }

    private void notifyContactDeleted( Contact contact )
    {
        ItemListener listener;
        WeakReference<ItemListener> ref;
        for ( int i=0; i<rosterListeners.size(); ) {
            ref = rosterListeners.get(i);
            listener = ref.get();
            if ( listener == null ) {
                rosterListeners.remove(i);
            }
            else {
                contact.setAccount( account );
                // A deleted contact is reported with an empty presence.
                contact.setCaps( Packet.create() );
                listener.onRemoved( contact );
                i++;
            }
        }
    }

    private void notifyContactChanged( Contact contact, Packet oldState, Contact updated, Packet newState )
    {
        ItemListener listener;
        WeakReference<ItemListener> ref;
        for ( int index=0; index < rosterListeners.size(); ) {
            ref = rosterListeners.get(index);
            listener = ref.get();
            if ( listener == null ) {
                rosterListeners.remove(index);
            }
            else {
                // Both contact objects are reused for every listener, with the old presence on the
                // first and the new presence on the second.
                contact.setAccount( account );
                contact.setCaps( oldState );
                updated.setAccount( account );
                updated.setCaps( newState );
                listener.onChanged( contact, updated );
                index++;
            }
        }
    }

    /**
     * Writes only dirty contacts and clears the flag, so a repeated call does no further write.
     */
    private void persistContact (Contact contact)
    {
        if ( contact.isDirty() ) {
            contactStore.save(contact);
            contact.clearDirty();
        }
    }

    private void notifyListeners() {
        WeakReference<ItemListener> ref;
        for ( int index=0; index < rosterListeners.size(); ) {
            ref = rosterListeners.get(index);
            final ItemListener listener = ref.get();
            if ( listener == null ) {
                rosterListeners.remove(index);
            }
            else {
                // Each live listener gets onEvent with this manager and then the same roster
                // replay that registerListener performs.
                listener.onEvent(this);
                if (AppConfig.getInstance().isKeepAlive()) {
                    contactStore.enumerateContacts( new ResponseListener()
                    {
                        @Override
                        public void onEvent(Long recordId, Contact contact)
                        {
                            contact.setAccount( ContactsManager.this.account );
                            Packet state = resolveContact(contact.getJid());
                            contact.setCaps( state );
                            listener.onAdded(contact);
                        }
                    });
                }
                else {
                    presenceCache.forEachPresence( new SessionStep() {
                        @Override
                        public void next( Jid address, Packet state ) {
                            Contact contact = contactStore.load(address);
                            if ( contact == null || contact.isPending() ) {
                                return;
                            }
                            contact.setAccount( ContactsManager.this.account );
                            contact.setCaps( state );
                            listener.onAdded( contact );
                        }
                    });
                }
                index++;
            }
        }
    }

    @Override
    public Contact openSession( final Jid jid )
    {
        // run on the engine thread and wait for the result
        if ( isSubmitReady() ) {
            final Object[] result = new Object[1];
            // The caller holds the monitor while queuing, and wait releases it, so the task's
            // notify cannot run before the caller is waiting. An interrupt is swallowed and
            // returns whatever result[0] holds by then, which can be null.
            synchronized (result) {
                submitTask( new Runnable() {
                    @Override
                    public void run() {
                        try {
                            result[0] = openSession(jid);
                        } finally {
                            synchronized (result) {
                                result.notify();
                            }
                        }
                    }
                });
                try {
                    result.wait();
                } catch (InterruptedException ex) {
                }
            }
            return (Contact)result[0];
        }

        // A null address, or one with no bare form, yields null without touching the store.
        if (jid == null || jid.toBareJid() == null) {
            return null;
        }

        Contact contact = contactStore.load ( jid );

        if (contact != null)
        {
            // Loaded contacts carry the current account and their first cached presence.
            contact.setAccount ( account );
            Packet current = resolveContact(jid);
            contact.setCaps ( current );
        }
        return contact;
    }

    @Override
    public Account2 getCurrentAccount() {
        return account;
    }

    /**
     * Deletes the presence, the record and the avatar together without notifying listeners;
     * callers report the removal themselves where needed.
     */
    private void removeFromStores(Contact contact) {
        this.presenceCache.removePresence(contact.getJid());
        this.contactStore.delete(contact);
        this.avatarStore.delete(contact.getJid());
    }

    @Override
    public RmsContactStore getFileStore() {
        return contactStore;
    }

    /**
     * Returns the addresses of all cached presences of the contact.
     */
    public List<Jid> getPresenceAddresses( Jid jid ) {
        // The list holds one address per cached presence, in cache order.
        Packet[] states = presenceCache.getPresences( jid );
        List<Jid> list = new ArrayList<Jid>();
        for ( Packet state : states ) {
            list.add( state.getFrom() );
        }
        return list;
    }

    public void forEachContact(final ContactCallback callback) {
        // run on the engine thread and wait until it is done
        if ( isSubmitReady() ) {
            final Object lock = new Object();
            // Uses the same handshake as openSession; the caller returns once every contact has
            // been passed to the callback, or earlier if interrupted.
            synchronized (lock) {
                submitTask( new Runnable() {
                    @Override
                    public void run() {
                        try {
                            forEachContact(callback);
                        } finally {
                            synchronized (lock) {
                                lock.notify();
                            }
                        }
                    }
                });
                try {
                    lock.wait();
                } catch (InterruptedException ex) {
                }
                return;
            }
        }

        contactStore.enumerateContacts(new ResponseListener() {
            @Override
            public void onEvent(Long recordId, Contact item) {
                // Each contact is handed over with the account and its first cached presence.
                item.setAccount( account );
                item.setCaps( resolveContact(item.getJid()) );
                callback.onContact(item);
            }
        });
    }

    public interface ContactCallback {
        void onContact( Contact contact );
    }

    /**
     * A queued vcard request: packetId is fixed when queued, timestamp is reset when it is sent,
     * and nickname holds the hash given to requestAvatar. Equality compares packetId only.
     */
    class PendingAvatar
    {
        String packetId;
        int retryCount;
        long timestamp;
        String nickname;

        PendingAvatar( String packetId, String nickname ) {
            this.packetId = packetId;
            this.retryCount = 0;
            this.timestamp = System.currentTimeMillis();
            this.nickname = nickname;
        }

        @Override
        public boolean equals( Object obj ) {
            if ( !(obj instanceof PendingAvatar) ) {
                return false;
            }
            PendingAvatar av = (PendingAvatar) obj;
            return av.packetId.equals(this.packetId);
        }
    }

    @Override
    public void onAdd(final MarkerInterface listener) {
        if (listener == null) {
            throw new NullPointerException("ContactsManager::register");
        }

        // Re-queued like the other methods; the listener is held only through a weak reference.
        if (isSubmitReady()) {
            submitTask(new Runnable() {
                @Override
                public void run() {
                    onAdd(listener);
                }
            });
            return;
        }

        contactsListeners.add(new WeakReference<MarkerInterface>(listener));
    }

    @Override
    public void onRemove( final MarkerInterface listener) {
        if (listener == null) {
            throw new NullPointerException("ContactsManager::unregister");
        }

        if (isSubmitReady()) {
            submitTask(new Runnable() {
                @Override
                public void run() {
                    onRemove(listener);
                }
            });
            return;
        }

        WeakReference<MarkerInterface> ref;
        MarkerInterface temp;
        int i = 0;
        // The index advances only past live non-matching entries; cleared references and the
        // listener itself are removed.
        while (i < contactsListeners.size()) {
            ref = contactsListeners.get(i);
            temp = ref.get();
            if (temp != null && !temp.equals(listener)) {
                i++;
                continue;
            }
            contactsListeners.remove(i);
        }
    }

    /**
     * Sends a roster packet for the contact and remembers it as a pending update.
     */
    public void sendNewContact(Contact contact, String userGroup, String[] lists) {
        // Uses the engine's own submitRequired/submit check rather than isSubmitReady/submitTask;
        // the send passes true as its last argument, unlike the other sends.
        if (engine.submitRequired()) {
            engine.submit(new Runnable() {
                @Override
                public void run() {
                    sendNewContact(contact, userGroup, lists);
                }
            });
            return;
        }

        String pid = engine.nextPacketId();
        RosterUpdatePacket packet = RosterUpdatePacket.create(pid, contact.getJid(), userGroup, lists);
        String xml = StanzaCodec.serializeRoster(packet);

        engine.send(account, pid, xml, true);

        // Tracked so that a reply from the contact's bare address with this id clears the entry in
        // notifyUpdated.
        updateRequestIds.put(contact.getJid().toBareJid(), pid);
    }

}
