/*
 * On devices judged powerful, extends the bitrate list by placing extra labels and values from
 * resource arrays ahead of those declared for the preference. Entries and values are kept in
 * matching order.
 */
package yuku.perekammp3.widget;

import android.content.Context;
import android.util.AttributeSet;

import yuku.perekammp3.R;
import yuku.perekammp3.S;

public class BitrateListPreference extends TwoLineListPreference {
    public static final String TAG = BitrateListPreference.class.getSimpleName();

    public BitrateListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (S.isDevicePowerful()) {
            CharSequence[] entryValues = getEntryValues();
            // This goes through the parent's getEntries, so the original labels are already
            // formatted as two lines; the added labels get formatted when getEntries is next
            // called.
            CharSequence[] entries     = getEntries();

            String[] moreEntryValues = getContext().getResources().getStringArray(R.array.bitrates_ultra);
            String[] moreEntries = getContext().getResources().getStringArray(R.array.bitrates_ultra_text);

            CharSequence[] allEntryValues = new CharSequence[entryValues.length + moreEntryValues.length];
            CharSequence[] allEntries = new CharSequence[entries.length + moreEntries.length];

            // The extra items are copied first and the originals after them, so index i in
            // allEntries still labels index i in allEntryValues when each resource pair has equal
            // length.
            System.arraycopy(moreEntryValues, 0, allEntryValues, 0,                    moreEntryValues.length);
            System.arraycopy(entryValues,     0, allEntryValues, moreEntryValues.length, entryValues.length);
            System.arraycopy(moreEntries,     0, allEntries, 0,                    moreEntries.length);
            System.arraycopy(entries,         0, allEntries, moreEntries.length, entries.length);

            setEntries(allEntries);
            setEntryValues(allEntryValues);
        }
    }
}
