/* Stand-in for the maker's HTTP/WebDAV client, which is not to be had: only what the provider calls. */
package com.maverick.http;

public class GetMethod extends HttpMethod {
    public GetMethod(String uri) {
        super("GET", uri);
    }
}
