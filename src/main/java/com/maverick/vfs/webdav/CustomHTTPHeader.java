package com.maverick.vfs.webdav;

/**
 * A header, by name and value, that the file system adds to each of its requests.
 */
public class CustomHTTPHeader {
    private final String name;
    private final String value;

    public CustomHTTPHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
