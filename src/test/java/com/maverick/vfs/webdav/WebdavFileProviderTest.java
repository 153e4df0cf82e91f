package com.maverick.vfs.webdav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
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
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final List<WebdavServer> servers = new ArrayList<>();
    private StandardFileSystemManager manager;
    private File folder;
    private WebdavServer server;
    private String root;

    @Before
    public void setUp() throws Exception {
        folder = temp.newFolder("dav");
        write("a.txt", "hello");
        write("sub/b.txt", "b");
        new File(folder, "sub/deeper").mkdir();
        server = server(false);
        root = "webdav://localhost:" + server.start() + "/";
        manager = new StandardFileSystemManager();
        manager.init();
    }

    @After
    public void tearDown() throws Exception {
        manager.close();
        for (WebdavServer each : servers) {
            each.stop();
        }
    }

    private WebdavServer server(boolean readonly) throws Exception {
        WebdavServer created = new WebdavServer(folder, 0, readonly);
        servers.add(created);
        return created;
    }

    private void write(String path, String text) throws IOException {
        File file = new File(folder, path);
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
        assertTrue(manager.getProviderCapabilities("webdavs").contains(Capability.LIST_CHILDREN));
        assertTrue(resolve("").getFileSystem() instanceof WebdavFileSystem);
    }

    @Test
    public void looksUpTypeSizeDatesAndHidden() throws Exception {
        write(".hidden", "");
        FileObject file = resolve("a.txt");
        assertEquals(FileType.FILE, file.getType());
        assertEquals(5, file.getContent().getSize());
        assertEquals(new File(folder, "a.txt").lastModified() / 1000, file.getContent().getLastModifiedTime() / 1000);
        assertTrue(file.getContent().getAttribute("creationTime") instanceof Date);
        assertFalse(file.isHidden());
        assertTrue(resolve(".hidden").isHidden());
        assertEquals(FileType.FOLDER, resolve("sub").getType());
        assertEquals(FileType.IMAGINARY, resolve("missing/none.txt").getType());
    }

    @Test
    public void listsChildrenWithFoldersAsFolders() throws Exception {
        FileObject[] children = resolve("sub").getChildren();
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
        FileObject file = resolve("new/c.txt");
        writeContent(file, "written");
        assertEquals("written", read("new/c.txt"));
        assertEquals(7, file.getContent().getSize());
        assertThrows(FileSystemException.class, () -> file.getContent().getOutputStream(true));
        assertThrows(FileSystemException.class, () -> file.getContent().setLastModifiedTime(0));
    }

    @Test
    public void createsFolderWithParents() throws Exception {
        resolve("x/y").createFolder();
        assertTrue(new File(folder, "x/y").isDirectory());
    }

    @Test
    public void deletesFileAndFolderWithContent() throws Exception {
        assertTrue(resolve("a.txt").delete());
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
        AbstractProtocol<?> protocol = (AbstractProtocol<?>) server.tomcat.getConnector().getProtocolHandler();
        // Tomcat counts the connection that its acceptor waits for too.
        long before = protocol.getConnectionCount();
        FileObject file = resolve("a.txt");
        assertTrue(file.exists());
        assertEquals(before + 1, protocol.getConnectionCount());
        manager.closeFileSystem(file.getFileSystem());
        for (int i = 0; i < 100 && protocol.getConnectionCount() > before; i++) {
            Thread.sleep(50);
        }
        assertEquals(before, protocol.getConnectionCount());
    }

    @Test
    public void encodesPathsAndTrailsWithSlash() throws Exception {
        assertEquals("/my%20dir//a%20b", WebdavFileObject.encodePath("/my dir//a b", "UTF-8"));
        assertEquals("a/", WebdavFileObject.trailWithSlash("a"));
        assertEquals("a/", WebdavFileObject.trailWithSlash("a/"));
    }

    @Test
    public void readonlyServerRefusesChanges() throws Exception {
        root = "webdav://localhost:" + server(true).start() + "/";
        // Tomcat answers 403 to MKCOL and MOVE, 405 to DELETE and PUT.
        assertRefused(403, () -> resolve("x").createFolder());
        assertRefused(405, () -> resolve("a.txt").delete());
        assertRefused(403, () -> resolve("a.txt").moveTo(resolve("b.txt")));
        assertRefused(405, () -> writeContent(resolve("a.txt"), "changed"));
        String[] names = folder.list();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"a.txt", "sub"}, names);
        assertEquals("hello", read("a.txt"));
    }

    private static void assertRefused(int status, ThrowingRunnable change) {
        Throwable e = assertThrows(IOException.class, change);
        while (e.getCause() != null) {
            e = e.getCause();
        }
        assertTrue(e.getMessage(), e.getMessage().matches("Failed to .* /\\S+\\. Server returned status code of " + status));
    }
}
