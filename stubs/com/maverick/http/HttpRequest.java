/* Stand-in for the maker's HTTP/WebDAV client, which is not to be had: only what the provider calls. */
package com.maverick.http;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class HttpRequest {
    private final String method;
    private final String uri;
    private final List<String[]> headers = new ArrayList<>();

    HttpRequest(String method, String uri) {
        this.method = method;
        this.uri = uri;
    }

    /** Replaces every header of this name with one of the given value. */
    public void setHeaderField(String name, String value) {
        headers.removeIf(header -> header[0].equalsIgnoreCase(name));
        addHeaderField(name, value);
    }

    public void addHeaderField(String name, String value) {
        headers.add(new String[] {name, value});
    }

    /** Writes the request line and the headers; a body is the caller's. */
    void write(HttpConnection con) throws IOException {
        StringBuilder head = new StringBuilder(method).append(' ').append(uri).append(" HTTP/1.1\r\n");
        for (String[] header : headers) {
            head.append(header[0]).append(": ").append(header[1]).append("\r\n");
        }
        OutputStream out = con.getOutputStream();
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
