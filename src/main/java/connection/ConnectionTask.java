package connection;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.services.FileUtilProvider;

import net.jalvovia.EntryStore;
import net.jalvovia.Url;

import tasks.TaskCancelledException;
import tasks.TaskFailedException;
import tasks.TaskInterruptedException;

import unnamed.SmsTaskBase;

/**
 * Posts the message to the server's endpoint and reads back the lines of its answer.
 */
public class ConnectionTask extends SmsTaskBase {
    private final Context context;
    private String[] result;

    public ConnectionTask(Context context) {
        this.context = context;
    }

    @Override
    protected void run() throws Throwable {
        EntryStore connection = FileUtilProvider.get().connectWith(Url.parse(uri), listener);
        try {
            connection.removeEntry("POST");
            connection.putEntry("Content-Type", "text/plain; charset=utf-8");
            OutputStream out = connection.openOutputStream();
            out.write((message == null ? "" : message).getBytes("utf-8"));
            out.close();

            if (connection.size() != 200) {
                throw new java.io.IOException(endpointName + ": HTTP " + connection.size());
            }

            List<String> lines = new ArrayList<String>();
            InputStream in = connection.openStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.trim().length() > 0) {
                    lines.add(line.trim());
                }
            }
            reader.close();
            result = lines.toArray(new String[lines.size()]);
        } finally {
            connection.commit();
        }
    }

    @Override
    public Object getResult() throws TaskFailedException, TaskCancelledException, TaskInterruptedException {
        checkResult();
        return result;
    }
}
