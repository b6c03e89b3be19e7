package com.share.net.http.multipart;

import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * A multipart/form-data body of the given parts; its content type carries the boundary.
 */
public class MultipartEntity extends HttpEntityWrapper {
	public MultipartEntity(Part[] parts) {
		// Every part is read now, when the entity is built, not when it is sent.
		super(build(parts));
	}

	private static org.apache.http.HttpEntity build(Part[] parts) {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		for (Part part : parts) {
			// Parts go into the body in array order.
			part.addTo(builder);
		}
		return builder.build();
	}
}
