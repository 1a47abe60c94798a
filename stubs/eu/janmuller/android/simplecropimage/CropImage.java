// Stand-in for eu.janmuller.android.simplecropimage.CropImage (simple-crop-image library, not served by Maven Central):
// without a cropping UI, crops the image at IMAGE_PATH to the centre at ASPECT_X:ASPECT_Y, scales it to OUTPUT_X x OUTPUT_Y
// when SCALE is set, writes it back to IMAGE_PATH and returns RESULT_OK with IMAGE_PATH.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;

public class CropImage extends Activity {
    public static final String IMAGE_PATH = "image-path";
    public static final String SCALE = "scale";
    public static final String ASPECT_X = "aspectX";
    public static final String ASPECT_Y = "aspectY";
    public static final String OUTPUT_X = "outputX";
    public static final String OUTPUT_Y = "outputY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String path = in.getStringExtra(IMAGE_PATH);
        Bitmap src = path == null ? null : BitmapFactory.decodeFile(path);
        if (src == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int ax = in.getIntExtra(ASPECT_X, 0), ay = in.getIntExtra(ASPECT_Y, 0);
        int w = src.getWidth(), h = src.getHeight();
        if (ax > 0 && ay > 0) {
            if (w * ay > h * ax) {
                w = h * ax / ay;
            } else {
                h = w * ay / ax;
            }
        }
        Bitmap out = Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, w, h);
        int ox = in.getIntExtra(OUTPUT_X, 0), oy = in.getIntExtra(OUTPUT_Y, 0);
        if (in.getBooleanExtra(SCALE, false) && ox > 0 && oy > 0) {
            out = Bitmap.createScaledBitmap(out, ox, oy, true);
        }
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(path);
            out.compress(Bitmap.CompressFormat.JPEG, 90, os);
            setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, path));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        } finally {
            Util.closeSilently(os);
        }
        finish();
    }
}
