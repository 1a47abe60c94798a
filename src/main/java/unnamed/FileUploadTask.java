/*
 * Streams an InputStream to a URL with a fixed-length HTTP PUT, publishing the running byte count
 * as progress and returning the HTTP response code as its result. Extra request headers from the
 * caller are applied after the standard ones. The finally block closes the request body, reads the
 * response code, disconnects, and closes the caller's input stream, so the task owns that stream
 * once run starts.
 */
package unnamed;

import app.services.ConfigProvider;
import config.ConnectionBuilder;
import config.TrustStoreProvider;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import tasks.AsyncTask2;
import tasks.TaskCancelledException;
import tasks.TaskFailedException;
import tasks.TaskInterruptedException;

public class FileUploadTask extends AsyncTask2 {
    private InputStream input;
    private String uploadUrl;
    private String contentType;
    private long fileSize;
    /**
     * Stays 0 when no connection was opened.
     */
    private int responseCode;
    private long bytesSent;
    private Map<String, String> headers;

    public FileUploadTask(InputStream input, Map<String, String> headers,String url,FileTransfer metadata){
        this.input = input;
        this.uploadUrl = url;
        this.fileSize = metadata.size;
        // Sent as the Content-Type header.
        this.contentType = metadata.fileId;
        this.headers = headers;
    }

    @Override
    public Object getResult() throws TaskFailedException, TaskCancelledException, TaskInterruptedException {
        return this.responseCode;
    }

    @Override
    protected void run() throws Throwable {
        Log2.log("Starting upload of file");
        // A size of zero or less is rejected before any connection is made.
        if(fileSize <= 0){
            throw new IllegalArgumentException("invalid file size");
        }
        bytesSent = 0;
        HttpURLConnection connection = null;
        byte data[] = new byte[4096];
        OutputStream output = null;
        int count;
        try{
            URL url = new URL(uploadUrl);
            connection = (HttpURLConnection)url.openConnection();
            if(connection instanceof HttpsURLConnection){
                ConnectionBuilder socketBuilder =  ConfigProvider.get().connect(url.getHost(),url.getPort(), TrustStoreProvider.getInstance());
                HttpsURLConnection tlsConnection = (HttpsURLConnection)connection;
                tlsConnection.setSSLSocketFactory((SSLSocketFactory)socketBuilder);
            }
            connection.setUseCaches(false);
            connection.setRequestMethod("PUT");
            // Fixed-length mode streams the body without buffering it, and exactly fileSize bytes
            // must then be written.
            connection.setFixedLengthStreamingMode((int)fileSize);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(15000);
            // One second of read timeout per KiB: 10240 bytes gives 10 * 1000 = 10000 ms, and
            // files under 1024 bytes give 0, meaning no timeout.
            connection.setReadTimeout(((int)fileSize / 1024) * 1000);
            connection.setRequestProperty("Content-Length",String.valueOf(fileSize));
            connection.setRequestProperty("Content-Type",contentType);
            if(headers != null) {
                // setRequestProperty replaces any earlier value under the same name, so caller
                // headers take precedence over those set above.
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    connection.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            connection.connect();
            output = connection.getOutputStream();
            while((count = input.read(data)) > -1){
                // Checked after each read, so cancellation stops the upload at the next 4096-byte
                // chunk.
                if(cancelled){
                    break;
                }
                output.write(data,0,count);
                bytesSent += count;
                this.publishProgress(String.valueOf(bytesSent));
            }
            output.flush();
            // A non-null error stream means the server answered with an error; its whole body is
            // logged.
            InputStream err = connection.getErrorStream();
            if(err != null){
                Scanner s = new Scanner(err);
                s.useDelimiter("\\Z");
                Log2.error("error while upload, body"+s.next());
            }
        }catch(IOException ex){
            Log2.log("http upload failed " + ex.getMessage());
        }finally {
            if (output != null) {
                output.close();
            }
            if(connection != null){
                responseCode = connection.getResponseCode();
                connection.disconnect();
            }
            input.close();
        }
    }
}
