package yuku.perekammp3.ac;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import yuku.afw.V;
import yuku.perekammp3.App;
import yuku.perekammp3.R;
import yuku.perekammp3.U;
import yuku.perekammp3.config.AppConfig;
import yuku.perekammp3.util.AppLog;
import yuku.perekammp3.util.Mp3Enabling;

/**
 * About screen: version line, the list of open-source dependencies with optional links, and the
 * MP3 enabling state.
 */
public class SettingsV11Activity$AboutFragment extends Fragment {
	static final String TAG = SettingsV11Activity$AboutFragment.class.getSimpleName();

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		AppLog.d(TAG, "@@onCreateView");

		return inflater.inflate(R.layout.fragment_about, container, false);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		AppLog.d(TAG, "@@onActivityCreated");

		// Views are looked up here, after onCreateView, so getView() already returns the inflated
		// layout.
		View root = getView();
		Activity activity = getActivity();

		final TextView tv_versi = V.get(root, R.id.tv_versi);
		final TextView tv_open_source_licenses = V.get(root, R.id.tv_open_source_licenses);
		final TextView tv_about_2 = V.get(root, R.id.tv_about_2);

		final boolean about_remove_links = AppConfig.get().about_remove_links;

		// about_remove_links hides the second about text entirely; otherwise its URL spans are
		// rerouted through the bridge page when that is enabled.
		if (about_remove_links) {
			tv_about_2.setVisibility(View.GONE);
		} else {
			if (AppConfig.get().bridge_page_enabled) {
				final SpannableStringBuilder b = new SpannableStringBuilder(tv_about_2.getText());
				U.replaceUrlSpansWithBridgePage(b);
				tv_about_2.setText(b);
			}
		}

		{
			String channelStr = activity.getString(R.string.channel);
			// Example: version name 1.2, code 45, buildenv "b", channel "c" shows "1.2 (45.b-c)"
			// with the package name on the next line.
			tv_versi.setText(App.getVersionName() + " (" + App.getVersionCode() + "." + activity.getString(R.string.buildenv) + "-" + channelStr + ")" + "\n" + App.context.getPackageName());
		}

		{ // about dependencies
			String[] about_dependencies = activity.getResources().getStringArray(R.array.about_dependencies);
			SpannableStringBuilder b = new SpannableStringBuilder();
			b.append(activity.getString(R.string.about_open_source_libraires_intro)).append('\n');
			// The bold span covers only the intro line, because it is set before any item is
			// appended.
			b.setSpan(new StyleSpan(Typeface.BOLD), 0, b.length(), 0);
			for (String item: about_dependencies) {
				int index1 = item.indexOf('[');
				if (index1 != -1) {
					int index2 = item.indexOf(']', index1);
					// the text between the brackets becomes the link target
					b.append(item.substring(0, index1));
					// yy marks where the linked text starts, which is the part after ']'.
					int yy = b.length();

					b.append(item.substring(index2 + 1));

					// When links are removed, the text after the brackets is still shown, only
					// without a link.
					if (!about_remove_links) {
						b.setSpan(new URLSpan(item.substring(index1 + 1, index2)), yy, b.length(), 0);
					}
				} else {
					b.append(item);
				}
				b.append('\n');
			}
			// Bridge rewriting runs after every span is set, so it covers all dependency links.
			if (AppConfig.get().bridge_page_enabled) {
				U.replaceUrlSpansWithBridgePage(b);
			}
			tv_open_source_licenses.setText(b);
			tv_open_source_licenses.setMovementMethod(LinkMovementMethod.getInstance());
		}

		displayMp3Enable(activity, root);
	}

	/**
	 * Three states: MP3 set to "false" in the config hides all three views; a choosable MP3 shows
	 * the enabling views; otherwise only the download row is shown.
	 */
	static void displayMp3Enable(final Activity activity, final View root) {
		final View mp3_enabling_absent = V.get(root, R.id.mp3_enabling_absent);
		final View mp3_enabling_available = V.get(root, R.id.mp3_enabling_available);
		final View ll_mp3_download = V.get(root, R.id.ll_mp3_download);

		if (U.equals(AppConfig.get().filetype_enabled_mp3, "false")) {
			mp3_enabling_absent.setVisibility(View.GONE);
			mp3_enabling_available.setVisibility(View.GONE);
			ll_mp3_download.setVisibility(View.GONE);
		} else if (AppConfig.get().canChooseMp3()) {
			mp3_enabling_absent.setVisibility(View.VISIBLE);
			mp3_enabling_available.setVisibility(View.VISIBLE);
			ll_mp3_download.setVisibility(View.GONE);
		} else {
			mp3_enabling_absent.setVisibility(View.GONE);
			mp3_enabling_available.setVisibility(View.GONE);
			ll_mp3_download.setVisibility(View.VISIBLE);
			// After the enabling flow finishes, this method runs again so the views match the new
			// state.
			ll_mp3_download.setOnClickListener(v -> {
				Mp3Enabling.askMp3enabling(activity, () -> {
					displayMp3Enable(activity, root);
				});
			});
		}
	}
}
