/*
 * Lets the caller pick which app handles an intent, then returns that choice instead of launching
 * it. createIntent packs the target intent and a title. onCreate asks PackageManager for every
 * activity that resolves the target and shows each one with its label and icon. A tap copies the
 * target, makes the copy explicit for the chosen activity, passes it through processChosenIntent
 * and returns it with RESULT_OK. The caller reads it back with obtainResult on the returned data.
 */
package yuku.perekammp3.ac;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import yuku.afw.App;
import yuku.perekammp3.ac.base.BaseActivity;

/**
 * Lists the activities that can handle the target intent. The one the user picks is not started
 * here: the explicit intent goes back to the caller as the result, read with {@link #obtainResult(Intent)}.
 */
public class ShareActivity extends BaseActivity {
	public static final String TAG = ShareActivity.class.getSimpleName();

	/**
	 * Key under which the explicit intent goes into the result data; obtainResult reads the same
	 * key.
	 */
	private static final String EXTRA_chosenIntent = "chosenIntent";

	public static class Result {
		public Intent chosenIntent;
	}

	/**
	 * The standard EXTRA_INTENT and EXTRA_TITLE keys are the ones onCreate reads back.
	 */
	public static Intent createIntent(Intent target, String title) {
		Intent res = new Intent(App.context, ShareActivity.class);
		res.putExtra(Intent.EXTRA_INTENT, target);
		res.putExtra(Intent.EXTRA_TITLE, title);
		return res;
	}

	/** Returns null when nothing was chosen. */
	public static Result obtainResult(Intent data) {
		// If the user leaves without tapping a row, setResult is never called here, so data can be
		// null or lack the extra.
		if (data == null) return null;
		final Intent chosenIntent = data.getParcelableExtra(EXTRA_chosenIntent);
		if (chosenIntent == null) return null;

		final Result res = new Result();
		res.chosenIntent = chosenIntent;
		return res;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent target = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
		final String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
		// Without a title the activity keeps its own label.
		if (title != null) {
			setTitle(title);
		}

		final PackageManager pm = getPackageManager();
		// Flags 0 adds no MATCH_DEFAULT_ONLY filter, so activities without CATEGORY_DEFAULT are
		// listed too; an empty list just shows an empty ListView.
		final List<ResolveInfo> infos = pm.queryIntentActivities(target, 0);

		final ListView lv = new ListView(this);
		lv.setAdapter(new ArrayAdapter<ResolveInfo>(this, android.R.layout.activity_list_item, infos) {
			@Override public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row already has the activity_list_item layout, so text1 and icon are
				// there to fill.
				final View res = convertView != null ? convertView : getLayoutInflater().inflate(android.R.layout.activity_list_item, parent, false);
				final ResolveInfo info = getItem(position);
				((TextView) res.findViewById(android.R.id.text1)).setText(info.loadLabel(pm));
				((ImageView) res.findViewById(android.R.id.icon)).setImageDrawable(info.loadIcon(pm));
				return res;
			}
		});
		lv.setOnItemClickListener((parent, view, position, id) -> {
			// position indexes infos directly because the adapter wraps that same list in the same
			// order.
			final ActivityInfo ai = infos.get(position).activityInfo;
			// The copy keeps the target's action, data and extras; setClassName pins it to the
			// tapped activity, so it reaches only that one.
			final Intent chosen = new Intent(target);
			chosen.setClassName(ai.packageName, ai.name);

			final Intent data = new Intent();
			data.putExtra(EXTRA_chosenIntent, processChosenIntent(chosen));
			setResult(RESULT_OK, data);
			finish();
		});
		setContentView(lv);
	}

	/**
	 * Hook for subclasses to change the intent the user picked before it is returned.
	 */
	protected Intent processChosenIntent(Intent chosen) {
		// By default the choice is returned unchanged.
		return chosen;
	}
}
