/*
 * Compresses a byte array into GZIP format in memory.
 */
package com.share.date;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP compression of the given bytes.
 */
public class DataEncoder {
	public static byte[] encode(byte[] data) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(data);
			// close writes the remaining compressed data and the GZIP trailer, so it must come
			// before toByteArray.
			gzip.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
