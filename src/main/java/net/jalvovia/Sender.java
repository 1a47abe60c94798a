package net.jalvovia;

import java.io.IOException;

public interface Sender {
    public ContactStore2 send(Url requestUrl, byte[] body, ByteCountListener listener) throws IOException;
}
