/* Stand-in for the maker's HTTP/WebDAV client, which is not to be had: only what the provider calls. */
package com.maverick.http;

import java.io.IOException;

public class MoveMethod extends HttpMethod {
    private final String destination;
    private final boolean overwrite;

    public MoveMethod(String source, String destination, boolean overwrite) {
        super("MOVE", source);
        this.destination = destination;
        this.overwrite = overwrite;
    }

    @Override
    public HttpResponse execute(HttpRequest request, HttpConnection con) throws IOException {
        request.setHeaderField("Destination", destination);
        request.setHeaderField("Overwrite", overwrite ? "T" : "F");
        return super.execute(request, con);
    }
}
