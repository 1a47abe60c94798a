package app.services;

import unnamed.ServiceContainer;

import files.FileSystem;

public class ZipProvider {

    public static FileSystem get() {
        return Holder.instance;
    }

    private static class Holder {

        private static final FileSystem instance;

        static {
            try {
                instance = (FileSystem) ServiceContainer.resolve(FileSystem.class);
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
