// Stand-in for the retired Dropbox Core API v1 SDK's "transfer cut short" exception (not served by any registry).
package com.dropbox.client2.exception;

public class DropboxPartialFileException extends DropboxException {
	private static final long serialVersionUID = 1L;

	/**
	 * The count only goes into the message here; the SDK's class also keeps it in a
	 * bytesTransferred field.
	 */
	public DropboxPartialFileException(long bytesTransferred) {
		super("transfer stopped after " + bytesTransferred + " bytes");
	}
}
