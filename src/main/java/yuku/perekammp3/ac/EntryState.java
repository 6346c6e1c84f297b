package yuku.perekammp3.ac;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Source-only marker for Entry.state values from the STATE_ constants.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface EntryState {
}
