package com.share.net.http.multipart;

import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * One part of a multipart/form-data body.
 */
public abstract class Part {
	protected final String name;

	protected Part(String name) {
		this.name = name;
	}

	/**
	 * This is package-private, so only parts in this package can be added.
	 */
	abstract void addTo(MultipartEntityBuilder builder);
}
