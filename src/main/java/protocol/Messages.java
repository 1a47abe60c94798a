/*
 * Declares a message value type whose fields all start at non-null defaults. Its equals and
 * hashCode cover every field plus the inherited fieldData, so nested messages are compared and
 * hashed recursively through their array fields.
 */
package protocol;

import common.EmptyArrays;

import java.util.Arrays;

public interface Messages {
    public static final class Message extends common.ProtoMessage {
        /**
         * Zero-length, so one instance can serve as the default for every array field of every
         * message without sharing mutable contents.
         */
        public static final Message[] EMPTY = new Message[0];
        public int version = 1;
        public String name = "";
        public Message[] items = EMPTY;
        public Message[] parts = EMPTY;
        public Message[] extras = EMPTY;
        public String title = "";
        public String label = "";
        public long timestamp = 0;
        public boolean enabled = false;
        public Message[] children = EMPTY;
        public String text = "";
        public int[] codes = EmptyArrays.INTS;
        public boolean active = false;

        @Override
        public final boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof Message)) return false;
            final Message other = (Message)o;
            // Arrays.equals compares elements with their own equals, so nested Message arrays are
            // compared deeply level by level; a null string equals only another null.
            return version == other.version &&
                    (name == null ? other.name == null : name.equals(other.name)) &&
                    java.util.Arrays.equals(items, other.items) &&
                    java.util.Arrays.equals(parts,other.parts)  &&
                    java.util.Arrays.equals(extras,other.extras) &&
                    (title == null ? other.title == null : title.equals(other.title)) &&
                    (label == null ? other.label == null : label.equals(other.label)) &&
                    timestamp == other.timestamp &&
                    enabled == other.enabled &&
                    java.util.Arrays.equals(children,other.children) &&
                    (text == null ? other.text == null : text.equals(other.text)) &&
                    java.util.Arrays.equals(codes,other.codes) &&
                    active == other.active &&
                    (fieldData == null ? other.fieldData == null : fieldData.equals(other.fieldData));
        }

        @Override
        public int hashCode() {
            // Fields are mixed in the same order as in equals, each step multiplying by 31, so
            // equal messages always produce equal hashes.
            int h = 17;
            h = h * 31 + version;
            h = h * 31 + (name == null ? 0 : name.hashCode());
            // A null array only multiplies by 31, while an empty array leaves h unchanged, so null
            // and empty usually hash differently.
            if (this.items == null) {
                h *= 31;
            }
            else {
                for (int i = 0; i < this.items.length; i++) {
                    h = 31 * h + (this.items[i] == null ? 0 : this.items[i].hashCode());
                }
            }
            if (this.parts == null) {
                h *= 31;
            }
            else {
                for (int i = 0; i < this.parts.length; i++) {
                    h = 31 * h + (this.parts[i] == null ? 0 : this.parts[i].hashCode());
                }
            }
            if (this.extras == null) {
                h *= 31;
            }
            else {
                for (int i = 0; i < this.extras.length; i++) {
                    h = 31 * h + (this.extras[i] == null ? 0 : this.extras[i].hashCode());
                }
            }
            h = h * 31 + (title == null ? 0 : title.hashCode());
            h = h * 31 + (label == null ? 0 : label.hashCode());
            // Folds the 64-bit value into 32 bits: for timestamp (1L<<32)|5 the high word 1 XOR
            // the low word 5 gives 4.
            h = h * 31 + (int)(timestamp ^ (timestamp >>> 32));
            // False adds 2 rather than 0, so the flag still changes the hash.
            h = h * 31 + (enabled ? 1 : 2);
            if (this.children == null) {
                h *= 31;
            }
            else {
                for (int i = 0; i < this.children.length; i++) {
                    h = 31 * h + (this.children[i] == null ? 0 : this.children[i].hashCode());
                }
            }
            h = h * 31 + (text == null ? 0 : text.hashCode());
            if (this.codes == null) {
                h *= 31;
            }
            else {
                for (int i = 0; i < this.codes.length; i++) {
                    // Int codes are added directly, with no per-element hashing.
                    h = 31 * h + this.codes[i];
                }
            }
            h = h * 31 + (active ? 1 : 2);
            // fieldData comes from the ProtoMessage base class; two messages that differ only
            // there are unequal and usually hash differently.
            h = h * 31 + (fieldData == null ? 0 : fieldData.hashCode());
            return h;
        }
    }
}
