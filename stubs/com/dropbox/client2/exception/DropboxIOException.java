// Stand-in for the retired Dropbox Core API v1 SDK's I/O failure exception (not served by any registry).
package com.dropbox.client2.exception;

import java.io.IOException;

public class DropboxIOException extends DropboxException {
	private static final long serialVersionUID = 1L;

	public DropboxIOException(IOException cause) {
		super(cause.getMessage(), cause);
	}
}
