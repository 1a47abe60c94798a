/*
 * Wraps a byte array as a hash-map key whose equality is byte-for-byte content and whose hash is
 * computed once at construction.
 */
package unnamed;

class ByteKey
{
    public final byte[] data;
    private final int hash;

    public ByteKey(byte[] data)
    {
        // The array is kept by reference and the hash is cached, so its bytes must not change
        // afterwards; a null array throws at data.length.
        this.data = data;

        // FNV-1a over the bytes, followed by extra bit mixing
        int i, hash = 0x811c9dc5;

        for (i = 0; i < data.length; i++)
        {
            // Java bytes are signed, so bytes 0x80 to 0xFF are sign-extended before the XOR and
            // also flip the upper 24 bits.
            hash ^= this.data[i];
            hash *= 0x01000193;
        }

        hash += (hash << 13);
        hash ^= (hash >> 7);
        hash += (hash << 3);
        hash ^= (hash >> 17);
        hash += (hash << 5);

        this.hash = hash;
    }

    @Override
    public int hashCode()
    {
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ByteKey))
        {
            return false;
        }

        byte[] bytes = ((ByteKey) obj).data;

        if (data.length != bytes.length)
        {
            return false;
        }

        int i;

        for (i = 0; i < data.length; i++)
        {
            if (data[i] != bytes[i])
            {
                return false;
            }
        }

        return true;
    }
}
