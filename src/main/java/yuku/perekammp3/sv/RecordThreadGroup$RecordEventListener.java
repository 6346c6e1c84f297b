package yuku.perekammp3.sv;

import yuku.perekammp3.model.RecordSettings;

public interface RecordThreadGroup$RecordEventListener {
   /**
    * Called when the recording threads are started.
    */
   void onRecordingStarted();

   /**
    * Called from encodeThread.
    */
   void onRecordingFinished(long elapsedSeconds, long fileSize, RecordSettings settings, RecordThreadGroup$StoppedSuddenlyReason stoppedReason);

   /**
    * Called from slurpThread.
    */
   void onMessage(String message, boolean onHandlerThread);
}
