/*
 * Android implementation of MediaHelper, built on a Context for resources and the content
 * resolver. getFileInfo builds a FileTransfer from the generic file thumbnail and the file's name,
 * MIME type, size and UTC modification time. getThumbnail returns a stock drawable for types 1 to
 * 3 and otherwise decodes a downscaled preview rotated by its EXIF tag. decodeScaled fits an image
 * within given bounds, using power-of-two sampling and an orientation taken from the media store
 * or EXIF. Durations come from MediaMetadataRetriever, with MediaPlayer as a fallback.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import app.services.ZipProvider;
import net.jalvovia.Url;
import com.melreno.astrachat.AppResources;
import util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class MediaThumbnailHelper implements MediaHelper {
    private final Context context;

    @Override
    public FileTransfer getFileInfo(String path) {

        // Type 3 always yields the stock file drawable, so the thumbnail here is generic, not a
        // preview of the file. Its pixels are copied into an int array for BitmapImage.
        Bitmap thumbnail = (Bitmap) this.getThumbnail(path, 3);
        int[] data = new int[thumbnail.getWidth() * thumbnail.getHeight()];
        thumbnail.getPixels(data, 0, thumbnail.getWidth(), 0, 0, thumbnail.getWidth(), thumbnail.getHeight());
        File file = new File(path);

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);

            String fileName = ZipProvider.get().getFileName(path);
            String extension = ZipProvider.get().getExtension(fileName);
            String mimeType = this.getMimeType(extension);

            // The pattern ends in a literal Z, and the formatter is set to UTC so that the Z is
            // true.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String lastModified = dateFormat.format(Long.valueOf(file.lastModified()));

            // The size is available() on a freshly opened stream. On IOException the method logs
            // and returns null.
            FileTransfer info = new FileTransfer(Url.parse("file://" + path), fileName, mimeType, fis.available(), BitmapImage.fromPixels(data, thumbnail.getWidth(), thumbnail.getHeight(), false), lastModified);
            return info;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    public String getMimeType(String extension) {
        // A null extension, or one the platform map does not know, falls back to
        // application/octet-stream.
        String type = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
        if (StringUtils.isEmpty(type)) {
            type = "application/octet-stream";
        }
        return type;
    }

    @Override
    public int getMediaDuration(File file) {
        // On SDK 16 and older the file is made world-readable before reading and set back to
        // owner-only after a successful read.
        if (Build.VERSION.SDK_INT <= 16) {
            file.setReadable(true, false);
        }

        int duration = -1;
        if (Build.VERSION.SDK_INT >= 10) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(file.getAbsolutePath());
                    // If the duration metadata is missing, parseInt throws, the catch logs it, and
                    // MediaPlayer is tried instead; the finally still releases the retriever.
                    duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    if (Build.VERSION.SDK_INT <= 16) {
                        file.setReadable(true, true);
                    }
                    return duration;
                } finally {
                    retriever.release();
                }
            } catch (Exception e) {
                Log2.log("xmpp", e.getMessage());
            }
        }

        // Fallback path. If setDataSource or prepare throws IOException, the method returns -1.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(file.getAbsolutePath());
            player.prepare();
            duration = player.getDuration();
            file.setReadable(true, true);
            player.reset();
            player.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return duration;
    }

    @Override
    public Object toImage(Object o) {
        return this.bitmapToImage(o);
    }

    @Override
    public Object loadScaledBitmap(String uri, String path, int width, int height) throws OutOfMemoryError {
        // Arguments pass through in order; decodeScaled treats the third as the maximum height and
        // the fourth as the maximum width.
        return this.decodeScaled(uri, path, width, height);
    }

    @Override
    public Object getThumbnail(String path, int fileType) {

        Bitmap bm = null;
        switch (fileType) {
            case 1:
                return BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableIds.thumbnail_audio);
            case 2:
                return BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableIds.thumbnail_video);
            case 3:
                return BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableIds.thumbnail_file);
            default:
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The bounds-only decode reads the dimensions without allocating pixels. A
                    // zero dimension means the file could not be decoded, and the throw sends
                    // control to the catch that returns the stock file thumbnail.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);

                    int rawWidth = options.outWidth;
                    int rawHeight = options.outHeight;

                    if (rawWidth == 0 || rawHeight == 0) {
                        throw new RuntimeException("Could not find a fileType for " + path);
                    }

                    int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

                    // The longest side targets 40% of the screen width, capped at 250. A 1080 px
                    // screen gives 432, capped to 250; a 480 px screen gives 192.
                    int desiredWidth = Math.min(250, (int) ((((double) (screenWidth)) * .4)));

                    // Example: a 4000x3000 image with a target of 250 gives scale 0.0625,
                    // inSampleSize 16 (a roughly 250x188 decode) and then an exact 250x187 resize.
                    // An image smaller than the target gets a scale above 1 and is enlarged.
                    double scale = ((double) desiredWidth) / Math.max(rawWidth, rawHeight);

                    int scaledImageWidth = (int) ((double) (rawWidth) * scale);
                    int scaledImageHeight = (int) ((double) (rawHeight) * scale);

                    if (scale > .5) {
                        bm = BitmapFactory.decodeFile(path);
                    } else {
                        BitmapFactory.Options newOptions = new BitmapFactory.Options();
                        newOptions.inSampleSize = (int) (1 / scale);
                        bm = BitmapFactory.decodeFile(path, newOptions);
                    }

                    bm = Bitmap.createScaledBitmap(bm, scaledImageWidth, scaledImageHeight, true);

                    // Only the 90, 180 and 270 tags rotate; any other tag leaves the matrix as
                    // identity. If EXIF cannot be read, the unrotated bitmap is returned.
                    Matrix m = new Matrix();
                    try {
                        ExifInterface exif = new ExifInterface(path);
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                m.postRotate(90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                m.postRotate(270);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                m.postRotate(180);
                                break;
                        }
                        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
                    } catch (IOException e) {
                        // do nothing...
                    }

                    return bm;

                } catch (RuntimeException e) {
                    Log2.debug(this.getClass().getName() + ".getThumbnail Exception retrieving thumnail, returning R.drawable.thumbnail_file -", e);
                    return BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableIds.thumbnail_file);
                }
        }

    }

    public MediaThumbnailHelper(Context context) {
        this.context = context;
    }

    /**
     * Example: 4000x3000 with no rotation, maxHeight 800 and maxWidth 600. widthRatio is max(1,
     * 3000/800) = 3.75 and heightRatio is max(1, 4000/600) = 6.67, so scale is 6.67. inSampleSize
     * grows 1, 2, 4 and stops before 8, the decode is 1000x750, and the final resize gives
     * 600x450.
     */
    public Bitmap decodeScaled(String uriString, String path, int maxHeight, int maxWidth) throws OutOfMemoryError {
        Uri img = Uri.parse(uriString);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        Bitmap scaledBitmap = null;

        // -1, meaning unknown, fails the orientation > 0 test below, so no rotation is applied.
        int orientation = getExifRotation(img);

        int imageWidth;
        int imageHeight;
        // For a quarter turn, width and height are swapped so the limits apply to the image as it
        // will look after rotation.
        if ((orientation == 90) || (orientation == 270)) {
            imageWidth = options.outHeight;
            imageHeight = options.outWidth;
        } else {
            imageWidth = options.outWidth;
            imageHeight = options.outHeight;
        }

        float widthRatio = 1;
        float heightRatio = widthRatio;
        widthRatio = Math.max(widthRatio, (float) imageHeight / maxHeight);
        heightRatio = Math.max(heightRatio, (float) imageWidth / maxWidth);
        // Both ratios start at 1, so an image already within bounds has scale 1 and is neither
        // sampled nor resized.
        float scale = Math.max(widthRatio, heightRatio);

        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;

        // Picks the largest power of two that does not exceed scale; the exact fit is left to the
        // final resize.
        while (options.inSampleSize * 2 <= scale) {
            options.inSampleSize *= 2;
        }


        scaledBitmap = BitmapFactory.decodeFile(path, options);
        // The image is rotated after decoding. The final resize uses the already-swapped
        // dimensions, so it matches the rotated bitmap.
        if (orientation > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        }

        if ((widthRatio != 1) || (heightRatio != 1)) {
            scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, ((int) (imageWidth / scale)), ((int) (imageHeight / scale)), true);
        }

        return scaledBitmap;
    }

    @Override
    public void deleteFromMediaStore(File file) {

        // The file is deleted first; then any Images row whose DATA column equals the path is
        // removed from the external media store by its id.
        file.delete();

        String filePath = file.getAbsolutePath();
        String[] projection = {MediaStore.Images.Media._ID};
        String selection = MediaStore.Images.Media.DATA + " = ?";
        String[] selectionArgs = {filePath};

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

        if (cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            Uri deleteUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            contentResolver.delete(deleteUri, null, null);
        }

        cursor.close();
    }

    public BitmapImage bitmapToImage(Object bitmap) {
        // Only an android Bitmap is accepted; anything else, including null, throws
        // IllegalArgumentException.
        if (bitmap instanceof Bitmap) {
            return new BitmapImage((Bitmap) bitmap);
        } else {
            throw new IllegalArgumentException(this.getClass().getSimpleName() + " convertBitmapToImage");
        }
    }

    /**
     * Returns the media store's ORIENTATION value when the query gives exactly one row. Otherwise
     * it reads the EXIF tag from the URI's path and maps it to 90, 180 or 270. A null URI, a
     * normal or unknown tag, or an error gives -1.
     */
    private int getExifRotation(Uri imgUri) {
        if (imgUri == null) {
            return -1;
        }

        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media.ORIENTATION};
            cursor = context.getContentResolver().query(imgUri, projection, null, null, null);
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                return cursor.getInt(0);
            }

            try {
                ExifInterface exif = new ExifInterface(imgUri.getPath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    return 90;
                }

                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    return 180;
                }

                if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    return 270;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log2.log("xmpp", "exception while get orientation " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return -1;
    }
}
