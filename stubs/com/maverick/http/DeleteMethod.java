/* Stand-in for the maker's HTTP/WebDAV client, which is not to be had: only what the provider calls. */
package com.maverick.http;

public class DeleteMethod extends HttpMethod {
    public DeleteMethod(String uri) {
        super("DELETE", uri);
    }
}
