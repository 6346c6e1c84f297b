package yuku.perekammp3.sv;

/**
 * onRecordingStart runs on the thread that calls start(). onRecordingStop runs on the encoder
 * thread, and onRecordingInterrupted runs on the reader thread.
 */
public interface RekamThreadGroup$RekamEventListener {
	/**
	 * Perekaman mulai. Dipanggil dari thread main.
	 */
	public void onRecordingStart();
	
	/**
	 * Perekaman selesai. Dipanggil dari thread background.
	 * @param durationSeconds durasi perekaman, dalam detik.
	 * @param outputLength size output, dalam bita.
	 * @param filename file output beneran untuk perekaman ini.
	 * @param stoppedSuddenly true kalau (di luar dugaan) recording berhenti keburu.
	 */
	public void onRecordingStop(long durationSeconds, long outputLength, String filename, boolean stoppedSuddenly);
	
	/**
	 * Perekaman mendekati akhir karena ada interrupt dari luar. Dipanggil dari thread background.
	 * @param reason alasan interrupt, dengan bahasa manusia, bisa dipake di pesan kilat/toast.
	 * @param phoneCall true kalau ini karena call sedang berlangsung.
	 */
	public void onRecordingInterrupted(String reason, boolean phoneCall);
}
