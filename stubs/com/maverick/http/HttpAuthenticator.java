/* Stand-in for the maker's HTTP/WebDAV client, which is not to be had: only what the provider calls. */
package com.maverick.http;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Takes the credentials of a Basic challenge and turns them into an Authorization header. */
public class HttpAuthenticator {
    private PasswordCredentials credentials;

    public void setCredentials(PasswordCredentials credentials) {
        this.credentials = credentials;
    }

    String getAuthorization() {
        String pair = credentials.getUsername() + ":" + credentials.getPassword();
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }
}
