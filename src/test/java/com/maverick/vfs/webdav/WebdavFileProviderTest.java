package com.maverick.vfs.webdav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import com.maverick.http.AuthenticationCancelledException;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.connector.Connector;
import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.UserAuthenticator;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.coyote.AbstractProtocol;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the provider through a StandardFileSystemManager, which loads it from META-INF/vfs-providers.xml,
 * against Tomcat's WebdavServlet serving a temporary folder.
 */
public class WebdavFileProviderTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so changes made by one test
     * never reach another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Holds every server a test starts, so tearDown can stop them all.
     */
    private final List<WebdavServer> servers = new ArrayList<>();
    private StandardFileSystemManager manager;
    private File folder;
    private WebdavServer server;
    /**
     * Base URL that resolve() prepends to a path; whichever code starts the newest server sets it.
     */
    private String root;

    @Before
    public void setUp() throws Exception {
        // The files are written before the server starts; the server reads the folder live, so
        // tests may add files later too.
        folder = temp.newFolder("dav");
        write("a.txt", "hello");
        write("sub/b.txt", "b");
        new File(folder, "sub/deeper").mkdir();
        server = server(false);
        // Port 0 lets the connector pick a free port, and start() returns the port it actually
        // bound.
        root = "webdav://localhost:" + server.start() + "/";
        manager = new StandardFileSystemManager();
        manager.init();
    }

    @After
    public void tearDown() throws Exception {
        // The manager is closed while the servers still run; the servers are stopped afterwards.
        manager.close();
        for (WebdavServer each : servers) {
            each.stop();
        }
    }

    /**
     * The readonly flag ends up as the WebdavServlet's "readonly" init parameter; every server
     * shares the same folder.
     */
    private WebdavServer server(boolean readonly) throws Exception {
        WebdavServer created = new WebdavServer(folder, 0, readonly);
        servers.add(created);
        return created;
    }

    private void write(String path, String text) throws IOException {
        File file = new File(folder, path);
        // Creates missing parents for nested paths such as sub/b.txt.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(folder, path).toPath()), StandardCharsets.UTF_8);
    }

    private FileObject resolve(String path) throws FileSystemException {
        return manager.resolveFile(root + path);
    }

    private static void writeContent(FileObject file, String text) throws IOException {
        try (OutputStream out = file.getContent().getOutputStream()) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void loadsForBothSchemes() throws Exception {
        // The webdavs scheme is registered as well, not only webdav.
        assertTrue(manager.getProviderCapabilities("webdavs").contains(Capability.LIST_CHILDREN));
        assertTrue(resolve("").getFileSystem() instanceof WebdavFileSystem);
    }

    @Test
    public void looksUpTypeSizeDatesAndHidden() throws Exception {
        // Created after the server started; it is still found because the server reads the folder
        // on each request.
        write(".hidden", "");
        FileObject file = resolve("a.txt");
        assertEquals(FileType.FILE, file.getType());
        // 5 is the length of "hello".
        assertEquals(5, file.getContent().getSize());
        // Compared in whole seconds, because HTTP dates carry no milliseconds.
        assertEquals(new File(folder, "a.txt").lastModified() / 1000, file.getContent().getLastModifiedTime() / 1000);
        assertTrue(file.getContent().getAttribute("creationTime") instanceof Date);
        assertFalse(file.isHidden());
        assertTrue(resolve(".hidden").isHidden());
        assertEquals(FileType.FOLDER, resolve("sub").getType());
        // A path under a missing folder resolves to IMAGINARY instead of throwing.
        assertEquals(FileType.IMAGINARY, resolve("missing/none.txt").getType());
        // This filter never calls the chain, so the servlet never runs: every request gets a 207
        // multistatus whose only entry reports 404, and the provider must read that as a missing
        // file.
        startFiltered((request, response, chain) -> {
            ((HttpServletResponse) response).setStatus(207);
            response.getWriter().write("<multistatus xmlns=\"DAV:\"><response><href>/gone.txt</href>"
                    + "<status>HTTP/1.1 404 Not Found</status></response></multistatus>");
        });
        assertEquals(FileType.IMAGINARY, resolve("gone.txt").getType());
    }

    @Test
    public void followsMovedPermanently() throws Exception {
        startFiltered((request, response, chain) -> {
            // Only /old/ is redirected; every other request goes on to the servlet, including the
            // one for /sub/ after the redirect.
            if (((HttpServletRequest) request).getRequestURI().equals("/old/")) {
                ((HttpServletResponse) response).setStatus(301);
                ((HttpServletResponse) response).setHeader("Location", "/sub/");
            } else {
                chain.doFilter(request, response);
            }
        });
        FileObject old = resolve("old/");
        assertEquals(FileType.FOLDER, old.getType());
        // 2 are the children of sub: b.txt and deeper.
        assertEquals(2, old.getChildren().length);
    }

    @Test
    public void listsChildrenWithFoldersAsFolders() throws Exception {
        FileObject[] children = resolve("sub").getChildren();
        // FileObjects sort by name, so b.txt comes before deeper.
        Arrays.sort(children);
        assertEquals(2, children.length);
        assertEquals("b.txt", children[0].getName().getBaseName());
        assertEquals(FileType.FILE, children[0].getType());
        assertEquals("deeper", children[1].getName().getBaseName());
        assertEquals(FileType.FOLDER, children[1].getType());
    }

    @Test
    public void readsContent() throws Exception {
        assertEquals("b", resolve("sub/b.txt").getContent().getString(StandardCharsets.UTF_8));
    }

    @Test
    public void writesContentAndRefusesAppend() throws Exception {
        // The folder "new" does not exist yet; reading the file back from disk shows that the
        // write created it.
        FileObject file = resolve("new/c.txt");
        writeContent(file, "written");
        assertEquals("written", read("new/c.txt"));
        // 7 is the length of "written".
        assertEquals(7, file.getContent().getSize());
        // Appending and setting the modified time must both fail with a FileSystemException.
        assertThrows(FileSystemException.class, () -> file.getContent().getOutputStream(true));
        assertThrows(FileSystemException.class, () -> file.getContent().setLastModifiedTime(0));
    }

    @Test
    public void createsFolderWithParents() throws Exception {
        // Neither x nor x/y exists beforehand; both must be created.
        resolve("x/y").createFolder();
        assertTrue(new File(folder, "x/y").isDirectory());
    }

    @Test
    public void deletesFileAndFolderWithContent() throws Exception {
        assertTrue(resolve("a.txt").delete());
        // 3 counts sub/b.txt, sub/deeper and sub itself; a.txt is already gone, so the folder ends
        // up empty.
        assertEquals(3, resolve("sub").deleteAll());
        assertArrayEquals(new String[0], folder.list());
    }

    @Test
    public void renames() throws Exception {
        resolve("a.txt").moveTo(resolve("sub/renamed.txt"));
        assertFalse(new File(folder, "a.txt").exists());
        assertEquals("hello", read("sub/renamed.txt"));
    }

    @Test
    public void closingTheFileSystemClosesItsConnections() throws Exception {
        // The cast to AbstractProtocol gives access to Tomcat's count of open connections.
        AbstractProtocol<?> protocol = (AbstractProtocol<?>) server.tomcat.getConnector().getProtocolHandler();
        // Tomcat counts the connection that its acceptor waits for too.
        long before = protocol.getConnectionCount();
        FileObject file = resolve("a.txt");
        assertTrue(file.exists());
        // The lookup leaves exactly one more connection open after it finishes.
        assertEquals(before + 1, protocol.getConnectionCount());
        manager.closeFileSystem(file.getFileSystem());
        // The server notices the closed socket only after a while, so this polls up to 100 times
        // 50 ms, about five seconds.
        for (int i = 0; i < 100 && protocol.getConnectionCount() > before; i++) {
            Thread.sleep(50);
        }
        assertEquals(before, protocol.getConnectionCount());
    }

    @Test
    public void encodesPathsAndTrailsWithSlash() throws Exception {
        // Spaces become %20; the double slash is kept as it is.
        assertEquals("/my%20dir//a%20b", WebdavFileObject.encodePath("/my dir//a b", "UTF-8"));
        // '#', '[', ']' and '%' are escaped, and ü becomes its two UTF-8 bytes.
        assertEquals("/x%23y%5B%C3%BC%5D%25", WebdavFileObject.encodePath("/x#y[\u00fc]%", "UTF-8"));
        // A slash is added only when the path does not already end with one.
        assertEquals("a/", WebdavFileObject.trailWithSlash("a"));
        assertEquals("a/", WebdavFileObject.trailWithSlash("a/"));
    }

    @Test
    public void writesListsAndReadsNamesThatNeedEncoding() throws Exception {
        // Contains a space, '#', brackets, a non-ASCII letter and '%', each of which must be
        // encoded in the request path.
        String name = "x#y [\u00fc] 100%.txt";
        // VFS keeps '%' escaped in the names it resolves.
        writeContent(resolve("sub").resolveFile(name.replace("%", "%25")), "odd");
        // On disk the file carries the decoded name.
        assertEquals("odd", read("sub/" + name));
        FileObject[] children = resolve("sub").getChildren();
        Arrays.sort(children);
        // Sorted by name, b.txt and deeper come first, so the new file is at index 2.
        assertEquals("/sub/" + name, children[2].getName().getPathDecoded());
        assertEquals("odd", children[2].getContent().getString(StandardCharsets.UTF_8));
    }

    @Test
    public void readonlyServerRefusesChanges() throws Exception {
        // A second, read-only server over the same folder; root now points at it.
        root = "webdav://localhost:" + server(true).start() + "/";
        // Tomcat answers 403 to MKCOL and MOVE, 405 to DELETE and PUT.
        assertRefused(403, () -> resolve("x").createFolder());
        assertRefused(405, () -> resolve("a.txt").delete());
        assertRefused(403, () -> resolve("a.txt").moveTo(resolve("b.txt")));
        assertRefused(405, () -> writeContent(resolve("a.txt"), "changed"));
        // Every refused change must leave the folder as it was.
        String[] names = folder.list();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"a.txt", "sub"}, names);
        assertEquals("hello", read("a.txt"));
    }

    private static void assertRefused(int status, ThrowingRunnable change) {
        String message = rootCause(change).getMessage();
        // Matches messages like "Failed to <action> /<path>. Server returned status code of 405";
        // \S+ requires a non-empty path.
        assertTrue(message, message.matches("Failed to .* /\\S+\\. Server returned status code of " + status));
    }

    private static Throwable rootCause(ThrowingRunnable call) {
        // assertThrows returns the thrown exception; the loop walks down to its innermost cause.
        Throwable e = assertThrows(IOException.class, call);
        while (e.getCause() != null) {
            e = e.getCause();
        }
        return e;
    }

    /**
     * Builds options whose only setting is the given authenticator.
     */
    private static FileSystemOptions logIn(UserAuthenticator authenticator) {
        FileSystemOptions opts = new FileSystemOptions();
        DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(opts, authenticator);
        return opts;
    }

    @Test
    public void logsInWithTheUserAuthenticator() throws Exception {
        // This server requires Basic login with the role dav for every path before a request
        // reaches the servlet.
        WebdavServer secured = server(false);
        secured.tomcat.addUser("user", "secret");
        secured.tomcat.addRole("user", "dav");
        SecurityCollection everything = new SecurityCollection();
        everything.addPattern("/*");
        SecurityConstraint constraint = new SecurityConstraint();
        constraint.addAuthRole("dav");
        constraint.addCollection(everything);
        secured.context.addConstraint(constraint);
        secured.context.getPipeline().addValve(new BasicAuthenticator());
        root = "webdav://localhost:" + secured.start() + "/";

        // The domain is null; only the user name and password are used.
        FileSystemOptions opts = logIn(new StaticUserAuthenticator(null, "user", "secret"));
        assertEquals("hello", manager.resolveFile(root + "a.txt", opts).getContent().getString("UTF-8"));
        writeContent(manager.resolveFile(root + "new.txt", opts), "put");
        assertEquals("put", read("new.txt"));
        FileSystemOptions wrong = logIn(new StaticUserAuthenticator(null, "user", "wrong"));
        // With the wrong password, the retried request gets a second 401, which surfaces as this
        // message.
        assertEquals("Unexpected response code 401",
                rootCause(() -> manager.resolveFile(root + "a.txt", wrong).exists()).getMessage());
        // An authenticator that returns no credentials must end in
        // AuthenticationCancelledException.
        FileSystemOptions none = logIn(types -> null);
        assertTrue(rootCause(() -> manager.resolveFile(root + "a.txt", none).exists())
                instanceof AuthenticationCancelledException);
        // With no authenticator in the options at all, the result is the same cancellation.
        assertTrue(rootCause(() -> manager.resolveFile(root + "a.txt").exists())
                instanceof AuthenticationCancelledException);
    }

    @Test
    public void sendsCustomHeadersAndCookiesOnlyWhenAsked() throws Exception {
        // Starts a recording server and points root at it.
        List<String> seen = record();
        WebdavFileSystemConfigBuilder builder = WebdavFileSystemConfigBuilder.getInstance();
        CustomHTTPHeader[] headers = {new CustomHTTPHeader("X-Custom", "on")};
        FileSystemOptions plain = new FileSystemOptions();
        builder.setCustomHeaders(plain, headers);
        // Only the stored value is checked here: it is read back unchanged.
        builder.setCompression(plain, "gzip");
        assertEquals("gzip", builder.getCompression(plain));
        writeContent(manager.resolveFile(root + "a.txt", plain), "changed");
        FileSystemOptions cookies = new FileSystemOptions();
        builder.setCustomHeaders(cookies, headers);
        builder.setCookieSupport(cookies, true);
        // Cookie support is on only here; the expected list shows the first request without a
        // cookie and the next two sending back session=1.
        writeContent(manager.resolveFile(root + "a.txt", cookies), "changed");
        // PROPFIND, PROPFIND of the parent and PUT, first without the custom options, then with
        assertEquals(Arrays.asList("on null", "on null", "on null", "on null", "on session=1", "on session=1"),
                seen.stream().map(request -> request.replaceAll(" \\d+$", "")).collect(Collectors.toList()));
    }

    @Test
    public void opensNoMoreConnectionsThanTheMaxPoolSize() throws Exception {
        List<String> seen = record();
        FileSystemOptions opts = new FileSystemOptions();
        // A pool of one means every request must reuse the same connection.
        WebdavFileSystemConfigBuilder.getInstance().setMaxPoolSize(opts, 1);
        // Resolved once: resolving it again in a thread would refresh it under another's read.
        FileObject file = manager.resolveFile(root + "a.txt", opts);
        List<Callable<String>> reads = new ArrayList<>();
        // Eight reads over four threads, so they compete for the single connection.
        for (int i = 0; i < 8; i++) {
            reads.add(() -> file.getContent().getString("UTF-8"));
        }
        ExecutorService threads = Executors.newFixedThreadPool(4);
        for (Future<String> read : threads.invokeAll(reads)) {
            assertEquals("hello", read.get());
        }
        threads.shutdown();
        // Removing everything up to the last space leaves the client port; one distinct port means
        // a single connection served all requests.
        assertEquals(1, seen.stream().map(request -> request.replaceAll(".* ", "")).distinct().count());
    }

    @Test
    public void writesAndReadsOverTls() throws Exception {
        // Kept under target so the key pair is made once and reused by later runs.
        File keystore = new File("target/webdav-test.p12");
        if (!keystore.exists()) {
            // Uses keytool from the running JDK. The SAN entry lets the name localhost pass
            // hostname checks. Exit code 0 means the keystore was written.
            assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "webdav", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                    "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit")
                    .inheritIO().start().waitFor());
            // The same file is the client's trust store: its certificate is added as trusted too.
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                store.load(in, "changeit".toCharArray());
            }
            // Stores the server's own certificate as a trusted entry, so the same store also works
            // for the client.
            store.setCertificateEntry("trusted", store.getCertificate("webdav"));
            try (OutputStream out = new FileOutputStream(keystore)) {
                store.store(out, "changeit".toCharArray());
            }
        }
        // The client's TLS sockets come from the JVM default factory, and these properties name
        // its trust store.
        System.setProperty("javax.net.ssl.trustStore", keystore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        WebdavServer secure = server(false);
        Connector connector = secure.tomcat.getConnector();
        // The connector must be switched to TLS before start(), since that is when it binds.
        connector.setSecure(true);
        connector.setScheme("https");
        connector.setProperty("SSLEnabled", "true");
        SSLHostConfig tls = new SSLHostConfig();
        SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(tls, SSLHostConfigCertificate.Type.RSA);
        certificate.setCertificateKeystoreFile(keystore.getAbsolutePath());
        certificate.setCertificateKeystorePassword("changeit");
        tls.addCertificate(certificate);
        connector.addSslHostConfig(tls);
        root = "webdavs://localhost:" + secure.start() + "/";

        writeContent(resolve("sub/tls.txt"), "over tls");
        assertEquals("over tls", read("sub/tls.txt"));
        assertEquals("over tls", resolve("sub/tls.txt").getContent().getString(StandardCharsets.UTF_8));
        // 3 counts b.txt, deeper and the new tls.txt.
        assertEquals(3, resolve("sub").getChildren().length);
    }

    /**
     * Starts a server that records the X-Custom and Cookie headers and the client's port of each
     * request, and sets a cookie.
     */
    private List<String> record() throws Exception {
        // Synchronized because the filter runs on server threads while the test thread reads the
        // list.
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        startFiltered((request, response, chain) -> {
            HttpServletRequest http = (HttpServletRequest) request;
            // Records "X-Custom Cookie port"; a missing header shows as null.
            seen.add(http.getHeader("X-Custom") + " " + http.getHeader("Cookie") + " " + http.getRemotePort());
            ((HttpServletResponse) response).addHeader("Set-Cookie", "session=1; Path=/");
            // After recording, the request goes on to the WebdavServlet as usual.
            chain.doFilter(request, response);
        });
        return seen;
    }

    private void startFiltered(Filter filter) throws Exception {
        // Each call starts a new server with the filter mapped to every path and points root at
        // it.
        WebdavServer filtered = server(false);
        FilterDef def = new FilterDef();
        def.setFilterName("filter");
        def.setFilter(filter);
        filtered.context.addFilterDef(def);
        FilterMap map = new FilterMap();
        map.setFilterName("filter");
        map.addURLPattern("/*");
        filtered.context.addFilterMap(map);
        root = "webdav://localhost:" + filtered.start() + "/";
    }
}
