package device;

/**
 * Facts about the device the app runs on.
 */
public interface DeviceInfo {
    String getVendor();

    String getDeviceModel();

    String getOsVersion();

    String describe();

    int getMcc();

    int getMnc();

    String getPhoneNumber();

    String getDeviceId();
}
