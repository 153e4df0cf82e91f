/* Stand-in for the maker's HTTP/WebDAV client, which is not to be had: only what the provider calls. */
package com.maverick.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Reads a whole response, body included, so that the connection can serve the next request. */
public class HttpResponse {
    private final int status;
    private final String reason;
    private final List<String[]> headers = new ArrayList<>();
    private final byte[] body;

    public HttpResponse(HttpConnection con) throws IOException {
        InputStream in = con.getInputStream();
        String[] statusLine = readLine(in).split(" ", 3);
        status = Integer.parseInt(statusLine[1]);
        reason = statusLine.length > 2 ? statusLine[2].trim() : "";
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.add(new String[] {line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
        }
        String length = getHeaderField("Content-Length");
        if (status == 204 || status == 304) {
            body = new byte[0];
        } else if ("chunked".equalsIgnoreCase(getHeaderField("Transfer-Encoding"))) {
            ByteArrayOutputStream chunks = new ByteArrayOutputStream();
            for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; ) {
                chunks.write(read(in, size));
                readLine(in);
            }
            while (!readLine(in).isEmpty()) {
                // trailers are skipped
            }
            body = chunks.toByteArray();
        } else if (length != null) {
            body = read(in, Integer.parseInt(length));
        } else {
            // Without a length the body ends where the server closes the connection.
            body = read(in, -1);
            con.close();
        }
        if ("close".equalsIgnoreCase(getHeaderField("Connection"))) {
            con.close();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b == -1) {
                throw new EOFException("Connection closed by the server");
            }
            line.append((char) b);
        }
        return line.toString().replaceAll("\r$", "");
    }

    /** Reads length bytes, or all up to the end of the stream when length is -1. */
    private static byte[] read(InputStream in, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; length != 0
                && (n = in.read(buf, 0, length < 0 ? buf.length : Math.min(length, buf.length))) != -1; ) {
            out.write(buf, 0, n);
            length -= length < 0 ? 0 : n;
        }
        if (length > 0) {
            throw new EOFException("Connection closed by the server");
        }
        return out.toByteArray();
    }

    public int getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    /** The first header of this name, or null. */
    public String getHeaderField(String name) {
        List<String> values = getHeaderFields(name);
        return values.isEmpty() ? null : values.get(0);
    }

    List<String> getHeaderFields(String name) {
        List<String> values = new ArrayList<>();
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                values.add(header[1]);
            }
        }
        return values;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(body);
    }
}
