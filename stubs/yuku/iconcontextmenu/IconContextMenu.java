// Stand-in for the yuku.iconcontextmenu library's popup item menu (not served by any registry).
package yuku.iconcontextmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu resource shown as a list dialog. Items can be hidden through {@link #getMenu()} before
 * {@link #show()}; choosing an item reports it to the listener with the info object.
 */
public class IconContextMenu {
	public interface IconContextItemSelectedListener {
		void onIconContextItemSelected(MenuItem item, Object info);
	}

	private final Activity activity;
	private final Menu menu;
	private IconContextItemSelectedListener listener;
	private Object info;

	public IconContextMenu(Activity activity, int menuRes) {
		this.activity = activity;
		PopupMenu popup = new PopupMenu(activity, activity.getWindow().getDecorView());
		popup.getMenuInflater().inflate(menuRes, popup.getMenu());
		this.menu = popup.getMenu();
	}

	public void setListener(IconContextItemSelectedListener listener) {
		this.listener = listener;
	}

	public Menu getMenu() {
		return menu;
	}

	public void setInfo(Object info) {
		this.info = info;
	}

	public void show() {
		final List<MenuItem> items = new ArrayList<>();
		List<CharSequence> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible()) {
				items.add(item);
				titles.add(item.getTitle());
			}
		}

		final Object infoAtShow = info;
		new AlertDialog.Builder(activity)
			.setItems(titles.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onIconContextItemSelected(items.get(which), infoAtShow);
					}
				}
			})
			.show();
	}
}
