package yuku.perekammp3.storage;

/**
 * The JVM builds the instance once, on the first InternalDbHelper.get().
 */
class InternalDbHelper$Singleton {
	static final InternalDbHelper instance = new InternalDbHelper();
}
