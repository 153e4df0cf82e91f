/*
 * Owns the single HTTP client shared by all WebDAV file objects of one file system, sizing its
 * connection pool from the options when built and closing it when VFS closes the communication
 * link. File objects are created per name and all reach the server through getClient.
 */
package com.maverick.vfs.webdav;

import com.maverick.http.HttpClient;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileSystem;
import org.apache.commons.vfs2.provider.GenericFileName;

public class WebdavFileSystem extends AbstractFileSystem {
    final static Log log = LogFactory.getLog (WebdavFileSystem.class);

    private HttpClient httpClient;

    protected WebdavFileSystem(final GenericFileName rootName,
            HttpClient httpClient, FileSystemOptions fileSystemOptions) {
        // No parent layer is passed, since this file system is not layered on another file.
        super(rootName, null, fileSystemOptions);

        this.httpClient = httpClient;
        httpClient.getConnectionManager().setMaxPoolSize(WebdavFileSystemConfigBuilder
                .getInstance().getMaxPoolSize(fileSystemOptions));
    }

    @Override
    protected void doCloseCommunicationLink() {
        // Nulling the client after closing makes a second close a no-op; failures are only logged
        // at debug level.
        try {
            if (httpClient != null) {
                httpClient.close();
                httpClient = null;
            }
        } catch (Exception ex) {
            log.debug("Failed to close connection.", ex);
        }
    }

    protected HttpClient getClient() {
        return httpClient;
    }

    @Override
    protected FileObject createFile(final AbstractFileName name) throws FileSystemException {
        return new WebdavFileObject(name, this);
    }

    @Override
    public double getLastModTimeAccuracy() {
        // Modification times are treated as accurate to one millisecond.
        return 1.0;
    }

    @Override
    protected void addCapabilities(Collection<Capability> caps) {
        caps.addAll(WebdavFileProvider.capabilities);
    }
}
