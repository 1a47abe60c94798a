/*
 * Callback that persists a chat item together with two string values.
 */
package unnamed;

public interface Saver {

    void save(ChatItemModel item, String first, String second);

}
