package platform;

/**
 * Holds the Wi-Fi awake while the app needs the network (device.WifiLockHolder).
 */
public interface WifiLocker {
}
