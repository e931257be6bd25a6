// Plain stand-in of androidx.media3 (not served here): a media item is its URI.
package androidx.media3.common;

public final class MediaItem {
  public final String uri;

  private MediaItem(String uri) { this.uri = uri; }

  public static MediaItem fromUri(String uri) { return new MediaItem(uri); }
}
