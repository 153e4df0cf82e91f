/* Stand-in for the maker's HTTP/WebDAV client, which is not to be had: only what the provider calls. */
package com.maverick.http;

import java.io.IOException;

/** PROPFIND with no body, which asks for all properties. */
public class PropFindMethod extends HttpMethod {
    private final String depth;

    public PropFindMethod(String uri, String depth) {
        super("PROPFIND", uri);
        this.depth = depth;
    }

    @Override
    public HttpResponse execute(HttpRequest request, HttpConnection con) throws IOException {
        request.setHeaderField("Depth", depth);
        return super.execute(request, con);
    }
}
