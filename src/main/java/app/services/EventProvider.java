package app.services;

import unnamed.MediaHelper;
import unnamed.ServiceContainer;

public class EventProvider {

    public static MediaHelper get() {
        return Holder.instance;
    }

    private static class Holder {

        private static final MediaHelper instance;

        static {
            try {
                instance = (MediaHelper) ServiceContainer.resolve(MediaHelper.class);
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
