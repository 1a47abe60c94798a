package app.services;

import unnamed.ServiceContainer;

import app.image.ImageCodec;

public class ImageUtilProvider {

    public static ImageCodec get() {
        return Holder.instance;
    }

    private static class Holder {

        private static final ImageCodec instance;
        static {
            try {
                instance = (ImageCodec) ServiceContainer.resolve(ImageCodec.class);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                throw new Error("ImageUtil not registered with Container");
            } catch (InstantiationException e) {
                e.printStackTrace();
                throw new Error("ImageUtil not registered with Container");
            }
        }

    }
}
