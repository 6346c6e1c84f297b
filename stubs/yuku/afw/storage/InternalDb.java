// Stand-in for the yuku.afw framework's database access base (not served by any registry).
package yuku.afw.storage;

/**
 * Base of a database access class: keeps the helper that opens the database.
 */
public class InternalDb {
	protected final InternalDbHelper helper;

	public InternalDb(InternalDbHelper helper) {
		this.helper = helper;
	}
}
