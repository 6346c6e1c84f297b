// Stand-in for the yuku.filechooser library's folder-choosing screen (not served by any registry).
package yuku.filechooser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user walk the folders below the configured roots and returns the folder shown when the
 * button is pressed. The screen is built in code: the current path, a list with an "up" entry and
 * the sub-folders, and the button.
 */
public class FolderChooserActivity extends Activity {
	static final String EXTRA_config = "yuku.filechooser.extra.config";
	static final String EXTRA_selectedFolder = "yuku.filechooser.extra.selectedFolder";
	static final String STATE_current = "current";
	static final String UP = "..";

	/** A place the chooser offers at its top level. kind: 0 = the root "/", 1 = storage, 3 = memory card. */
	public static class FolderChooserRoot implements Serializable {
		private static final long serialVersionUID = 1L;

		public File dir;
		public String label;
		public int kind;

		public FolderChooserRoot(File dir, String label, int kind) {
			this.dir = dir;
			this.label = label;
			this.kind = kind;
		}
	}

	public static Intent createIntent(Context context, FolderChooserConfig config) {
		return new Intent(context, FolderChooserActivity.class).putExtra(EXTRA_config, config);
	}

	/** @return the chosen folder, or null when the result carries none */
	public static FolderChooserResult obtainResult(Intent data) {
		if (data == null) return null;
		String folder = data.getStringExtra(EXTRA_selectedFolder);
		if (folder == null) return null;
		FolderChooserResult res = new FolderChooserResult();
		res.selectedFolder = folder;
		return res;
	}

	/**
	 * Tries to create and delete a file in dir.
	 * @return 1 when both worked, 0 otherwise
	 */
	public static int canReallyWrite(Context context, File dir) {
		try {
			File probe = File.createTempFile("write", ".tmp", dir);
			return probe.delete() ? 1 : 0;
		} catch (IOException | SecurityException e) {
			return 0;
		}
	}

	FolderChooserConfig config;
	List<FolderChooserRoot> roots;
	/** The folder shown, or null while the list of roots is shown. */
	File current;

	TextView tPath;
	ArrayAdapter<String> adapter;
	final List<File> entryDirs = new ArrayList<>(); // parallel to the adapter; null for the up entry

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		config = (FolderChooserConfig) getIntent().getSerializableExtra(EXTRA_config);
		if (config == null) config = new FolderChooserConfig();
		roots = new ArrayList<>();
		if (config.roots != null) roots.addAll(config.roots);
		if (roots.isEmpty()) roots.add(new FolderChooserRoot(new File("/"), "/", 0));

		if (config.title != null) setTitle(config.title);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		tPath = new TextView(this);
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		tPath.setPadding(pad, pad, pad, pad);
		if (config.subtitle != null) {
			TextView tSubtitle = new TextView(this);
			tSubtitle.setText(config.subtitle);
			tSubtitle.setPadding(pad, pad, pad, 0);
			root.addView(tSubtitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		root.addView(tPath, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		ListView list = new ListView(this);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File dir = entryDirs.get(position);
				show(dir == null ? up(current) : dir);
			}
		});
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		Button bChoose = new Button(this);
		bChoose.setText(config.buttonLabel != null ? config.buttonLabel : getString(android.R.string.ok));
		bChoose.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				choose();
			}
		});
		root.addView(bChoose, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		setContentView(root);

		File start;
		if (savedInstanceState != null) {
			String path = savedInstanceState.getString(STATE_current);
			start = path == null ? null : new File(path);
		} else {
			start = null;
			if (config.initialDir != null) {
				// a folder that does not exist yet opens at its nearest existing parent
				start = new File(config.initialDir);
				while (start != null && !start.isDirectory()) start = start.getParentFile();
			}
			if (start == null && (config.expandRoots || (config.expandSingularRoot && roots.size() == 1))) {
				start = roots.get(0).dir;
			}
		}
		show(start);
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_current, current == null ? null : current.getAbsolutePath());
	}

	boolean isRoot(File dir) {
		for (FolderChooserRoot r : roots) {
			if (r.dir.getAbsoluteFile().equals(dir.getAbsoluteFile())) return true;
		}
		return false;
	}

	/** The folder above dir: its parent, or the list of roots (null) when dir is a root or "/". */
	File up(File dir) {
		if (dir == null || isRoot(dir)) return null;
		return dir.getAbsoluteFile().getParentFile();
	}

	/** @param dir the folder to show, or null for the list of roots */
	void show(File dir) {
		current = dir;
		adapter.clear();
		entryDirs.clear();

		if (dir == null) {
			tPath.setText("");
			for (FolderChooserRoot r : roots) {
				adapter.add(r.label != null ? r.label : r.dir.getAbsolutePath());
				entryDirs.add(r.dir);
			}
			return;
		}

		tPath.setText(dir.getAbsolutePath());

		// the up entry is left out only where it would lead to a list holding just this root
		if (!(isRoot(dir) && roots.size() == 1)) {
			adapter.add(UP);
			entryDirs.add(null);
		}

		List<File> subdirs = new ArrayList<>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (!f.isDirectory()) continue;
				if (!config.showHidden && f.getName().startsWith(".")) continue;
				subdirs.add(f);
			}
		}
		Collections.sort(subdirs, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		for (File f : subdirs) {
			adapter.add(f.getName());
			entryDirs.add(f);
		}
	}

	void choose() {
		if (current == null) {
			Toast.makeText(this, "Open a folder first", Toast.LENGTH_SHORT).show();
			return;
		}
		if (config.mustBeWritable && canReallyWrite(this, current) <= 0) {
			Toast.makeText(this, "This folder is not writable: " + current.getAbsolutePath(), Toast.LENGTH_LONG).show();
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_selectedFolder, current.getAbsolutePath()));
		finish();
	}
}
