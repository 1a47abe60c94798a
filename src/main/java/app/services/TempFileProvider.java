package app.services;

import unnamed.Analytics;
import unnamed.ServiceContainer;

public class TempFileProvider {

    public static Analytics get() {
        return Holder.instance;
    }

    private static class Holder {

        private static final Analytics instance;

        static {
            try {
                instance = (Analytics) ServiceContainer.resolve(Analytics.class);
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
