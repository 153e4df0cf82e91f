/* Stand-in for the maker's HTTP/WebDAV client, which is not to be had: only what the provider calls. */
package com.maverick.http;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** One DAV:response of a 207 Multi-Status body. */
public class MultiStatusResponse {
    private static final String DAV = "DAV:";
    private final Element response;

    private MultiStatusResponse(Element response) {
        this.response = response;
    }

    /** The entries of the body, in document order. */
    public static MultiStatusResponse[] createResponse(HttpResponse response) throws IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        NodeList nodes;
        try {
            nodes = factory.newDocumentBuilder().parse(response.getInputStream())
                    .getElementsByTagNameNS(DAV, "response");
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Malformed multistatus body", e);
        }
        MultiStatusResponse[] entries = new MultiStatusResponse[nodes.getLength()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new MultiStatusResponse((Element) nodes.item(i));
        }
        return entries;
    }

    private String text(String name) {
        NodeList nodes = response.getElementsByTagNameNS(DAV, name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /** The code of the entry's first DAV:status: its own, else that of its first propstat. */
    public int getStatus() {
        return Integer.parseInt(text("status").split(" ")[1]);
    }

    public boolean isCollection() {
        return response.getElementsByTagNameNS(DAV, "collection").getLength() > 0;
    }

    /** DAV:displayname, else the decoded last segment of DAV:href. */
    public String getDisplayName() throws UnsupportedEncodingException {
        String name = text("displayname");
        if (name == null || name.isEmpty()) {
            String href = text("href").replaceAll("/+$", "");
            name = URLDecoder.decode(href.substring(href.lastIndexOf('/') + 1).replace("+", "%2B"), "UTF-8");
        }
        return name;
    }

    /** DAV:getlastmodified in milliseconds, 0 when missing. */
    public long getLastModified() {
        String date = text("getlastmodified");
        return date == null ? 0
                : ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
    }

    /** DAV:creationdate, null when missing. */
    public Date getCreationDate() {
        String date = text("creationdate");
        return date == null ? null : Date.from(OffsetDateTime.parse(date).toInstant());
    }

    /** DAV:getcontentlength, 0 when missing. */
    public long getContentLength() {
        String length = text("getcontentlength");
        return length == null ? 0 : Long.parseLong(length);
    }
}
