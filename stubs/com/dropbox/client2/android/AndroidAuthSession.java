// Stand-in for the retired Dropbox Core API v1 SDK's Android session (not served by any registry): sign-in succeeds locally.
package com.dropbox.client2.android;

import android.content.Context;

import java.io.IOException;

import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.StandinAccount;

/**
 * A session with the stand-in account. Sign-in needs no other screen: starting it marks the
 * round trip as done, and finishing it issues a new access token.
 */
public class AndroidAuthSession {
	private String accessToken;
	private boolean authStarted;

	public AndroidAuthSession(AppKeyPair appKeyPair) {
		this(appKeyPair, null);
	}

	/**
	 * The key pair is dropped here, while the SDK's session keeps it for use in sign-in.
	 */
	public AndroidAuthSession(AppKeyPair appKeyPair, String oauth2AccessToken) {
		this.accessToken = oauth2AccessToken;
	}

	/** Starts sign-in; the stand-in account accepts it at once. */
	public void startOAuth2Authentication(Context context) {
		authStarted = true;
	}

	/** @return whether a sign-in was started and can be finished */
	public boolean authenticationSuccessful() {
		return authStarted;
	}

	/** Completes the sign-in started by {@link #startOAuth2Authentication(Context)}: the session gets a new token. */
	public void finishAuthentication() throws IllegalStateException {
		if (!authStarted) throw new IllegalStateException("no sign-in was started");
		try {
			accessToken = StandinAccount.issueToken();
		} catch (IOException e) {
			throw new IllegalStateException("cannot record the token in " + StandinAccount.dir(), e);
		}
		authStarted = false;
	}

	public String getOAuth2AccessToken() {
		return accessToken;
	}

	public boolean isLinked() {
		return accessToken != null;
	}
}
