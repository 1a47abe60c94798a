/*
 * ServiceConnection that links the bound XMPP service with the account list in ConnectionManager.
 * Once the binder arrives, it registers as account listener, so added and renamed accounts are
 * passed to the service with this object as their packet listener. Packet events from the service
 * are then fanned out to the per-account components that ConnectionManager returns, with a
 * different set of components for each kind of event. Disconnecting clears the service's accounts
 * and unregisters the listener.
 */
package com.tellevel.mangga;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.tellevel.xmppservice.AndroidXMPPService;
import com.tellevel.xmppservice.LocalBinder;

import unnamed.AccountListener;
import unnamed.Account2;
import unnamed.ConnectionManager;
import unnamed.AppConfig;
import unnamed.Log2;
import unnamed.PacketSender;

public class XmppServiceConnection implements ServiceConnection, PacketSender.PacketListener, AccountListener
{
    /**
     * Set only from a LocalBinder; the account callbacks read it under the object's lock and skip
     * when it is null.
     */
    private AndroidXMPPService xmppService;

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        Log2.log("XMPP","Service Connected");
        // A binder of any other type is ignored, leaving the service unset and the listener
        // unregistered.
        if (service instanceof LocalBinder) {
            this.xmppService = ((LocalBinder) service).getService();
            synchronized (this) {
                ConnectionManager.addListener(this);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        Log2.log("XMPP","Service disconnected");
        if (this.xmppService == null) return;
        
        // The service's accounts are cleared before the listener is removed.
        this.xmppService.removeAll();

        synchronized (this) {
            ConnectionManager.removeListener(this);
        }
    }

    @Override
    public void accountAdded(Account2 account2) {
        synchronized (this) {
            if (xmppService != null) {
                xmppService.add(account2,this);
            }
        }
    }

    @Override
    public void accountRenamed(Account2 account2, Account2 account3) {
        synchronized (this) {
            if (xmppService != null) {
                // The second account is the one passed on, as the updated state for the service.
                xmppService.update(account3,this);
            }
        }
    }

    @Override
    public void accountRemoved(Account2 account2) {
        synchronized (this) {

        }
    }

    @Override
    public void notifyAdded(PacketSender packetSender, Account2 account2) {
        // Every event goes to each component in turn on the caller's thread, and a component that
        // throws stops the rest from being notified.
        ConnectionManager.getCredentials(account2).notifyAdded(packetSender, account2);
        ConnectionManager.getSettings(account2).notifyAdded(packetSender, account2);
        ConnectionManager.getHandler(account2).notifyAdded(packetSender,account2);
        ConnectionManager.getPreferences(account2).notifyAdded(packetSender,account2);
        ConnectionManager.getProfile(account2).notifyAdded(packetSender,account2);
        ConnectionManager.getOptions(account2).notifyAdded(packetSender, account2);
        ConnectionManager.getSession(account2).notifyAdded(packetSender, account2);

        // The record component gets added, updated and event notifications only while
        // AppConfig.vibrateEnabled is set at the time of the call.
        if (AppConfig.vibrateEnabled) {
            ConnectionManager.getRecord(account2).notifyAdded(packetSender,account2);

        }
    }

    @Override
    public void notifyRemoved(PacketSender packetSender, Account2 account2) {
        // Removed and ended events reach five components; session and options are not notified of
        // them.
        ConnectionManager.getCredentials(account2).notifyRemoved(packetSender,account2);
        ConnectionManager.getSettings(account2).notifyRemoved(packetSender,account2);
        ConnectionManager.getHandler(account2).notifyRemoved(packetSender,account2);
        ConnectionManager.getProfile(account2).notifyRemoved(packetSender,account2);
        ConnectionManager.getPreferences(account2).notifyRemoved(packetSender,account2);
    }

    @Override
    public void notifyChanged(PacketSender packetSender, Account2 account2, boolean b) {
        ConnectionManager.getCredentials(account2).notifyChanged(packetSender,account2,b);
        ConnectionManager.getSettings(account2).notifyChanged(packetSender,account2,b);
        ConnectionManager.getHandler(account2).notifyChanged(packetSender,account2,b);
        ConnectionManager.getProfile(account2).notifyChanged(packetSender,account2,b);
        ConnectionManager.getPreferences(account2).notifyChanged(packetSender,account2,b);
        ConnectionManager.getSession(account2).notifyChanged(packetSender,account2,b);
        ConnectionManager.getOptions(account2).notifyChanged(packetSender,account2,b);
    }

    @Override
    public void notifyEnded(PacketSender packetSender, Account2 account2) {
        ConnectionManager.getCredentials(account2).notifyEnded(packetSender,account2);
        ConnectionManager.getSettings(account2).notifyEnded(packetSender,account2);
        ConnectionManager.getHandler(account2).notifyEnded(packetSender,account2);
        ConnectionManager.getProfile(account2).notifyEnded(packetSender,account2);
        ConnectionManager.getPreferences(account2).notifyEnded(packetSender,account2);
    }

    @Override
    public void notifyPaused(PacketSender packetSender, Account2 account2) {
        ConnectionManager.getCredentials(account2).notifyPaused(packetSender,account2);
        ConnectionManager.getSettings(account2).notifyPaused(packetSender,account2);
        ConnectionManager.getHandler(account2).notifyPaused(packetSender,account2);
        ConnectionManager.getProfile(account2).notifyPaused(packetSender,account2);
        ConnectionManager.getPreferences(account2).notifyPaused(packetSender,account2);
        ConnectionManager.getSession(account2).notifyPaused(packetSender,account2);
    }

    @Override
    public void notifyUpdated(PacketSender packetSender, Account2 account2, Object o) {
        // Credentials are not notified of updates, unlike most other events.
        ConnectionManager.getSettings(account2).notifyUpdated(packetSender,account2,o);
        ConnectionManager.getHandler(account2).notifyUpdated(packetSender,account2,o);
        ConnectionManager.getProfile(account2).notifyUpdated(packetSender,account2,o);
        ConnectionManager.getOptions(account2).notifyUpdated(packetSender,account2,o);
        ConnectionManager.getPreferences(account2).notifyUpdated(packetSender,account2,o);
        ConnectionManager.getSession(account2).notifyUpdated(packetSender,account2,o);

        if (AppConfig.vibrateEnabled) {
            ConnectionManager.getRecord(account2).notifyUpdated(packetSender,account2,o);
        }
    }

    @Override
    public void notifyEvent(PacketSender packetSender, Account2 account2, Object o) {
        // Event notifications go to profile, handler, the record component when enabled, and
        // preferences, in that order.
        ConnectionManager.getProfile(account2).notifyEvent(packetSender,account2,o);
        ConnectionManager.getHandler(account2).notifyEvent(packetSender,account2,o);

        if (AppConfig.vibrateEnabled) {
            ConnectionManager.getRecord(account2).notifyEvent(packetSender,account2,o);
        }
        ConnectionManager.getPreferences(account2).notifyEvent(packetSender,account2,o);
    }

    @Override
    public void notifyStatus(PacketSender packetSender, Account2 account2, Object o) {
        // Status changes reach only the profile and preferences components.
        ConnectionManager.getProfile(account2).notifyStatus(packetSender, account2, o);
        ConnectionManager.getPreferences(account2).notifyStatus(packetSender, account2, o);
    }
}
