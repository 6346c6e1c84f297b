// Stand-in for the yuku.afw framework's EasyAdapter (not served by any registry).
package yuku.afw.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A BaseAdapter that splits view making into creating (newView, newDropDownView) and filling
 * (bindView). Created views are reused through convertView.
 */
public abstract class EasyAdapter extends BaseAdapter {
	public abstract View newView(int position, ViewGroup parent);

	public View newDropDownView(int position, ViewGroup parent) {
		return newView(position, parent);
	}

	public abstract void bindView(View view, int position, ViewGroup parent);

	@Override public abstract int getCount();

	@Override public Object getItem(int position) {
		return position;
	}

	@Override public long getItemId(int position) {
		return position;
	}

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : newView(position, parent);
		bindView(view, position, parent);
		return view;
	}

	@Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : newDropDownView(position, parent);
		bindView(view, position, parent);
		return view;
	}
}
