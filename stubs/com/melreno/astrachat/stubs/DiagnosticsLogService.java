// Stand-in for the product's diagnostics log service (POST /Logging/log.ashx, which RemoteLogger sends its trace
// batches to at AppConfig.hostName): listens on loopback, keeps the bodies it gets and answers 200.
package com.melreno.astrachat.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class DiagnosticsLogService implements Runnable {
    private final ServerSocket server;
    private final StringBuffer received = new StringBuffer();

    private DiagnosticsLogService() throws IOException {
        server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
    }

    /** Starts the service on a free port of 127.0.0.1. */
    public static DiagnosticsLogService start() throws IOException {
        DiagnosticsLogService service = new DiagnosticsLogService();
        Thread thread = new Thread(service, "diagnostics log service");
        thread.setDaemon(true);
        thread.start();
        return service;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The request lines and bodies received so far. */
    public String getReceived() {
        return received.toString();
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                String head = readHead(in);
                int length = 0;
                for (String line : head.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                byte[] body = new byte[length];
                for (int read = 0; read < length; ) {
                    int n = in.read(body, read, length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                received.append(head.substring(0, head.indexOf("\r\n"))).append('\n')
                        .append(new String(body, StandardCharsets.UTF_8)).append('\n');
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (IOException | RuntimeException e) {
                // closed, or a broken request: wait for the next one
            }
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            head.write(c);
            byte[] b = head.toByteArray();
            int n = b.length;
            if (n >= 4 && b[n - 4] == '\r' && b[n - 3] == '\n' && b[n - 2] == '\r' && b[n - 1] == '\n') {
                break;
            }
        }
        return new String(head.toByteArray(), StandardCharsets.US_ASCII);
    }
}
