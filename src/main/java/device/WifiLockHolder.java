/*
 * Creates a full-mode Wi-Fi lock from the context's WifiManager when constructed; the lock count
 * starts at zero, and a separate monitor object is kept beside it.
 */
package device;

import android.content.Context;
import android.net.wifi.WifiManager;

import platform.WifiLocker;

public class WifiLockHolder implements WifiLocker{


    private WifiManager wifiManager = null;
    private WifiManager.WifiLock wifiLock = null;
    private int lockCount = 0;
    private final Object lock = new Object();

    public WifiLockHolder(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "com.example.xmpp.j2meclient");
    }

}
