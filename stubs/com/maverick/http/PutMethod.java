/* Stand-in for the maker's HTTP/WebDAV client, which is not to be had: only what the provider calls. */
package com.maverick.http;

import java.io.IOException;

/** Sent through HttpClient.executeAsync: the caller writes the body and reads the response. */
public class PutMethod extends HttpMethod {
    private final ContentSource source;

    public PutMethod(String uri, ContentSource source) {
        super("PUT", uri);
        this.source = source;
    }

    /** Writes the request line and the headers only, and returns no response. */
    @Override
    public HttpResponse execute(HttpRequest request, HttpConnection con) throws IOException {
        source.setHeaders(request, con);
        request.write(con);
        return null;
    }
}
