/*
 * Parses WebDAV URIs as URL-style names with port 80 as the default, sharing one static instance
 * that the provider installs.
 */
package com.maverick.vfs.webdav;

import org.apache.commons.vfs2.provider.FileNameParser;
import org.apache.commons.vfs2.provider.URLFileNameParser;

public class WebdavFileNameParser extends URLFileNameParser {
    private final static WebdavFileNameParser instance = new WebdavFileNameParser();

    public WebdavFileNameParser() {
        super(80);
    }

    public static FileNameParser getInstance() {
        return instance;
    }
    
}
