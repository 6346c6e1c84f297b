// Stand-in for the retired Dropbox Core API v1 SDK's "session not linked" exception (not served by any registry).
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
	private static final long serialVersionUID = 1L;

	public DropboxUnlinkedException(String message) {
		super(message);
	}
}
