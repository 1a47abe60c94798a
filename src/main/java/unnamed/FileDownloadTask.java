/*
 * Downloads a URL into a local file through a storage handle. A partial file is resumed with an
 * HTTP Range request when the server confirms the offset. The constructor opens the handle, run
 * performs the request and streams the body through writeDownload, which publishes a cumulative
 * byte count as progress, and getResult returns the target file. I/O failures are logged rather
 * than rethrown.
 */
package unnamed;

import app.services.ConfigProvider;
import app.services.StorageProvider;
import config.ConnectionBuilder;
import config.TrustStoreProvider;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import files.FileHandle;
import tasks.AsyncTask2;
import tasks.TaskCancelledException;
import tasks.TaskFailedException;
import tasks.TaskInterruptedException;

public class FileDownloadTask extends AsyncTask2 {
    private URL url;
    private File file;
    /**
     * Stays null when opening the handle fails in the constructor.
     */
    private FileHandle cacheEntry;
    private OutputStream outputStream;
    private long speedLimit;


    public FileDownloadTask(URL url, File file, long speedLimit){
        this.url = url;
        this.file = file;
        this.speedLimit = speedLimit;
        try {
            net.jalvovia.Connector fs = StorageProvider.get();
            String path = "file://" + file.getAbsolutePath();
            // On failure the stack trace is printed and cacheEntry stays null.
            cacheEntry = (FileHandle)fs.connect(path, 3);
        }catch(IOException ex){
            ex.printStackTrace();
        }
    }

    @Override
    public Object getResult() throws TaskFailedException, TaskCancelledException, TaskInterruptedException {
        return getFile();
    }

    @Override
    protected void run() throws Throwable
    {
        HttpURLConnection connection = null;
        try
        {
                connection = (HttpURLConnection) url.openConnection();
                if(connection instanceof HttpsURLConnection) {
                    // HTTPS connections use the socket factory from ConfigProvider, built for this
                    // host and port with the shared trust store.
                    ConnectionBuilder socketBuilder =  ConfigProvider.get().connect(url.getHost(),url.getPort(), TrustStoreProvider.getInstance());
                    HttpsURLConnection tlsConn = (HttpsURLConnection)connection;
                    tlsConn.setSSLSocketFactory((SSLSocketFactory)socketBuilder);
                }
                connection.setUseCaches(false);
                connection.setConnectTimeout(15000);
                // The read timeout is one second per KiB of speedLimit: 2048 gives (2048 / 1024) *
                // 1000 = 2000 ms. Any value under 1024 gives 0, which HttpURLConnection treats as
                // no timeout.
                connection.setReadTimeout((int)((speedLimit / 1024) * 1000));
                // An existing non-empty file counts as a partial download; for a 5000-byte file
                // the request asks for "bytes=5000-".
                boolean canResume = file.exists() && file.length() > 0;
                if(canResume) {
                    Log2.log("request resume file filesize:" + file.length());
                    connection.setRequestProperty("Range", "bytes=" + file.length() + "-");
                }

                connection.connect();
                InputStream inputStream = connection.getInputStream();
                String contentRange = connection.getHeaderField("Content-Range");
                // Appends only if the server's Content-Range starts at the same offset, such as
                // "bytes 5000-9999/10000"; a response without it falls through to a full rewrite
                // from byte 0.
                boolean resumed = canResume && (contentRange != null) && contentRange.startsWith("bytes " + file.length() + "-");
                if (resumed)
                {
                    // Progress starts at the existing length, so the published counts stay
                    // cumulative over the whole file.
                    int downloaded = 0;
                    downloaded = (int) (downloaded + file.length());
                    outputStream = cacheEntry.openAppendStream(file.length());
                    writeDownload(downloaded,inputStream,cacheEntry,outputStream);
                }else {
                    outputStream = cacheEntry.openOutputStream();
                    writeDownload(0,inputStream,cacheEntry,outputStream);
                }
                outputStream.flush();
        } catch (IOException ex)
        {
           // Errors end the download without failing the task; getResult still returns the file.
           Log2.log("Failed http download with error:"+ ex.getMessage());

        }finally {
            if(connection != null){
                connection.disconnect();
            }
            // The stream is kept in a field so that finally can reach it; it is closed after the
            // connection is disconnected.
            if (outputStream != null) {
                outputStream.close();
            }
        }
}
    private void writeDownload(int downloaded,InputStream input,FileHandle cacheEntry,OutputStream outputStream) throws IOException {
        int count;
        byte data[] = new byte[4096];
        while ((count = input.read(data)) != -1)
        {
            outputStream.write(data, 0, count);
            downloaded += count;
            this.publishProgress(String.valueOf(downloaded));
        }
    }

     public File getFile() throws TaskFailedException, TaskCancelledException,
             TaskInterruptedException
     {
         return file;
     }
}
