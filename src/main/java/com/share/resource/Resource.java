/*
 * Named source of bytes with a known size that can be opened as a stream.
 */
package com.share.resource;

import java.io.IOException;
import java.io.InputStream;

public interface Resource {

    public long getSize();

    public String getName();
    
    public InputStream openStream() throws IOException;
}
