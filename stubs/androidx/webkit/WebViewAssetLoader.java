// Replacement of androidx.webkit.WebViewAssetLoader (androidx.webkit is not served here): only the
// members that MainActivity calls. It maps https://<domain>/<prefix><path> to the handler of the
// longest matching prefix, which opens the asset or the file and answers with the name's MIME type.
package androidx.webkit;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sends an https request on the set domain to the handler with the longest matching prefix.
 * androidx.webkit instead tries handlers in the order they were added and moves on when one
 * returns null, while here a null ends the search.
 */
public final class WebViewAssetLoader {

  public interface PathHandler {
    WebResourceResponse handle(String path);
  }

  private final String domain;
  private final TreeMap<String, PathHandler> handlers;

  private WebViewAssetLoader(String domain, TreeMap<String, PathHandler> handlers) {
    this.domain = domain;
    this.handlers = handlers;
  }

  public WebResourceResponse shouldInterceptRequest(Uri url) {
    String path = url.getPath();
    if (!"https".equals(url.getScheme()) || !domain.equals(url.getAuthority()) || path == null) return null;
    for (Map.Entry<String, PathHandler> e : handlers.descendingMap().entrySet()) {
      if (path.startsWith(e.getKey())) return e.getValue().handle(path.substring(e.getKey().length()));
    }
    return null;
  }

  static WebResourceResponse resposta(String nome, InputStream in) {
    String ext = nome.substring(nome.lastIndexOf('.') + 1).toLowerCase();
    String mime;
    switch (ext) {
      case "js": mime = "text/javascript"; break;
      case "css": mime = "text/css"; break;
      case "mp4": mime = "video/mp4"; break;
      case "webm": mime = "video/webm"; break;
      default: mime = URLConnection.guessContentTypeFromName(nome);
    }
    return new WebResourceResponse(mime == null ? "application/octet-stream" : mime, null, in);
  }

  public static final class Builder {
    private String domain = "appassets.androidplatform.net";
    private final TreeMap<String, PathHandler> handlers = new TreeMap<>();

    public Builder setDomain(String domain) { this.domain = domain; return this; }

    /**
     * Unlike androidx.webkit, which throws IllegalArgumentException unless the prefix starts and
     * ends with a slash, this stub does not check the prefix.
     */
    public Builder addPathHandler(String prefix, PathHandler handler) {
      handlers.put(prefix, handler);
      return this;
    }

    public WebViewAssetLoader build() { return new WebViewAssetLoader(domain, handlers); }
  }

  public static final class AssetsPathHandler implements PathHandler {
    private final Context context;

    public AssetsPathHandler(Context context) { this.context = context; }

    @Override public WebResourceResponse handle(String path) {
      try {
        return resposta(path, context.getAssets().open(path));
      } catch (Exception e) {
        return null;
      }
    }
  }

  public static final class InternalStoragePathHandler implements PathHandler {
    private final File directory;

    public InternalStoragePathHandler(Context context, File directory) { this.directory = directory; }

    @Override public WebResourceResponse handle(String path) {
      try {
        File f = new File(directory, path).getCanonicalFile();
        if (!f.getPath().startsWith(directory.getCanonicalPath() + File.separator)) return null;
        return resposta(path, new FileInputStream(f));
      } catch (Exception e) {
        return null;
      }
    }
  }
}
