package unnamed;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import app.net.LocalAddressProvider;

/**
 * The Wi-Fi gateway's IPv4 address (WifiManager byte order), where NatPmpClient asks for port mappings;
 * 0 (0.0.0.0) when there is no Wi-Fi lease.
 */
public class AndroidLocalAddressProvider implements LocalAddressProvider {

    private final Context context;

    public AndroidLocalAddressProvider(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public int getLocalAddress() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifi == null)
            return 0;
        DhcpInfo info = wifi.getDhcpInfo();
        return info == null ? 0 : info.gateway;
    }
}
