package codec;

import org.spongycastle.util.encoders.Base64;

// Binary message payloads as message body text (Base64)
public class TextCodec {

    private static final TextCodec instance = new TextCodec();

    public static TextCodec getInstance() {
        return instance;
    }

    public String encode(byte[] data) {
        return Base64.toBase64String(data);
    }

    public byte[] decode(String text) {
        return Base64.decode(text);
    }
}
