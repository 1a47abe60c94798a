/*
 * Wraps an Android Bitmap behind the Bitmap2 interface, exposing its size and a pixel copy.
 * Instances come either from decoding encoded image bytes or from an ARGB pixel array.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.image.Bitmap2;

public class BitmapImage implements Bitmap2 {
    private Bitmap bitmap;

    public BitmapImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static BitmapImage decode(byte[] bytes, int offset, int length) {
        BitmapImage output = null;

        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, offset, length);
            // decodeByteArray returns null for data it cannot decode, so a null result here means
            // unreadable input rather than an error.
            if (bitmap == null) {
                return null;
            } else {
                output = new BitmapImage(bitmap);
                return output;
            }
        } catch (OutOfMemoryError ex) {
            // On running out of memory, a garbage collection is requested and decoding is tried
            // once more; a second OutOfMemoryError propagates to the caller.
            System.gc();
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, offset, length);
            output = new BitmapImage(bitmap);
            return output;
        }
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }

    public static BitmapImage fromPixels(int[] pixels, int width, int height, boolean stretched) {
        // Each int in pixels is one ARGB_8888 pixel, and width times height of them are read.
        return new BitmapImage(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
    }

    @Override
    public void copyPixels(int[] buffer, int bufferOffset, int rowLength, int startX, int startY, int sizeX, int sizeY) {
        // rowLength is the stride of the destination buffer, so the buffer needs room from
        // bufferOffset for sizeY rows of that stride.
        bitmap.getPixels(buffer, bufferOffset, rowLength, startX, startY, sizeX, sizeY);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
