/*
 * Stores WebDAV settings in FileSystemOptions under string keys through one shared builder
 * instance: custom headers, compression, cookie support and the maximum connection pool size.
 * Unset cookie support reads as false and an unset pool size as Integer.MAX_VALUE, while the other
 * getters return whatever was stored.
 */
package com.maverick.vfs.webdav;

import org.apache.commons.vfs2.FileSystemConfigBuilder;
import org.apache.commons.vfs2.FileSystemOptions;

public class WebdavFileSystemConfigBuilder extends FileSystemConfigBuilder {
    private static final WebdavFileSystemConfigBuilder builder = new WebdavFileSystemConfigBuilder();

    public static WebdavFileSystemConfigBuilder getInstance() {
        return builder;
    }

    private WebdavFileSystemConfigBuilder() {
        super();
    }

    public CustomHTTPHeader[] getCustomHeaders(final FileSystemOptions opts) {
        return getParam(opts, "customHeaders");
    }

    public void setCustomHeaders(final FileSystemOptions opts,
            CustomHTTPHeader[] headers) {
        setParam(opts, "customHeaders", headers);
    }

    public void setCompression(final FileSystemOptions opts,
            String compression) {
        setParam(opts, "compression", compression);
    }

    public String getCompression(final FileSystemOptions opts) {
        return getParam(opts, "compression");
    }


    public void setCookieSupport(FileSystemOptions opts, boolean cookies) {
        setParam(opts, "cookieSupport", cookies);        
    }

    public boolean isCookieSupport(FileSystemOptions opts) {
        // Anything other than a stored Boolean TRUE, including no value at all, counts as false.
        return Boolean.TRUE.equals(getParam(opts, "cookieSupport"));
    }
    
    /**
     * Ties these parameters to WebdavFileSystem within the shared options object.
     */
    protected Class getConfigClass() {
        return WebdavFileSystem.class;
    }

    public int getMaxPoolSize(final FileSystemOptions ops) {
        Integer intval = getParam(ops, "maxPoolSize");
        return intval == null ? Integer.MAX_VALUE : intval.intValue();
    }

    public void setMaxPoolSize(final FileSystemOptions ops, final int maxPoolSize) {
        // The int is boxed to an Integer, which is the type getMaxPoolSize reads back.
        setParam(ops, "maxPoolSize", maxPoolSize);
    }
}
