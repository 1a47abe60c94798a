/*
 * Subtype of EntryStore that adds no methods.
 */
package net.jalvovia;

public interface EditableEntryStore extends EntryStore {

}
