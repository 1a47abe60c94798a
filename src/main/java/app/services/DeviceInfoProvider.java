package app.services;

import unnamed.ServiceContainer;

import device.DeviceInfo;

public class DeviceInfoProvider {

    public static DeviceInfo get() {
        return Holder.instance;
    }

    private static class Holder {

        private static final DeviceInfo instance;

        static {
            try {
                instance = (DeviceInfo) ServiceContainer.resolve(DeviceInfo.class);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                throw new Error("DeviceInfo not registered with Container");
            } catch (InstantiationException e) {
                e.printStackTrace();
                throw new Error("DeviceInfo not registered with Container");
            }
        }
    }
}
