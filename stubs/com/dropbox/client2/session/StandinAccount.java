// Part of the stand-in for the retired Dropbox Core API v1 SDK (not served by any registry): the local account folder.
package com.dropbox.client2.session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;

import yuku.afw.App;

/**
 * The stand-in's account: a folder on this machine. It is the Java system property
 * {@code dropbox.standin.dir} when set, else {@code dropbox-standin} in the app's files folder.
 * Uploads land in it under their Dropbox path. Its {@code .standin} subfolder holds the access
 * tokens issued by sign-in (one a line) and uploads in progress.
 */
public final class StandinAccount {
	public static final String PROPERTY_dir = "dropbox.standin.dir";

	private StandinAccount() {
	}

	public static File dir() {
		String path = System.getProperty(PROPERTY_dir);
		File res = path != null ? new File(path) : new File(App.context.getFilesDir(), "dropbox-standin");
		res.mkdirs();
		return res;
	}

	/** Folder for the stand-in's own files inside the account folder. */
	public static File internalDir() {
		File res = new File(dir(), ".standin");
		res.mkdirs();
		return res;
	}

	public static String email() {
		return System.getProperty("user.name", "user") + "@localhost";
	}

	/** Creates a new access token and remembers it as issued. */
	public static synchronized String issueToken() throws IOException {
		byte[] bytes = new byte[16];
		new SecureRandom().nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		String token = sb.toString();
		try (Writer w = new OutputStreamWriter(new FileOutputStream(tokensFile(), true), StandardCharsets.UTF_8)) {
			w.write(token + "\n");
		}
		return token;
	}

	/** @return whether token was issued by {@link #issueToken()} for this account folder */
	public static synchronized boolean isIssued(String token) {
		if (token == null) return false;
		File file = tokensFile();
		if (!file.exists()) return false;
		try {
			return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).contains(token);
		} catch (IOException e) {
			return false;
		}
	}

	private static File tokensFile() {
		return new File(internalDir(), "tokens");
	}
}
