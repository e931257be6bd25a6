/*
 * Shared test base that plays the device. It launches MainActivity through a launcher intent,
 * reaches the WebView and its recording shadow, and feeds URLs to the shell's WebViewClient. It
 * also invokes the SignageNative bridge by reflection and sends HTTP requests to the player's
 * servers. abrir must run first, because the other instance helpers read the controller it stores.
 */
package com.elvidex.signage;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** O papel do aparelho, comum aos testes e à Partida: abre a MainActivity como o launcher, pede
 *  páginas pelo WebViewClient da casca e chama a ponte SignageNative como o JavaScript da cara. */
abstract class Casca {
  static final String BASE = "https://appassets.androidhost/";
  ActivityController<MainActivity> ctl;

  MainActivity abrir() {
    // setup drives the activity through create, start and resume, as a launch from the home screen
    // would.
    ctl = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    return ctl.get();
  }

  @After public void fechar() {
    // Skipped when the test has already destroyed the activity.
    if (ctl != null && !ctl.get().isDestroyed()) ctl.destroy();
  }

  WebView web() {
    // Assumes the WebView is the first child of the content view.
    return (WebView) ((ViewGroup) ctl.get().findViewById(android.R.id.content)).getChildAt(0);
  }

  WebViewGravado sombra() { return Shadow.extract(web()); }

  String url() { return sombra().getLastLoadedUrl(); }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Pede a URL ao WebViewClient da casca, como o WebView faz. */
  WebResourceResponse pedir(String url) {
    // Sends a synthetic main-frame GET with no headers; a null result means the client left the
    // request to the WebView.
    return sombra().getWebViewClient().shouldInterceptRequest(web(), new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    });
  }

  /** Chama um método da ponte SignageNative; os argumentos vêm em texto, como os digitados. */
  Object chamar(String metodo, String... args) throws Exception {
    Object ponte = sombra().getJavascriptInterface("SignageNative");
    for (Method m : ponte.getClass().getDeclaredMethods()) {
      // The first declared method with the right name and argument count is used; overloads of
      // equal arity are not told apart.
      if (!m.getName().equals(metodo) || m.getParameterCount() != args.length) continue;
      Object[] v = new Object[args.length];
      for (int i = 0; i < args.length; i++) {
        Class<?> t = m.getParameterTypes()[i];
        // Text is converted by parameter type. "5" becomes int 5 after trimming, and any text
        // other than "true" in any case becomes false for a boolean. Other types get the raw
        // string.
        v[i] = t == int.class ? Integer.valueOf(args[i].trim())
            : t == boolean.class ? Boolean.valueOf(args[i].trim()) : args[i];
      }
      m.setAccessible(true);
      // Errors thrown by the bridge method arrive wrapped in InvocationTargetException.
      return m.invoke(ponte, v);
    }
    throw new NoSuchMethodException(metodo + " com " + args.length + " argumento(s)");
  }

  /** Uma requisição HTTP (os servidores sobem em threads próprias): {código, corpo}. */
  static String[] http(String metodo, String url, String corpo) throws Exception {
    // Retries refused connections every 100 ms, up to 21 attempts or about two seconds, since the
    // servers start on their own threads.
    for (int tentativa = 0; ; tentativa++) {
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      c.setRequestMethod(metodo);
      try {
        if (corpo != null) {
          c.setDoOutput(true);
          try (OutputStream o = c.getOutputStream()) { o.write(corpo.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        // Reads the error stream for status 400 and above; when that stream is null the body is
        // returned as "".
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        return new String[] {"" + code, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
      } catch (ConnectException e) {
        if (tentativa == 20) throw e;
        Thread.sleep(100);
      }
    }
  }
}
