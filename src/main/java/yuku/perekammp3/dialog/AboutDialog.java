/*
 * Builds an about view from the dialog_about layout, then wraps it in an AlertDialog with a single
 * OK button. The view shows a version line, the package name and a translator list with tappable
 * links. getAboutView is static, so the view can be built and embedded without the dialog. The
 * constructor creates the dialog once, and show() displays it. The other-apps button is wired only
 * for builds whose build_dist contains "market" or for debuggable installs, and is hidden
 * otherwise.
 */
package yuku.perekammp3.dialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import yuku.perekammp3.App;
import yuku.perekammp3.R;

public class AboutDialog {
	
	private final AlertDialog dialog;
	
	public AboutDialog(final Context context) {
		final View view = getAboutView(context);
		
		dialog = new AlertDialog.Builder(context)
		.setView(view)
		.setPositiveButton(R.string.ok, null)
		.create()
		;
	}
	
	public static View getAboutView(final Context context) {
		// No parent is given to inflate, so the layout is created detached.
		final View res = LayoutInflater.from(context).inflate(R.layout.dialog_about, null);
		
		final TextView lVersion = (TextView) res.findViewById(R.id.lVersion);
		final TextView lPackageName = (TextView) res.findViewById(R.id.lPackageName);
		final TextView lTranslators = (TextView) res.findViewById(R.id.lTranslators);

		// SEE OTHER APPS
		boolean market = context.getString(R.string.build_dist).contains("market");
		// The same debuggable flag is reused later to append a marker to the package name.
		boolean debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		if (market || debug) {
			res.findViewById(R.id.bSeeOtherApps).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExampleDeveloper"));
						// NEW_TASK lets the activity start even when the context is not an
						// Activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(context, R.string.android_market_is_not_installed, Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else {
			res.findViewById(R.id.bSeeOtherApps).setVisibility(View.GONE);
		}
		
		// TRANSLATORS
		final String[] translators = context.getResources().getStringArray(R.array.translators_list);

		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(context.getString(R.string.about_translators)).append('\n');
		// The bold span covers only the heading appended so far, not the entries added below.
		sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), 0);
		for (String trans: translators) {
			sb.append("\u2022 ");
			// An entry holds an optional bracketed URL: for "A [u]B", pos1=2 and pos2=4, so "A "
			// is appended plain and "B" is appended with a link to "u". The bracketed part itself
			// is never shown.
			int pos1 = trans.indexOf('[');
			int pos2 = trans.indexOf(']');
			// If there is no '[', or ']' is missing or comes before '[', the entry is appended
			// whole as plain text.
			if (pos1 == -1 || pos2 <= pos1) {
				sb.append(trans);
			} else {
				sb.append(trans.substring(0, pos1));
				int pos3 = sb.length();
				sb.append(trans.substring(pos2 + 1));
				sb.setSpan(new URLSpan(trans.substring(pos1 + 1, pos2)), pos3, sb.length(), 0);
			}
			sb.append('\n');
		}
		lTranslators.setText(sb);

		// Without LinkMovementMethod, the URLSpans would render but would not respond to taps.
		lTranslators.setMovementMethod(LinkMovementMethod.getInstance());

		//# set version
		lVersion.setText(App.context.getString(R.string.version_vername_vercode, App.getVersionName(), App.getVersionCode() + "." + context.getString(R.string.last_commit_hash) + "-" + context.getString(R.string.build_dist)));

		//# set package name
		lPackageName.setText(String.format(lPackageName.getText().toString(), App.context.getPackageName() + (debug ? " D.EBUG" : "")));
		
		return res;
	}

	/**
	 * Each call shows the one dialog built in the constructor.
	 */
	public void show() {
		dialog.show();
	}
}
