/*
 * Pairs a TLV type with its value bytes; a null value is stored as an empty array.
 */
package otr;

/**
 * OTR TLV message.
 *
 */
public class Tlv {
    public final short type;
    public final byte[] value;

    public Tlv(short type, byte[] value) {
        this.type = type;
        if (value == null) {
            this.value = new byte[0];
        } else {
            this.value = value;
        }
    }
}
