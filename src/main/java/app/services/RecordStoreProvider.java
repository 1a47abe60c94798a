package app.services;

import unnamed.ServiceContainer;

import storage.RecordStoreFactory;

public class RecordStoreProvider {

    public static RecordStoreFactory get() {
        return Holder.instance;
    }

    private static class Holder {

        private static RecordStoreFactory instance;

        static {
            try {
                instance = (RecordStoreFactory) ServiceContainer.resolve(RecordStoreFactory.class);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                throw new Error("RecordStoreFactory not registered in Container");
            } catch (InstantiationException e) {
                e.printStackTrace();
                throw new Error("RecordStoreFactory not registered in Container");
            }
        }
    }
}
