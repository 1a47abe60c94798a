package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// A picture message: the low-resolution image and its width (status) and height (retries).
public class ChatMessageModel2 extends ChatMessageModel {
    protected byte[] data = new byte[0];
    protected int status;
    protected int retries;

    public ChatMessageModel2() {
    }

    public ChatMessageModel2(Message entry) {
        super(entry);
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    @Override
    public ChatMessageAction createView() {
        return new FileMessage(this);
    }

    @Override
    public boolean isFileTransfer() {
        return true;
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public void writeTo(DataOutputStream output) throws IOException {
        super.writeTo(output);
        output.writeInt(data.length);
        output.write(data);
        output.writeInt(status);
        output.writeInt(retries);
    }

    @Override
    protected void readPayload(DataInputStream input, short version) throws IOException {
        super.readPayload(input, version);
        data = new byte[input.readInt()];
        input.readFully(data);
        status = input.readInt();
        retries = input.readInt();
    }
}
