/*
 * Receives add and remove notices for MarkerInterface items.
 */
package unnamed;

public interface ChangeListener
{
	public void onAdd(MarkerInterface title);
	public void onRemove(MarkerInterface title);
}
