package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A list of stored items (accounts, statuses, cached routes) that the ObjectSerializer writes and reads back as itself.
 */
public class ItemList extends Vector<Object> implements BinarySerializable {

    public ItemList() {
        super();
    }

    public ItemList(int capacity) {
        super(capacity);
    }

    public void addList(ItemList list) {
        addAll(list);
    }

    public void addArray(Object[] items) {
        for (Object item : items) {
            addElement(item);
        }
    }

    @Override
    public void writeTo(DataOutputStream dos) throws IOException {
        dos.writeInt(size());
        for (Object item : this) {
            ObjectSerializer.writeObject(item, dos);
        }
    }

    @Override
    public void readFrom(DataInputStream dis) throws IOException {
        removeAllElements();
        int count = dis.readInt();
        for (int i = 0; i < count; i++) {
            addElement(ObjectSerializer.readObject(dis));
        }
    }
}
