/*
 * Sends an HTTP HEAD request to learn a remote file's size and MIME type. It stores them in a
 * FileTransfer, named after the URL's last path segment, which getResult returns. On an I/O error
 * the failure is logged and the result stays null.
 */
package unnamed;

import app.services.ConfigProvider;
import app.services.EventProvider;
import config.ConnectionBuilder;
import config.TrustStoreProvider;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import tasks.AsyncTask2;
import tasks.TaskCancelledException;
import tasks.TaskFailedException;
import tasks.TaskInterruptedException;
import util.StringUtils;

public class FileMetadataTask extends AsyncTask2 {
    private URL url;
    private FileTransfer metadata;

    @Override
    public Object getResult() throws TaskFailedException, TaskCancelledException, TaskInterruptedException {
        return getMetadata();
    }

    public FileMetadataTask(URL url){
        this.url = url;
    }

    @Override
    protected void run() throws Throwable {
        HttpURLConnection connection = null;
        try{
            connection = (HttpURLConnection)url.openConnection();
            // HEAD fetches headers only, so no body is transferred.
            connection.setRequestMethod("HEAD");
            connection.setUseCaches(false);
            if(connection instanceof HttpsURLConnection){
                ConnectionBuilder socketBuilder = ConfigProvider.get().connect(url.getHost(),url.getPort(),TrustStoreProvider.getInstance());
                HttpsURLConnection tlsConn = (HttpsURLConnection)connection;
                tlsConn.setSSLSocketFactory((SSLSocketFactory)socketBuilder);
            }
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.connect();
            String fileSize = connection.getHeaderField("Content-Length");
            int length = 0;
            // A missing or empty Content-Length leaves the size at 0.
            if(!StringUtils.isEmpty(fileSize)){
                length = Integer.valueOf(fileSize);
            }
            // For "/files/photo.jpg" the id is "photo.jpg" and the extension "jpg". Without a dot,
            // lastIndexOf gives -1, so the extension becomes the whole path.
            String fileId = url.getFile().substring(url.getFile().lastIndexOf("/") +1);
            String ext = url.getFile().substring(url.getFile().lastIndexOf(".")+1);
            // The platform's mapping from extension takes priority. The server's Content-Type is
            // the first fallback and "application/octet-stream" the last.
            String mime = EventProvider.get().getMimeType(ext);
            if(StringUtils.isEmpty(mime)){
                mime = connection.getHeaderField("Content-Type");
                if(StringUtils.isEmpty(mime)){
                    mime = "application/octet-stream";
                }
            }
            this.metadata = new FileTransfer(fileId, null, length, mime);
        }catch (IOException ex){
            Log2.log("failed to retrieve metadata, error:" + ex.getMessage());
        }finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
    }



    public FileTransfer getMetadata() throws TaskFailedException, TaskCancelledException,
            TaskInterruptedException
    {
        return this.metadata;
    }
}
