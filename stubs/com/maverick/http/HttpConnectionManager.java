/* Stand-in for the maker's HTTP/WebDAV client, which is not to be had: only what the provider calls. */
package com.maverick.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** The client's pool: at most maxPoolSize connections open at once. */
public class HttpConnectionManager {
    private final String host;
    private final int port;
    private final boolean secure;
    private final List<HttpConnection> open = new ArrayList<>();
    private final Deque<HttpConnection> idle = new ArrayDeque<>();
    private int maxPoolSize = Integer.MAX_VALUE;

    HttpConnectionManager(String host, int port, boolean secure) {
        this.host = host;
        this.port = port;
        this.secure = secure;
    }

    public synchronized void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    /** An idle connection, or a new one while fewer than the maximum are open; else waits for one. */
    public synchronized HttpConnection getConnection() throws IOException {
        while (idle.isEmpty() && open.size() >= maxPoolSize) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException("Interrupted while waiting for a connection");
            }
        }
        if (!idle.isEmpty()) {
            return idle.pop();
        }
        HttpConnection con = new HttpConnection(host, port, secure);
        open.add(con);
        return con;
    }

    public synchronized void releaseConnection(HttpConnection con) {
        idle.push(con);
        notifyAll();
    }

    /** Closes every connection, idle or in use. */
    synchronized void close() throws IOException {
        for (HttpConnection con : open) {
            con.close();
        }
        open.clear();
        idle.clear();
    }
}
