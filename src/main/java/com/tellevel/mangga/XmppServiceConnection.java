package com.tellevel.mangga;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.tellevel.xmppservice.AndroidXMPPService;
import com.tellevel.xmppservice.LocalBinder;

import unnamed.AccountListener;
import unnamed.Account2;
import unnamed.ContactRepositories;
import unnamed.AppConfig;
import unnamed.Log2;
import unnamed.PacketSender;

public class XmppServiceConnection implements ServiceConnection, PacketSender.PacketListener, AccountListener
{
    private AndroidXMPPService xmppService;

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        Log2.log("XMPP","Service Connected");
        if (service instanceof LocalBinder) {
            this.xmppService = ((LocalBinder) service).getService();
            synchronized (this) {
                ContactRepositories.register(this);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        Log2.log("XMPP","Service disconnected");
        if (this.xmppService == null) return;
        
        this.xmppService.removeAll();

        synchronized (this) {
            ContactRepositories.unregister(this);
        }
    }

    @Override
    public void addItem(Account2 account2) {
        synchronized (this) {
            if (xmppService != null) {
                xmppService.add(account2,this);
            }
        }
    }

    @Override
    public void updateItem(Account2 account2, Account2 account3) {
        synchronized (this) {
            if (xmppService != null) {
                xmppService.update(account3,this);
            }
        }
    }

    @Override
    public void removeItem(Account2 account2) {
        synchronized (this) {

        }
    }

    @Override
    public void notifyAdded(PacketSender packetSender, Account2 account2) {
        ContactRepositories.rosterFor(account2).notifyAdded(packetSender, account2);
        ContactRepositories.presenceFor(account2).notifyAdded(packetSender, account2);
        ContactRepositories.chatFor(account2).notifyAdded(packetSender,account2);
        ContactRepositories.subscriptionFor(account2).notifyAdded(packetSender,account2);
        ContactRepositories.messageFor(account2).notifyAdded(packetSender,account2);
        ContactRepositories.vcardFor(account2).notifyAdded(packetSender, account2);
        ContactRepositories.mucFor(account2).notifyAdded(packetSender, account2);

        if (AppConfig.vibrateEnabled) {
            ContactRepositories.pepFor(account2).notifyAdded(packetSender,account2);

        }
    }

    @Override
    public void notifyRemoved(PacketSender packetSender, Account2 account2) {
        ContactRepositories.rosterFor(account2).notifyRemoved(packetSender,account2);
        ContactRepositories.presenceFor(account2).notifyRemoved(packetSender,account2);
        ContactRepositories.chatFor(account2).notifyRemoved(packetSender,account2);
        ContactRepositories.messageFor(account2).notifyRemoved(packetSender,account2);
        ContactRepositories.subscriptionFor(account2).notifyRemoved(packetSender,account2);
    }

    @Override
    public void notifyChanged(PacketSender packetSender, Account2 account2, boolean b) {
        ContactRepositories.rosterFor(account2).notifyChanged(packetSender,account2,b);
        ContactRepositories.presenceFor(account2).notifyChanged(packetSender,account2,b);
        ContactRepositories.chatFor(account2).notifyChanged(packetSender,account2,b);
        ContactRepositories.messageFor(account2).notifyChanged(packetSender,account2,b);
        ContactRepositories.subscriptionFor(account2).notifyChanged(packetSender,account2,b);
        ContactRepositories.mucFor(account2).notifyChanged(packetSender,account2,b);
    }

    @Override
    public void notifyEnded(PacketSender packetSender, Account2 account2) {
        ContactRepositories.rosterFor(account2).notifyEnded(packetSender,account2);
        ContactRepositories.presenceFor(account2).notifyEnded(packetSender,account2);
        ContactRepositories.chatFor(account2).notifyEnded(packetSender,account2);
        ContactRepositories.messageFor(account2).notifyEnded(packetSender,account2);
        ContactRepositories.subscriptionFor(account2).notifyEnded(packetSender,account2);
    }

    @Override
    public void notifyPaused(PacketSender packetSender, Account2 account2) {
        ContactRepositories.rosterFor(account2).notifyPaused(packetSender,account2);
        ContactRepositories.presenceFor(account2).notifyPaused(packetSender,account2);
        ContactRepositories.chatFor(account2).notifyPaused(packetSender,account2);
        ContactRepositories.messageFor(account2).notifyPaused(packetSender,account2);
        ContactRepositories.subscriptionFor(account2).notifyPaused(packetSender,account2);
    }

    @Override
    public void notifyUpdated(PacketSender packetSender, Account2 account2, Object o) {
        ContactRepositories.presenceFor(account2).notifyUpdated(packetSender,account2,o);
        ContactRepositories.chatFor(account2).notifyUpdated(packetSender,account2,o);
        ContactRepositories.messageFor(account2).notifyUpdated(packetSender,account2,o);
        ContactRepositories.vcardFor(account2).notifyUpdated(packetSender,account2,o);
        ContactRepositories.subscriptionFor(account2).notifyUpdated(packetSender,account2,o);
        ContactRepositories.mucFor(account2).notifyUpdated(packetSender,account2,o);

        if (AppConfig.vibrateEnabled) {
            ContactRepositories.pepFor(account2).notifyUpdated(packetSender,account2,o);
        }
    }

    @Override
    public void notifyEvent(PacketSender packetSender, Account2 account2, Object o) {
        ContactRepositories.messageFor(account2).notifyEvent(packetSender,account2,o);
        ContactRepositories.chatFor(account2).notifyEvent(packetSender,account2,o);

        if (AppConfig.vibrateEnabled) {
            ContactRepositories.pepFor(account2).notifyEvent(packetSender,account2,o);
        }
        ContactRepositories.subscriptionFor(account2).notifyEvent(packetSender,account2,o);
    }

    @Override
    public void notifyStatus(PacketSender packetSender, Account2 account2, Object o) {
        ContactRepositories.messageFor(account2).notifyStatus(packetSender, account2, o);
        ContactRepositories.subscriptionFor(account2).notifyStatus(packetSender, account2, o);
    }
}
