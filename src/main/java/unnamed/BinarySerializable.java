/*
 * Contract for objects that write their state to a binary data stream and read it back in the same
 * order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface BinarySerializable {
    void writeTo(DataOutputStream dos) throws IOException;

    void readFrom(DataInputStream dis) throws IOException;
}
