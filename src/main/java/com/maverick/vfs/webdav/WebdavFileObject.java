/*
 * Represents one remote resource as a Commons VFS file object, turning each VFS operation into a
 * WebDAV HTTP request sent through the owning file system's client. Attaching sends a depth-0
 * PROPFIND, caches the returned multistatus entry and decides from it whether the object is a
 * folder, a file or imaginary. Size, modification time and attributes are read from that cached
 * entry, so they depend on attach having found the resource. Every request path comes from
 * getFilePath, and every request carries the configured custom headers. Writes are held in memory
 * and sent as one PUT when the stream closes.
 */
package com.maverick.vfs.webdav;

import com.maverick.http.AuthenticationCancelledException;
import com.maverick.http.ContentSource;
import com.maverick.http.DeleteMethod;
import com.maverick.http.GetMethod;
import com.maverick.http.HttpConnection;
import com.maverick.http.HttpConnectionManager;
import com.maverick.http.HttpException;
import com.maverick.http.HttpMethod;
import com.maverick.http.HttpRequest;
import com.maverick.http.HttpResponse;
import com.maverick.http.MkcolMethod;
import com.maverick.http.MoveMethod;
import com.maverick.http.MultiStatusResponse;
import com.maverick.http.PropFindMethod;
import com.maverick.http.PutMethod;
import com.maverick.http.UnsupportedAuthenticationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.provider.AbstractFileName;
import org.apache.commons.vfs2.provider.AbstractFileObject;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.util.MonitorOutputStream;

public class WebdavFileObject extends AbstractFileObject {
    private final WebdavFileSystem fs;
    /**
     * Multistatus entry from the last attach; null before attach, after detach, or when the server
     * reports the resource as missing.
     */
    private MultiStatusResponse thisFile;
    /**
     * Set to IMAGINARY at the start of each attach and replaced with FOLDER or FILE only after a
     * successful PROPFIND; null after detach.
     */
    private FileType type;

    protected WebdavFileObject(final AbstractFileName name,
            final WebdavFileSystem fs) {
        super(name, fs);
        this.fs = fs;
    }

    @Override
    protected FileType doGetType() throws Exception {
        return type;
    }

    /**
     * Adds a slash only when it is absent, so "a" becomes "a/" while "a/" is returned unchanged.
     */
    public static String trailWithSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }
    
    /**
     * Encodes each segment between slashes on its own and copies the slashes through untouched, so
     * leading, trailing and repeated slashes survive. For example "/my docs/a+b" in UTF-8 becomes
     * "/my%20docs/a%2Bb".
     */
    public static String encodePath(String path, String charset)
            throws UnsupportedEncodingException {
        StringBuffer buf = new StringBuffer();
        StringBuffer pbuf = new StringBuffer();
        for (int idx = 0; idx < path.length(); idx++) {
            char ch = path.charAt(idx);
            
            if (ch == '/') {
                if (pbuf.length() > 0) {
                    buf.append(encodePathElement(pbuf.toString(), charset));
                    // Empty the segment buffer so the next segment starts fresh.
                    pbuf.setLength(0);
                }
                buf.append(ch);
            } else {
                pbuf.append(ch);
            }
        }
        // Encode the last segment, which has no slash after it to trigger the step above.
        if (pbuf.length() > 0) {
            buf.append(encodePathElement(pbuf.toString(), charset));
        }
        return buf.toString();
    }

    /**
     * Replacing plus signs after encoding only touches spaces, because URLEncoder has already
     * turned any literal plus into %2B.
     */
    private static String encodePathElement(String element, String charset)
            throws UnsupportedEncodingException {
        // Every character but letters, digits and ".-*_" is percent-encoded in the charset; a
        // space becomes %20.
        return URLEncoder.encode(element, charset).replace("+", "%20");
    }

    /**
     * Follows 301 redirects by reissuing the PROPFIND at the Location header until another status
     * comes back. A 207 fills the cache and type, a 404 leaves the object imaginary, and any other
     * status, or a 301 pointing at the path just requested, ends in an IOException.
     */
    @Override
    protected synchronized void doAttach() throws Exception {
        super.doAttach();

        // Reset first so a missing resource or a failed request never keeps state from an earlier
        // attach.
        type = FileType.IMAGINARY;
        thisFile = null;

        // Determine if the file exists
        String encodePath = getFilePath();
        HttpResponse response;
        do {
            // The request is subclassed inline so the custom headers are added just before it is
            // sent; the other request types here repeat this pattern.
            final PropFindMethod propFind = new PropFindMethod(encodePath, "0") {
                @Override
                public HttpResponse execute(HttpRequest request, HttpConnection con)
                        throws IOException {
                    addCustomHeaders(request);
                    return super.execute(request, con);
                }
            };

            response = doExecuteMethod(propFind);
            if (response.getStatus() == 207) {
                final MultiStatusResponse msr[] = MultiStatusResponse.createResponse(response);
                // Only the first entry is used, since a depth-0 PROPFIND describes the requested
                // resource itself.
                thisFile = msr[0];
                // A 404 inside the multistatus clears the cached entry and leaves the type
                // IMAGINARY.
                if (thisFile.getStatus() == 404) {
                    thisFile = null;
                    return;
                }
                type = msr[0].isCollection() ? FileType.FOLDER : FileType.FILE;
                return;
            }
            if (response.getStatus() == 404) {
                return;
            }
            // Stopping on a 301 whose Location equals the path just requested keeps a
            // self-redirect from looping forever.
            if (response.getStatus() != 301
                    || encodePath.equals(response.getHeaderField("Location")) ) {
                break;
            }
            System.out.println("Ask for redir to: " +response.getHeaderField("Location"));
            // The next request goes to the Location value as given, without encoding it again.
            encodePath = response.getHeaderField("Location");
        } while (true);
        throw new IOException("Unexpected response code " +response.getStatus());
    }

    private String getFilePath() throws UnsupportedEncodingException,
            FileSystemException {
        return getFilePath(this);
    }

    /**
     * Encodes the decoded path in UTF-8 and adds a slash for folders, so a folder /my docs is
     * requested as /my%20docs/ while a file keeps its encoded path with no slash.
     */
    private static String getFilePath(FileObject file)
            throws UnsupportedEncodingException, FileSystemException {
        String path = encodePath(file.getName().getPathDecoded(), "UTF-8");
        if (file.getName().getType().equals(FileType.FOLDER)) {
            if (!path.endsWith("/")) {
                path += '/';
            }
        }
        return path;
    }

    /**
     * Only 201 Created counts as success; any other status becomes an IOException carrying the
     * status and reason.
     */
    @Override
    protected void doCreateFolder() throws Exception {
        MkcolMethod mkcol = new MkcolMethod(getFilePath()) {
            @Override
            public HttpResponse execute(HttpRequest request, HttpConnection con)
                    throws IOException {
                addCustomHeaders(request);
                return super.execute(request, con);
            }
        };
        final HttpResponse response = doExecuteMethod(mkcol);

        if (response.getStatus() != 201) {
            final StringBuffer msg = createMessage("Failed to create folder ",
                    response);
            throw new IOException(msg.toString());
        }
    }

    /**
     * Each request except the PUT goes through here, running on a connection taken from the
     * client's connection manager for that call.
     */
    private HttpResponse doExecuteMethod(HttpMethod method)
            throws IOException, UnknownHostException, HttpException,
            UnsupportedAuthenticationException,
            AuthenticationCancelledException {

        HttpConnectionManager connectionManager = fs.getClient().getConnectionManager();
        HttpConnection conx = connectionManager.getConnection();

        return fs.getClient().execute(method, conx);
    }

    /**
     * Clearing the cache means the next attach must ask the server again.
     */
    @Override
    protected synchronized void doDetach() throws Exception {
        super.doDetach();
        thisFile = null;
        type = null;
    }

    /**
     * Returns the time from the cached PROPFIND entry rather than asking the server again.
     */
    @Override
    protected long doGetLastModifiedTime() throws Exception {
        return thisFile.getLastModified();
    }

    @Override
    protected boolean doSetLastModifiedTime(final long modtime)
            throws Exception {
        // Modification times can only be read, never set.
        throw new UnsupportedOperationException("Not implemented.");
    }

    @Override
    protected void doDelete() throws Exception {
        DeleteMethod delete = new DeleteMethod(getFilePath()) {
            @Override
            public HttpResponse execute(HttpRequest request, HttpConnection con)
                    throws IOException {
                addCustomHeaders(request);
                return super.execute(request, con);
            }
        };
        final HttpResponse response = doExecuteMethod(delete);

        // 200 OK or 204 No Content count as a successful delete.
        if (response.getStatus() != 204 && response.getStatus() != 200) {
            final StringBuffer msg = createMessage("Failed to delete ",
                    response);
            throw new IOException(msg.toString());
        }
    }

    /**
     * Builds text such as "Failed to delete /a.txt. Server returned status code of 403", adding
     * the reason sentence only when the reason is neither null nor empty.
     */
    private StringBuffer createMessage(String message, HttpResponse response)
            throws FileSystemException, UnsupportedEncodingException {
        String path = getFilePath();
        final StringBuffer msg = new StringBuffer();

        msg.append(message);
        msg.append(path);
        msg.append(". Server returned status code of ");
        msg.append(response.getStatus());
        if ((response.getReason() != null) && !response.getReason().equals("")) {
            msg.append(". Reason give was '");
            msg.append(response.getReason());
            msg.append("'.");
        }
        return msg;
    }

    /**
     * Sends MOVE from this path to the encoded path of the target and accepts only 201 Created or
     * 204 No Content.
     */
    @Override
    protected void doRename(final FileObject newfile) throws Exception {
        MoveMethod move = new MoveMethod(getFilePath(), getFilePath(newfile),
                false) {
            @Override
            public HttpResponse execute(HttpRequest request, HttpConnection con)
                    throws IOException {
                addCustomHeaders(request);
                return super.execute(request, con);
            }
        };
        final HttpResponse response = doExecuteMethod(move);

        if (response.getStatus() != 204 && response.getStatus() != 201) {
            final StringBuffer msg = createMessage("Failed to rename ",
                    response);
            throw new IOException(msg.toString());
        }
    }

    /**
     * Sends a depth-1 PROPFIND and follows 301 redirects the same way attach does; any status
     * other than 207 or a usable redirect raises an IOException.
     */
    @Override
    protected String[] doListChildren() throws Exception {
        // Find the children

        String encodePath = getFilePath();
        do {
            final PropFindMethod propFind = new PropFindMethod(encodePath, "1") {
                @Override
                public HttpResponse execute(HttpRequest request, HttpConnection con)
                        throws IOException {
                    addCustomHeaders(request);
                    return super.execute(request, con);
                }
            };
            final HttpResponse response = doExecuteMethod(propFind);
            if (response.getStatus() == 207) {
                final MultiStatusResponse msr[] = MultiStatusResponse.createResponse(response);
                // Entry 0 is taken to be the folder itself, so a response with n entries yields
                // n-1 children.
                final String[] children = new String[msr.length - 1];
                for (int i = 1; i < msr.length; i++) {
                    // A child shown as "reports" that is a collection becomes "reports/"; the
                    // whole array is then URI-encoded by UriParser.
                    children[i - 1] = msr[i].getDisplayName()
                            + (msr[i].isCollection() ? "/" : "");
                }
    
                return UriParser.encode(children);
            }
            else if (response.getStatus() == 301
                    && !(encodePath.equals(response.getHeaderField("Location")))) {
                System.out.println("Ask for redir to: " +response.getHeaderField("Location"));
                encodePath = response.getHeaderField("Location");
                continue;
                 
            } else {
                final StringBuffer msg = createMessage("Failed to list ",
                        response);
                throw new IOException(msg.toString());
            }
        } while (true);
    }

    /**
     * Only creationTime is exposed, read from the cached entry.
     */
    @Override
    protected Map doGetAttributes() throws Exception {
        final Map attributes = new HashMap();
        attributes.put("creationTime", thisFile.getCreationDate());
        return attributes;
    }

    @Override
    protected long doGetContentSize() throws Exception {
        // Reports the length recorded at attach time, not a fresh value from the server.
        return thisFile.getContentLength();
    }

    /**
     * Sends GET and hands back the response body stream directly; any status except 200 raises an
     * IOException.
     */
    @Override
    protected InputStream doGetInputStream() throws Exception {
        GetMethod get = new GetMethod(getFilePath()) {
            @Override
            public HttpResponse execute(HttpRequest request, HttpConnection con)
                    throws IOException {
                addCustomHeaders(request);
                return super.execute(request, con);
            }
        };
        final HttpResponse response = doExecuteMethod(get);

        if (response.getStatus() != 200) {
            final StringBuffer msg = createMessage("Failed to get ", response);
            throw new IOException(msg.toString());
        }

        return response
        .getInputStream();
    }

    /**
     * Only whole-file replacement is supported: append mode throws, otherwise the bytes collect in
     * memory until close.
     */
    protected OutputStream doGetOutputStream(final boolean bAppend)
            throws Exception {
        if (bAppend) {
            throw new UnsupportedOperationException(
                    "Appending of files not yet supported.");
        }

        return new PutOutputStream();
    }

    @Override
    protected boolean doIsHidden() throws Exception {
        // Names starting with a dot, such as ".profile", are treated as hidden.
        return getName().getBaseName().startsWith(".");
    }
    
    /**
     * Buffers everything written in a ByteArrayOutputStream; MonitorOutputStream calls onClose
     * when the stream closes, so nothing reaches the server before then.
     */
    class PutOutputStream extends MonitorOutputStream {
        
        protected PutOutputStream() {
            super(new ByteArrayOutputStream());
        }

        /**
         * Sends the buffered bytes as the PUT body, with Content-Length taken from the buffer
         * size. A 201 or 204 triggers refresh so the cached type and properties are read again;
         * other statuses raise an IOException.
         */
        public void onClose() throws IOException {
            final ByteArrayOutputStream out = (ByteArrayOutputStream) this.out;
            final byte[] byteArray = out.toByteArray();        
            try {
                final PutMethod put = new PutMethod(getFilePath(), new ContentSource() {
                    public void setHeaders(HttpRequest request, HttpConnection con) {
                        request.setHeaderField("Content-Type", "application/octet-stream");
                        request.setHeaderField("Content-Length",
                                String.valueOf(byteArray.length));
                        addCustomHeaders(request);
                    }
                });
    
                HttpConnectionManager connectionManager = fs.getClient().getConnectionManager();
                HttpConnection conx = connectionManager.getConnection();
                try {
                    // The body is written to the connection's own output stream after
                    // executeAsync, and the status is then read by building an HttpResponse on
                    // that same connection, so these steps must stay in this order.
                    fs.getClient().executeAsync(put, conx);                
                    final OutputStream outputStream = conx.getOutputStream();
                    outputStream.write(byteArray);
                    outputStream.flush();
                    
                    HttpResponse response = new HttpResponse(conx);
                    if (response.getStatus() == 201 || response.getStatus() == 204) {
                       refresh();               
                    } else {
                        final StringBuffer msg = createMessage("Failed to get ", response);
                        throw new IOException(msg.toString());
                    }
                } finally {
                    // The connection goes back to the manager whether the PUT succeeded or failed.
                    connectionManager.releaseConnection(conx);
                }
                
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                // Other exceptions are printed and wrapped as the cause of a plain IOException,
                // since onClose may only throw IOException.
                e.printStackTrace();
                IOException ioe = new IOException();
                ioe.initCause(e);    
                throw ioe;
                
            }
        }
    }

    /**
     * Reads the header array from this file system's options on each call and adds each name and
     * value pair; when none are configured the request is left as it is.
     */
    private void addCustomHeaders(HttpRequest request) {
        CustomHTTPHeader[] headers = WebdavFileSystemConfigBuilder
                .getInstance().getCustomHeaders(
                        getFileSystem().getFileSystemOptions());

        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                request.addHeaderField(headers[i].getName(), headers[i]
                        .getValue());
            }
        }
    }
}
