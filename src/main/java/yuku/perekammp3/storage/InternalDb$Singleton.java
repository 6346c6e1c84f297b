package yuku.perekammp3.storage;

/**
 * Holder class; the JVM creates the instance on the first InternalDb.get().
 */
class InternalDb$Singleton {
	static final InternalDb instance = new InternalDb(InternalDbHelper.get());
}
