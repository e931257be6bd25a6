// Plain stand-in of androidx.media3 (not served here): an RTSP source that holds its item.
package androidx.media3.exoplayer.rtsp;

import androidx.media3.common.MediaItem;

public final class RtspMediaSource {
  public final MediaItem mediaItem;

  private RtspMediaSource(MediaItem mediaItem) { this.mediaItem = mediaItem; }

  public static final class Factory {
    public Factory setForceUseRtpTcp(boolean forceUseRtpTcp) { return this; }

    public RtspMediaSource createMediaSource(MediaItem mediaItem) { return new RtspMediaSource(mediaItem); }
  }
}
