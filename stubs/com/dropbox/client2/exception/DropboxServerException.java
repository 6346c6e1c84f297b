// Stand-in for the retired Dropbox Core API v1 SDK's server-refusal exception (not served by any registry).
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
	private static final long serialVersionUID = 1L;

	/**
	 * This takes just a message, unlike the SDK's class, which also holds the HTTP status in its
	 * error field.
	 */
	public DropboxServerException(String message) {
		super(message);
	}
}
