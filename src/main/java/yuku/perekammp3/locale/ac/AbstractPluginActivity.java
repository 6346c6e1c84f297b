/*
 * Base screen for the plugin edit activities. On create it titles itself with the calling app's
 * label on Honeycomb and later, or with a breadcrumb string on older versions. It inflates an
 * OK/Cancel menu and records whether the user cancelled. Subclasses read that flag through
 * isCancelled in their own finish override to decide whether to return a result.
 */
package yuku.perekammp3.locale.ac;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.twofortyfouram.locale.BreadCrumber;

import yuku.perekammp3.R;
import yuku.perekammp3.ac.base.BaseActivity;

public abstract class AbstractPluginActivity extends BaseActivity {
	public static final String TAG = AbstractPluginActivity.class.getSimpleName();

	/**
	 * Set only by the Cancel menu item and never reset, so once true every later finish on this
	 * instance skips saving.
	 */
	private boolean cancelled = false;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			updateTitleFromAppLabel();
		} else {
			setTitle(BreadCrumber.generateBreadcrumb(getApplicationContext(), getIntent(), getString(R.string.plugin_edit_title)));
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void updateTitleFromAppLabel() {
		CharSequence label = null;
		// If the calling package is unknown to PackageManager the exception is swallowed and label
		// stays null, so the title is left unchanged.
		try {
			label = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(getCallingPackage(), 0));
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (label != null) {
			setTitle(label);
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_ac_plugin_edit, menu);


		// On Honeycomb and later the title already holds the caller's label, so the breadcrumb
		// goes into the action bar subtitle instead; older versions put it in the title in
		// onCreate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setupActionBarBreadcrumb();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			setupActionBarIcon();
		}

		return true;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBarBreadcrumb() {
		getSupportActionBar().setSubtitle(BreadCrumber.generateBreadcrumb(getApplicationContext(), getIntent(), getString(R.string.plugin_edit_title)));
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setupActionBarIcon() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		try {
			getSupportActionBar().setIcon(getPackageManager().getApplicationIcon(getCallingPackage()));
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int menuId = item.getItemId();

		// Home and OK both finish without setting cancelled, so the subclass's finish saves the
		// selection; only Cancel makes it skip saving.
		if (android.R.id.home == menuId)
			finish();
		else if (R.id.menuCancel == menuId) {
			cancelled = true;
			finish();
		} else if (R.id.menuOk == menuId) {
			finish();
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	protected boolean isCancelled() {
		return cancelled;
	}
}
