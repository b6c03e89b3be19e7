/*
 * Mutable progress snapshot. Its stage moves from open through connecting and reading to closed,
 * or straight to closed on failure.
 */
package com.share.android.http;

public class TransferProgress {

	public static final int STAGE_OPEN = 0;
	public static final int STAGE_CONNECTING = 1;
	public static final int STAGE_READING = 2;
	public static final int STAGE_CLOSED = 3;

	public int stage;
	public int contentLength;
	public int available;
	public int bytesRead;

}
