/*
 * A ChangeListener subtype that declares no members of its own.
 */
package unnamed;

public interface BTreeStoreView extends ChangeListener {
}
