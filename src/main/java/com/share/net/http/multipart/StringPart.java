/*
 * Adds a named text field to a multipart body, declared as text/plain with charset UTF-8 so the
 * value's characters are sent as UTF-8.
 */
package com.share.net.http.multipart;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * A text field, UTF-8.
 */
public class StringPart extends Part {
	private final String value;

	public StringPart(String name, String value) {
		super(name);
		this.value = value;
	}

	@Override
	void addTo(MultipartEntityBuilder builder) {
		builder.addTextBody(name, value, ContentType.create("text/plain", "utf-8"));
	}
}
