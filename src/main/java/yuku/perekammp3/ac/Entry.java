package yuku.perekammp3.ac;

import java.io.File;
import java.util.Date;

import yuku.perekammp3.model.RecordSettings.FileType;

/**
 * One recording in the list; date, size and type are read once here and do not follow changes to
 * file.
 */
class Entry {
	static final int STATE_empty = 1;
	static final int STATE_playing = 2;
	static final int STATE_paused = 3;
	
	File file;
	final Date date;
	final long size;
	final FileType guessedFileType;
	boolean selected;
	/**
	 * -1 until DurationTask measures the file.
	 */
	int durationInSeconds = -1;
	
	/** indicates whether this entry finish analyzing duration. */
	boolean processed;
	@EntryState int state = STATE_empty;
	/** if not null, this will be played after this entry completes. */
	Entry nextToPlay;

	public Entry(final File file) {
		this.file = file;
		this.date = new Date(file.lastModified());
		this.size = file.length();
		this.guessedFileType = FileType.guess(file.getName());
	}
}
