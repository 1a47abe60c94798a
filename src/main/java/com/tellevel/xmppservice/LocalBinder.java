package com.tellevel.xmppservice;

import android.os.Binder;

/** Binder handed to clients in this process: gives them the service itself */
public class LocalBinder extends Binder {
	private final AndroidXMPPService service;

	public LocalBinder(AndroidXMPPService service) {
		this.service = service;
	}

	public AndroidXMPPService getService() {
		return service;
	}
}
