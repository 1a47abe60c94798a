package app.services;

import unnamed.ServiceContainer;

import net.jalvovia.Connector;

public class StorageProvider {

    public static Connector get() {
        return Holder.instance;
    }

    private static class Holder {

        private static final Connector instance;

        static {
            try {
                instance = (Connector) ServiceContainer.resolve(Connector.class);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                throw new Error("FileUtil not registered with Container");
            } catch (InstantiationException e) {
                e.printStackTrace();
                throw new Error("FileUtil not registered with Container");
            }
        }
    }
}
