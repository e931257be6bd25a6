package com.elvidex.signage;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Sombra do WebView que guarda todo script avaliado (a do Robolectric guarda só o último). */
@Implements(WebView.class)
public class WebViewGravado extends ShadowWebView {
  final List<String> scripts = new ArrayList<>();

  @Implementation
  @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(script);
    super.evaluateJavascript(script, callback);
  }
}
