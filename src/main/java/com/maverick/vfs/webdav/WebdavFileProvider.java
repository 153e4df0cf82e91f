/*
 * Creates WebDAV file systems for Commons VFS, giving each one its own HTTP client for the root
 * name's host and port, and telling the client whether the scheme is webdavs. Cookie support on
 * the client is taken from the file system options. The client's authentication prompt is tied to
 * the new file system, so credential requests are answered through that file system's configured
 * UserAuthenticator. The same capability list is reported by the provider and added by each file
 * system.
 */
package com.maverick.vfs.webdav;

import com.maverick.http.AuthenticationPrompt;
import com.maverick.http.HttpAuthenticator;
import com.maverick.http.HttpClient;
import com.maverick.http.PasswordCredentials;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.vfs2.Capability;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.UserAuthenticationData;
import org.apache.commons.vfs2.UserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.AbstractOriginatingFileProvider;
import org.apache.commons.vfs2.provider.GenericFileName;

public class WebdavFileProvider extends AbstractOriginatingFileProvider {
    /**
     * Shared with WebdavFileSystem.addCapabilities; the unmodifiable wrapper keeps callers of
     * getCapabilities from changing it.
     */
    protected final static Collection<Capability> capabilities = Collections.unmodifiableCollection(Arrays
            .asList(Capability.CREATE, Capability.DELETE, Capability.RENAME,
                    Capability.GET_TYPE, Capability.LIST_CHILDREN,
                    Capability.READ_CONTENT, Capability.URI,
                    Capability.WRITE_CONTENT, Capability.GET_LAST_MODIFIED));
    
    public WebdavFileProvider() {
        setFileNameParser(WebdavFileNameParser.getInstance());
    }

    @Override
    protected FileSystem doCreateFileSystem(FileName name,
            FileSystemOptions fileSystemOptions) throws FileSystemException {
        // The cast relies on the URL-style parser producing GenericFileName values, which carry
        // the host and port.
        GenericFileName rootName = (GenericFileName) name;

        final HttpClient client = new HttpClient(rootName.getHostName(),
                rootName.getPort(), name.getScheme().equals("webdavs"));
        client.setIncludeCookies(WebdavFileSystemConfigBuilder.getInstance().isCookieSupport(fileSystemOptions));
        WebdavFileSystem fileSystem = new WebdavFileSystem(rootName, client,
                fileSystemOptions);
        // The prompt is attached after the file system is built because it reads that file
        // system's options.
        client.setAuthenticationPrompt(new Authenticator(fileSystem));
        return fileSystem;
    }
    
    public void init() throws FileSystemException {        
    }

    @Override
    public FileSystemConfigBuilder getConfigBuilder() {
        return WebdavFileSystemConfigBuilder.getInstance();
    }

    @Override
    public Collection<Capability> getCapabilities() {
        return capabilities;
    }
    
    /**
     * Connects the HTTP client's credential prompt to VFS user authentication for one file system.
     */
    class Authenticator implements AuthenticationPrompt {
        private FileSystem fileSystem;

        public Authenticator(WebdavFileSystem fileSystem) {
            this.fileSystem = fileSystem;
        }

        /**
         * Asks the configured UserAuthenticator for user name and password. Returning false when
         * none is configured or it gives no data tells the client no credentials are available.
         */
        public boolean promptForCredentials(boolean proxy, HttpAuthenticator authenticator) {
            UserAuthenticator ua = DefaultFileSystemConfigBuilder
            .getInstance().getUserAuthenticator(fileSystem.getFileSystemOptions());
            final UserAuthenticationData data = ua == null ? null : ua
            .requestAuthentication(new UserAuthenticationData.Type[] {
                    UserAuthenticationData.USERNAME,
                    UserAuthenticationData.PASSWORD });
            if (null == data) {
                return false;
            } else {
                // The user name and password char arrays become strings for the client's
                // credentials; the proxy flag is not checked, so proxy and server prompts get the
                // same answer.
                authenticator.setCredentials(new PasswordCredentials(new String(data.getData(UserAuthenticationData.USERNAME)), new String(data.getData(UserAuthenticationData.PASSWORD))));
                return true;
            }        
        }
        
    }
}
