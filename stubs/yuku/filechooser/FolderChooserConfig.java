// Stand-in for the yuku.filechooser library's folder chooser options (not served by any registry).
package yuku.filechooser;

import java.io.Serializable;
import java.util.List;

import yuku.filechooser.FolderChooserActivity.FolderChooserRoot;

public class FolderChooserConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Also list folders whose name starts with a dot. */
	public boolean showHidden;
	/** Window title, or null for none. */
	public String title;
	/** Shown under the title, or null for none. */
	public String subtitle;
	/** Label of the button that returns the current folder. */
	public String buttonLabel;
	/** The places the user may choose from; empty or null means the file-system root. */
	public List<FolderChooserRoot> roots;
	/** Refuse a folder in which a file cannot be created. */
	public boolean mustBeWritable;
	/** Open inside a folder rather than on the list of roots. */
	public boolean expandRoots;
	/** With a single root, open inside it rather than on the list of roots. */
	public boolean expandSingularRoot;
	/** Absolute path of the folder shown first, or null. */
	public String initialDir;
}
