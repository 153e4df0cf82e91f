/*
 * Runs an embedded Tomcat whose root context serves a folder through WebdavServlet, mapped to
 * every path, with directory listings on and the given read-only flag. Port 0 picks a free port,
 * and start() returns the port actually bound. stop() stops Tomcat and destroys it. main starts a
 * writable server by hand.
 */
package com.maverick.vfs.webdav;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.Wrapper;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;

/**
 * Tomcat's WebdavServlet serving a folder. Started by hand with the arguments FOLDER PORT.
 */
public class WebdavServer {
    final Tomcat tomcat = new Tomcat();
    final Context context;

    WebdavServer(File folder, int port, boolean readonly) throws Exception {
        // Tomcat's work files go to their own temporary directory, away from the served folder.
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(port);
        // Creates the default connector now, so callers can configure it, for example for TLS,
        // before start().
        tomcat.getConnector();
        context = tomcat.addContext("", folder.getAbsolutePath());
        Wrapper servlet = Tomcat.addServlet(context, "webdav", new WebdavServlet());
        servlet.addInitParameter("readonly", String.valueOf(readonly));
        servlet.addInitParameter("listings", "true");
        // Loaded at start: Tomcat calls its periodic event before the first request too.
        servlet.setLoadOnStartup(1);
        context.addServletMappingDecoded("/*", "webdav");
    }

    int start() throws LifecycleException {
        tomcat.start();
        // Returns the bound port, which differs from the one given when that was 0.
        return tomcat.getConnector().getLocalPort();
    }

    void stop() throws LifecycleException {
        tomcat.stop();
        tomcat.destroy();
    }

    public static void main(String[] args) throws Exception {
        int port = new WebdavServer(new File(args[0]), Integer.parseInt(args[1]), false).start();
        System.out.println("Serving " + args[0] + " over WebDAV at webdav://localhost:" + port + "/");
    }
}
