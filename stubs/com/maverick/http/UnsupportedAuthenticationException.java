/* Stand-in for the maker's HTTP/WebDAV client, which is not to be had: only what the provider calls. */
package com.maverick.http;

/** The server asks for an authentication scheme other than Basic. */
public class UnsupportedAuthenticationException extends HttpException {
    public UnsupportedAuthenticationException(String scheme) {
        super("Unsupported authentication scheme: " + scheme);
    }
}
