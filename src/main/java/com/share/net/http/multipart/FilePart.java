/*
 * Adds a file field to a multipart body by reading the resource's whole stream into memory and
 * attaching the bytes as a binary body under the resource's name.
 */
package com.share.net.http.multipart;

import com.share.resource.Resource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * A file field whose content and file name come from a resource.
 */
public class FilePart extends Part {
	private final Resource source;

	public FilePart(String name, Resource source) {
		super(name);
		this.source = source;
	}

	@Override
	void addTo(MultipartEntityBuilder builder) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			InputStream in = source.openStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
		} catch (IOException e) {
			// A read failure surfaces as an unchecked IllegalStateException, which aborts building
			// the MultipartEntity.
			throw new IllegalStateException(e);
		}
		builder.addBinaryBody(name, out.toByteArray(), ContentType.DEFAULT_BINARY, source.getName());
	}
}
