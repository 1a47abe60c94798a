/*
 * Contract for saving a Bitmap2 image under a file name.
 */
package unnamed;

import app.image.Bitmap2;

public interface SettingsSaver {
    public void save(final String fileName, final Bitmap2 ava);
}
