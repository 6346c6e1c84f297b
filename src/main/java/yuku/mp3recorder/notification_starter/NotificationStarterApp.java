/*
 * Holds a process-wide recording flag that RecordStatusReceiver writes and NotifLogic.refresh
 * reads; it starts false in each new process.
 */
package yuku.mp3recorder.notification_starter;

public class NotificationStarterApp {
	public static final String TAG = NotificationStarterApp.class.getSimpleName();
	
	private static boolean recording = false;
	
	public static boolean isRecording() {
		return recording;
	}
	
	public static void setRecording(boolean _recording) {
		recording = _recording;
	}
}
