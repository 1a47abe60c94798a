/*
 * Contract for saving a chat item under a folder and file name.
 */
package unnamed;

public interface RecordSaver {
    public void save(final ChatItemModel ctx, final String folder, final String file);
}
