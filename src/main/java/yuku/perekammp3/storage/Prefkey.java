/*
 * Declares a fixed set of enum constants with no fields or methods; renaming or reordering one
 * changes its name() or ordinal for any code that uses them.
 */
package yuku.perekammp3.storage;

public enum Prefkey {
	lulus_rekam,
	lulus_samplerate,
	versiTerakhir,
	trc,
	trs,
	toldNoMoreLicensing,
	list_sortby,
	neverWarnRateApp,
	peringatkanSuaraOutputJelek,
	freeTrialWarningLastShown,
	perDeviceDefaultMicSet,
	email_default_subject,
	email_default_to,
	playback_device,
	localeQueries,
	lastRecordingFilename,
	defaultFiletypeSet,
	mp3enabled,
	mp3enablingAsked,
	dropbox_access_token_secret,
	dropbox_account_email,
	upload_retry_delay_counter,
}
