package ui;

import android.app.Activity;
import android.content.Context;

import app.gdrive.tasks.RemoveViewRunnable;
import app.gdrive.tasks.TaskRunnable;

import notices.NoticeAction;

import transfer.TransferRequest;

/**
 * Kind 8 holds a transfer's context (host), edition (label) and folder tag (slot); kind 7 an info
 * panel: its activity, and in slot the layout that its rows go to.
 */
public final class UiHolder {
   public final int kind;
   public Object host;
   public Object label;
   public Object slot;

   public UiHolder(Activity activity, TransferRequest request) {
      this.kind = 7;
      this.host = activity;
      this.label = activity;
   }

   /**
    * Kind 8 keeps the tag only when it is non-empty, trimmed. Null or "" leaves slot null,
    * which makes resString build the default name. A blank "  " trims to "" and is kept.
    */
   public UiHolder(Context context, String edition, String folderTag) {
      this.kind = 8;
      this.host = context;
      this.label = edition;
      Object tag = null;
      if (folderTag != null) {
         if (folderTag.length() > 0) {
            tag = folderTag.trim();
         }
      }
      this.slot = tag;
   }

   /**
    * Needs kind 7. The line with the id resId is replaced: both updates go through runOnUiThread in this order, so the resource update is
    * applied before the message. If the resource string is "Saving" and message is "done", the
    * text is "Saving: done".
    */
   public void addRow(String message, int resId) {
      RemoveViewRunnable resourceUpdate = new RemoveViewRunnable(this, resId);
      Activity activity = (Activity)this.host;
      activity.runOnUiThread(new TaskRunnable(6, resourceUpdate));
      String text = ((Activity)this.label).getString(resId) + ": " + message;
      NoticeAction messageUpdate = new NoticeAction(this, text, resId);
      activity.runOnUiThread(new TaskRunnable(6, messageUpdate));
   }

   /**
    * Needs kind 8. An explicit tag gets the fixed prefix and ignores tagKind entirely, so an
    * invalid tagKind only throws when no tag was given. Otherwise tagKind 1 to 6 picks the suffix.
    * Edition "P" with tagKind 3 ends in "-pro-v1-gzip". Other editions are appended as is.
    */
   public String resString(int tagKind) {
      String result = (String)this.slot;
      if (result != null) {
         result = "FendaTix.".concat(result);
      } else {
         String suffix;
         switch (tagKind) {
            case 1:
               suffix = "main";
               break;
            case 2:
               suffix = "backup";
               break;
            case 3:
               suffix = "gzip";
               break;
            case 4:
               suffix = "tasks";
               break;
            case 5:
               suffix = "sync";
               break;
            case 6:
               suffix = "workunits";
               break;
            default:
               StringBuilder message = new StringBuilder();
               message.append("getTag [");
               message.append(tagKind);
               message.append(']');
               throw new IllegalArgumentException(message.toString());
         }

         StringBuilder builder = new StringBuilder();
         builder.append("fendatix-timeRecording-");
         String edition = (String)this.label;
         if ("P".equals(edition)) {
            edition = "pro";
         } else if ("F".equals(edition)) {
            edition = "free";
         }

         builder.append(edition);
         builder.append("-v1-");
         builder.append(suffix);
         result = builder.toString();
      }

      return result;
   }
}
