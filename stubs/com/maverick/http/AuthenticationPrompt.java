/* Stand-in for the maker's HTTP/WebDAV client, which is not to be had: only what the provider calls. */
package com.maverick.http;

public interface AuthenticationPrompt {
    /** Sets the credentials on the authenticator and returns true, or returns false when there are none. */
    boolean promptForCredentials(boolean proxy, HttpAuthenticator authenticator);
}
