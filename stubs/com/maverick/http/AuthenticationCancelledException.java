/* Stand-in for the maker's HTTP/WebDAV client, which is not to be had: only what the provider calls. */
package com.maverick.http;

/** The AuthenticationPrompt gave no credentials. */
public class AuthenticationCancelledException extends HttpException {
    public AuthenticationCancelledException() {
        super("Authentication cancelled");
    }
}
