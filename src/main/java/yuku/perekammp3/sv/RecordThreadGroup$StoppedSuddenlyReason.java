package yuku.perekammp3.sv;

import yuku.perekammp3.App;
import yuku.perekammp3.R;

public enum RecordThreadGroup$StoppedSuddenlyReason {
   audio_read_error(true, R.string.stop_audio_read_error),

   free_space(true, R.string.stop_freespace),

   trial_limit(true, R.string.stop_trial_tercapai),

   /** Stop timer was set by user and time is up. It has no message. */
   stop_timer(true, 0),

   /** Phone call */
   phone_call(true, R.string.stop_telepon),

   /** Encoder IoException occurred. */
   encoder_io_error(false, R.string.stop_encoder_io_error),

   ;

   public final boolean notifyUser;
   public final int messageResId;

   RecordThreadGroup$StoppedSuddenlyReason(boolean notifyUser, int messageResId) {
      this.notifyUser = notifyUser;
      this.messageResId = messageResId;
   }

   public String getMessage() {
      return messageResId == 0 ? null : App.context.getString(messageResId);
   }
}
