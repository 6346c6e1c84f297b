// Stand-in for the yuku.filechooser library's folder chooser result (not served by any registry).
package yuku.filechooser;

public class FolderChooserResult {
	/** Absolute path of the chosen folder. */
	public String selectedFolder;
}
