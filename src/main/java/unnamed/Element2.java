/*
 * Base for binary-serialised models that prefix their data with a version number. readFrom, which
 * subclasses can't override, reads that short and passes it to readPayload. writeTo writes the
 * process-wide version set through setSerializeVersion and throws an Error while it is still -1,
 * so the version must be set before any write.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Element2 implements BinarySerializable
{
    private static short serializeVersion = -1;

    public static void setSerializeVersion(short version)
    {
        serializeVersion = version;
    }

    public static short getSerializeVersion()
    {
        return serializeVersion;
    }

    @Override
    public final void readFrom(DataInputStream stream) throws IOException
    {
        try
        {
            short version = stream.readShort();
            readPayload(stream, version);
        }
        catch (IOException err)
        {
            Log2.error("Failed to deserialise " + getClass().getName(), err);
            // The failure is logged with the concrete class name and rethrown unchanged.
            throw err;
        }
    }

    protected abstract void readPayload(DataInputStream dataInputStream, short version) throws IOException;

    @Override
    public void writeTo(DataOutputStream stream) throws IOException
    {
        if (serializeVersion == -1)
        {
            throw new Error("SerializeVersion not set before writing SerialisedModel");
        }

        stream.writeShort(serializeVersion);
    }
}
