package app.services;

import unnamed.ServiceContainer;

import config.ConnectionBuilder;

public class ConfigProvider {

    public static ConnectionBuilder get() {
        return Holder.instance;
    }

    private static class Holder {

        private static ConnectionBuilder instance;

        static {
            try {
                instance = (ConnectionBuilder) ServiceContainer.resolve(ConnectionBuilder.class);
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
