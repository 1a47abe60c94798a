package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A point of a picture lock; stored with the config (AppConfig route cache).
 */
public class FloatPoint implements BinarySerializable {
    public float x;
    public float y;

    public FloatPoint() {
    }

    public FloatPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public void writeTo(DataOutputStream dos) throws IOException {
        dos.writeFloat(x);
        dos.writeFloat(y);
    }

    @Override
    public void readFrom(DataInputStream dis) throws IOException {
        x = dis.readFloat();
        y = dis.readFloat();
    }
}
