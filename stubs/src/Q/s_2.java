// Stand-in for the shrunk notification builder that the services were built against: it keeps the
// fields they set and builds the Notification with the platform's Notification.Builder.
package Q;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class s_2 {
  /** The notification being built: icon, defaults and flags are set on it directly. */
  public final Notification u = new Notification();
  /** Title. */
  public CharSequence e;
  /** Text. */
  public CharSequence f;
  /** Content intent. */
  public PendingIntent g;
  /** Priority. */
  public int i;
  /** Visibility. */
  public int r;
  private final Context context;
  private final String channelId;

  public s_2(Context context, String channelId) {
    this.context = context;
    this.channelId = channelId;
  }

  /** Gives the text to store. */
  public static CharSequence b(CharSequence text) {
    return text;
  }

  /** Sets a flag. */
  public void c(int flag) {
    u.flags |= flag;
  }

  /** Builds the notification on the channel. */
  @SuppressWarnings("deprecation")
  public Notification a() {
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(context, channelId)
        : new Notification.Builder(context);
    Notification notification = builder
        .setSmallIcon(u.icon)
        .setContentTitle(e)
        .setContentText(f)
        .setContentIntent(g)
        .setPriority(i)
        .setVisibility(r)
        .setDefaults(u.defaults)
        .build();
    notification.flags |= u.flags;
    return notification;
  }
}
