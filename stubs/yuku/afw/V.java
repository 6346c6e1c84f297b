// Stand-in for the yuku.afw framework's typed view lookup (not served by any registry).
package yuku.afw;

import android.app.Activity;
import android.view.View;

public class V {
	@SuppressWarnings("unchecked") public static <T extends View> T get(Activity activity, int id) {
		return (T) activity.findViewById(id);
	}

	@SuppressWarnings("unchecked") public static <T extends View> T get(View parent, int id) {
		return (T) parent.findViewById(id);
	}
}
