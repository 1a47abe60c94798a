package unnamed;

import net.jalvovia.ByteCountListener;
import tasks.AsyncTask2;

/**
 * A request to one endpoint of the product's server: the message to send, where to, and who counts the bytes.
 */
public abstract class SmsTaskBase extends AsyncTask2 {
    protected String message;
    protected ByteCountListener listener;
    protected String endpointName;
    protected String uri;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setListener(ByteCountListener listener) {
        this.listener = listener;
    }

    public void setEndpoint(String endpointName, String uri) {
        this.endpointName = endpointName;
        this.uri = uri;
    }
}
