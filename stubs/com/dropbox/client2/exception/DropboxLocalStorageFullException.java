// Stand-in for the retired Dropbox Core API v1 SDK's "local storage full" exception (not served by any registry).
package com.dropbox.client2.exception;

public class DropboxLocalStorageFullException extends DropboxException {
	private static final long serialVersionUID = 1L;

	public DropboxLocalStorageFullException(String message) {
		super(message);
	}
}
