package app.services;

import unnamed.ServiceContainer;

import config.RequestFactory;

import net.jalvovia.Sender;

public class FileUtilProvider {

    public static RequestFactory get() {
        return Holder.instance;
    }

    private static class Holder {

        private static final RequestFactory instance;

        static {
            try {
                Sender sender = (Sender) ServiceContainer.resolve(Sender.class);
                instance = new RequestFactory(sender);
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
