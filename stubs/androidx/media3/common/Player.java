// Plain stand-in of androidx.media3 (not served here): the Player.Listener that MainActivity uses.
package androidx.media3.common;

public interface Player {
  interface Listener {
    default void onPlayerError(PlaybackException error) {}
  }
}
