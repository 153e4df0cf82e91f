/* Stand-in for the maker's HTTP/WebDAV client, which is not to be had: only what the provider calls. */
package com.maverick.http;

import java.io.IOException;

public class HttpMethod {
    private final String name;
    private final String uri;

    public HttpMethod(String name, String uri) {
        this.name = name;
        this.uri = uri;
    }

    String getName() {
        return name;
    }

    String getURI() {
        return uri;
    }

    /** Writes the request on the connection and reads the response. */
    public HttpResponse execute(HttpRequest request, HttpConnection con) throws IOException {
        request.write(con);
        return new HttpResponse(con);
    }
}
