/* Stand-in for the maker's HTTP/WebDAV client, which is not to be had: only what the provider calls. */
package com.maverick.http;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends requests to one server over pooled connections. Once a Basic challenge has been answered,
 * the Authorization header goes with every later request.
 */
public class HttpClient {
    private final String host;
    private final int port;
    private final HttpConnectionManager connectionManager;
    private final Map<String, String> cookies = new ConcurrentHashMap<>();
    private boolean includeCookies;
    private AuthenticationPrompt prompt;
    private String authorization;

    public HttpClient(String host, int port, boolean secure) {
        this.host = host;
        this.port = port;
        connectionManager = new HttpConnectionManager(host, port, secure);
    }

    public HttpConnectionManager getConnectionManager() {
        return connectionManager;
    }

    /** Whether the cookies the server sets are sent back. */
    public void setIncludeCookies(boolean includeCookies) {
        this.includeCookies = includeCookies;
    }

    public void setAuthenticationPrompt(AuthenticationPrompt prompt) {
        this.prompt = prompt;
    }

    /**
     * Sends the method and reads its response, answering a 401 once with the prompt's
     * credentials, then hands the connection back to the pool.
     */
    public HttpResponse execute(HttpMethod method, HttpConnection con) throws IOException {
        try {
            HttpResponse response = send(method, con);
            if (response.getStatus() == 401 && prompt != null) {
                String challenge = String.valueOf(response.getHeaderField("WWW-Authenticate"));
                if (!challenge.regionMatches(true, 0, "Basic", 0, 5)) {
                    throw new UnsupportedAuthenticationException(challenge);
                }
                HttpAuthenticator authenticator = new HttpAuthenticator();
                if (!prompt.promptForCredentials(false, authenticator)) {
                    throw new AuthenticationCancelledException();
                }
                authorization = authenticator.getAuthorization();
                response = send(method, con);
            }
            return response;
        } finally {
            connectionManager.releaseConnection(con);
        }
    }

    /**
     * Writes only the request line and headers: the caller writes the body, reads the response
     * and releases the connection.
     */
    public void executeAsync(HttpMethod method, HttpConnection con) throws IOException {
        send(method, con);
    }

    private HttpResponse send(HttpMethod method, HttpConnection con) throws IOException {
        con.open();
        HttpRequest request = new HttpRequest(method.getName(), method.getURI());
        request.setHeaderField("Host", host + ":" + port);
        if (authorization != null) {
            request.setHeaderField("Authorization", authorization);
        }
        if (includeCookies && !cookies.isEmpty()) {
            request.setHeaderField("Cookie", String.join("; ", cookies.values()));
        }
        HttpResponse response = method.execute(request, con);
        if (includeCookies && response != null) {
            for (String cookie : response.getHeaderFields("Set-Cookie")) {
                String pair = cookie.split(";", 2)[0].trim();
                cookies.put(pair.split("=", 2)[0], pair);
            }
        }
        return response;
    }

    /** Closes every connection of the pool. */
    public void close() throws IOException {
        connectionManager.close();
    }
}
