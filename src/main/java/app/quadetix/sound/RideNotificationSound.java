/*
 * Holds a single static player shared by all callers, so at most one ride sound plays at a time.
 */
package app.quadetix.sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.provider.Settings;

/**
 * Plays the device's default notification sound in a loop until stopPlaying().
 */
public class RideNotificationSound {
  private static MediaPlayer player;

  public static void startPlaying(Context context) {
    // Releases any earlier player first, so a repeated start restarts the sound instead of leaving
    // an old looping player running.
    stopPlaying();
    player = MediaPlayer.create(context, Settings.System.DEFAULT_NOTIFICATION_URI);
    // A sound that can't be opened plays nothing.
    if (player != null) {
      player.setLooping(true);
      player.start();
    }
  }

  public static void stopPlaying() {
    if (player != null) {
      player.stop();
      player.release();
      player = null;
    }
  }
}
