/*
 * A list preference that splits each shown label at its first "::" into a main line and a smaller
 * gray second line. getEntries passes every label through format, and format is public static so
 * other code can use it.
 */
package yuku.perekammp3.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;

import com.afollestad.materialdialogs.prefs.MaterialListPreference;

public class TwoLineListPreference extends MaterialListPreference {
    public static final String TAG = TwoLineListPreference.class.getSimpleName();

    public TwoLineListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence[] getEntries() {
        CharSequence[] entries = super.getEntries();

        for (int i = 0; i < entries.length; i++) {
            // The formatted labels are written back into the array that super returns rather than
            // into a copy.
            entries[i] = format(entries[i]);
        }

        return entries;
    }

    /**
     * Format a string with the part before "::" on one line and the rest on another line with
     * smaller, gray text.
     */
    public static CharSequence format(CharSequence string) {
        String text = string.toString();
        // A label without the separator is returned as the same object, unstyled.
        if (!text.contains("::")) return string;

        SpannableStringBuilder res = new SpannableStringBuilder();

        int pos = text.indexOf("::");

        res.append(string.subSequence(0, pos));
        res.append("\n");

        // The spans start after the newline, so only the second line shrinks to 70% and turns
        // gray; "128 kbps::Good" becomes "128 kbps" over a small gray "Good".
        int smallerPos = res.length();
        res.append(string.subSequence(pos + "::".length(), string.length()));

        // small text
        res.setSpan(new RelativeSizeSpan(0.7f), smallerPos, res.length(), 0);

        // gray text
        res.setSpan(new ForegroundColorSpan(0xffaaaaaa), smallerPos, res.length(), 0);

        return res;
    }
}
