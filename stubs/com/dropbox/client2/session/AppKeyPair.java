// Stand-in for the retired Dropbox Core API v1 SDK's app key pair (not served by any registry).
package com.dropbox.client2.session;

public final class AppKeyPair {
	public final String key;
	public final String secret;

	public AppKeyPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
