// Plain stand-in of androidx.media3's ExoPlayer (not served here, and no decoder can be had): it
// renders no frame; prepare() reports a player error to its listeners, as a player without a
// decoder does.
package androidx.media3.exoplayer;

import android.content.Context;
import android.view.Surface;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;

import java.util.ArrayList;
import java.util.List;

public class ExoPlayer {
  private final List<Player.Listener> listeners = new ArrayList<>();
  private RtspMediaSource source;

  public static final class Builder {
    public Builder(Context context) {}

    public ExoPlayer build() { return new ExoPlayer(); }
  }

  public void addListener(Player.Listener listener) { listeners.add(listener); }

  public void setMediaSource(RtspMediaSource source) { this.source = source; }

  public void setVideoSurface(Surface surface) {}

  public void prepare() {
    PlaybackException e = new PlaybackException("no decoder for " + source.mediaItem.uri,
        "ERROR_CODE_DECODER_INIT_FAILED");
    for (Player.Listener l : listeners) l.onPlayerError(e);
  }

  public void setPlayWhenReady(boolean playWhenReady) {}

  public void release() { listeners.clear(); }
}
