package unnamed;

public interface ResponseHandler {
    public void onResponse(byte[] data);
}
