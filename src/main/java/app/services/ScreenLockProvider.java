package app.services;

import unnamed.ChatSettings;
import unnamed.ServiceContainer;

public class ScreenLockProvider {

    public static ChatSettings get() {
        return Holder.instance;
    }

    private static class Holder {

        private static ChatSettings instance;

        static {
            try {
                instance = (ChatSettings) ServiceContainer.resolve(ChatSettings.class);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                throw new Error("IScreenLockHandler not registered with Container");
            } catch (InstantiationException e) {
                e.printStackTrace();
                throw new Error("IScreenLockHandler not registered with Container");
            }
        }
    }
}
