/*
 * Contract for media work that callers use without touching platform types: duration, file info,
 * thumbnails, bitmap scaling and conversion, MIME lookup and media-store removal, with images
 * passed as Object.
 */
package unnamed;

import java.io.File;

public interface MediaHelper {

     public int getMediaDuration(File file);
     
     public FileTransfer getFileInfo(String fileName);
     public Object getThumbnail(String fileName, int fileType);

     public Object toImage(Object bitmap);
     public Object loadScaledBitmap(String path, String fileName, int height, int width) throws OutOfMemoryError;

     public String getMimeType(String fileName);
     public void deleteFromMediaStore(File file);
}
