package yuku.perekammp3.util;

/**
 * Counts locale changes, so that activities created before a change can notice it and restart.
 */
public class ChangeLanguageHelper {
	private static int localeSerialCounter;

	public static int getLocaleSerialCounter() {
		return localeSerialCounter;
	}

	public static void notifyLocaleChanged() {
		localeSerialCounter++;
	}
}
