/* Stand-in for the maker's HTTP/WebDAV client, which is not to be had: only what the provider calls. */
package com.maverick.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import javax.net.ssl.SSLSocketFactory;

/** One keep-alive connection to the server, over TLS when the client is secure. */
public class HttpConnection {
    private final String host;
    private final int port;
    private final boolean secure;
    private Socket socket;
    private InputStream in;
    private OutputStream out;

    HttpConnection(String host, int port, boolean secure) {
        this.host = host;
        this.port = port;
        this.secure = secure;
    }

    /** Connects, or connects again when the server has closed the connection since its last answer. */
    void open() throws IOException {
        if (socket != null && !socket.isClosed()) {
            socket.setSoTimeout(1);
            try {
                in.read();
            } catch (SocketTimeoutException e) {
                // nothing to read: the connection is still open
                socket.setSoTimeout(0);
                return;
            } catch (IOException e) {
                // reset by the server: connect again
            }
            socket.close();
        }
        socket = secure ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port);
        in = new BufferedInputStream(socket.getInputStream());
        out = new BufferedOutputStream(socket.getOutputStream());
    }

    public OutputStream getOutputStream() {
        return out;
    }

    InputStream getInputStream() {
        return in;
    }

    void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
