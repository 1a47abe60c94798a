package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import app.image.Bitmap2;
import app.image.ImageCodec;

/**
 * ImageCodec over android.graphics: images as BitmapImage, encoded as PNG (encodeImage) or JPEG (encodeRegion).
 */
public class AndroidImageCodec implements ImageCodec {

    private static Bitmap bitmap(Bitmap2 img) {
        if (img instanceof BitmapImage)
            return ((BitmapImage) img).getBitmap();
        int[] pixels = new int[img.getWidth() * img.getHeight()];
        img.copyPixels(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return Bitmap.createBitmap(pixels, img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
    }

    @Override
    public Bitmap2 loadImage(String filename, int maxPixels) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(filename);
        if (bitmap == null)
            throw new IOException("cannot decode " + filename);
        return scaleImage(new BitmapImage(bitmap), maxPixels, maxPixels);
    }

    @Override
    public Bitmap2 decodeImage(byte[] data) {
        return BitmapImage.decode(data, 0, data.length);
    }

    @Override
    public Bitmap2 decodeRegion(byte[] data, int maxWidth, int maxHeight) {
        Bitmap2 image = decodeImage(data);
        return image == null ? null : scaleImage(image, maxWidth, maxHeight);
    }

    @Override
    public byte[] encodeImage(Bitmap2 img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap(img).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** JPEG at the given quality, lowered while the result is above targetFileSize (0: no limit). */
    @Override
    public byte[] encodeRegion(Bitmap2 img, int quality, int targetFileSize) {
        Bitmap bitmap = bitmap(img);
        byte[] data;
        do {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            data = out.toByteArray();
            quality -= 10;
        } while (targetFileSize > 0 && data.length > targetFileSize && quality > 0);
        return data;
    }

    @Override
    public Bitmap2 scaleImage(Bitmap2 img, int maxWidth, int maxHeight) {
        if (img.getWidth() <= maxWidth && img.getHeight() <= maxHeight)
            return img;
        float scale = Math.min((float) maxWidth / img.getWidth(), (float) maxHeight / img.getHeight());
        int width = Math.max(1, Math.round(img.getWidth() * scale));
        int height = Math.max(1, Math.round(img.getHeight() * scale));
        return new BitmapImage(Bitmap.createScaledBitmap(bitmap(img), width, height, true));
    }
}
