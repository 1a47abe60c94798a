/*
 * Holds a byte-array key and a Long value in final public fields.
 */
package unnamed;

public class KeyValue {
    public final byte[] key;
    public final Long value;

    public KeyValue(final byte[] key, final Long value) {
        this.key = key;
        this.value = value;
    }
}
