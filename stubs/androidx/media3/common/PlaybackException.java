// Plain stand-in of androidx.media3 (not served here): the error that the stand-in player reports.
package androidx.media3.common;

public class PlaybackException extends Exception {
  private final String errorCodeName;

  public PlaybackException(String message, String errorCodeName) {
    super(message);
    this.errorCodeName = errorCodeName;
  }

  public String getErrorCodeName() { return errorCodeName; }
}
