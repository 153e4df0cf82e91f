/* Stand-in for the maker's HTTP/WebDAV client, which is not to be had: only what the provider calls. */
package com.maverick.http;

public class MkcolMethod extends HttpMethod {
    public MkcolMethod(String uri) {
        super("MKCOL", uri);
    }
}
