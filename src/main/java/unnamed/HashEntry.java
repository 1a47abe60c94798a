/*
 * Holds one key, its value and its precomputed hash, plus a next link for chaining entries
 * together.
 */
package unnamed;

final class HashEntry
{
  public HashEntry next;
  public final int hash;
  public final Object key;
  public Object value;

  public HashEntry(int hash, Object key, Object value)
  {
    this.hash = hash;
    this.key = key;
    this.value = value;
  }
}
