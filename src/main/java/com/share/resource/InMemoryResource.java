/*
 * Resource backed by a byte array that is held by reference. Its size is the array length, and
 * each openStream call returns a new stream starting at the first byte. The array must be non-null
 * for getSize and openStream.
 */
package com.share.resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class InMemoryResource implements Resource {

    private String name;
    private byte[] data;

    public InMemoryResource(String fileName, byte[] bytes) {
        this.name = fileName;
        this.data = bytes;
    }

    @Override
    public long getSize() {
        return data.length;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public InputStream openStream() throws IOException {
        return new ByteArrayInputStream(data);
    }

}
