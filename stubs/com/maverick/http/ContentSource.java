/* Stand-in for the maker's HTTP/WebDAV client, which is not to be had: only what the provider calls. */
package com.maverick.http;

/** Describes the body of a PutMethod; the caller writes the body itself. */
public interface ContentSource {
    void setHeaders(HttpRequest request, HttpConnection con);
}
