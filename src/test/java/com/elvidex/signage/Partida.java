/*
 * Runs the player interactively inside Robolectric. A daemon thread reads standard input into a
 * queue. Every 100 ms the main loop runs one typed command, advances the main looper by the real
 * time elapsed and then plays the system and the WebView. sistema loads each new URL through the
 * shell's client, prints scripts and alarms, and sends the activity to the background when the
 * shell asks. It also fires due alarms and brings MainActivity back when something starts it, and
 * the fields carry what has already been shown between steps.
 */
package com.elvidex.signage;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A partida do player (fora da execução padrão do surefire): o Robolectric é o aparelho e esta
 * classe faz o papel do sistema e do WebView. Roda por -Dminutos (10) ou até "sair"; cada linha
 * "método arg…" chama a ponte SignageNative; "renderer" derruba o renderer do WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class Partida extends Casca {
  /**
   * Identity-based, so each ScheduledAlarm object is printed once even when two compare equal.
   */
  private final Set<Object> alarmesVistos = Collections.newSetFromMap(new IdentityHashMap<>());
  private WebView webVisto;
  private String urlVista;
  private int scriptsVistos;
  /**
   * True from the move to the background until a start of MainActivity brings it back.
   */
  private boolean noFundo;

  @Test public void rodar() throws Exception {
    BlockingQueue<String> linhas = new LinkedBlockingQueue<>();
    Thread leitor = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
        for (String l; (l = in.readLine()) != null; ) linhas.add(l.trim());
      } catch (Exception ignored) {}
    });
    // Runs as a daemon so a reader blocked on stdin does not keep the JVM alive after the loop
    // ends.
    leitor.setDaemon(true);
    leitor.start();
    abrir();
    System.out.println("[partida] MainActivity aberta; digite \"método arg…\", \"renderer\" ou \"sair\"");
    // Reads the duration from -Dminutos, 10 by default, which sets a deadline 600 000 ms after
    // start.
    long fim = agora() + Long.getLong("minutos", 10) * 60_000, antes = agora();
    while (agora() < fim) {
      String linha = linhas.poll(100, TimeUnit.MILLISECONDS);
      if ("sair".equals(linha)) break;
      if (linha != null && !linha.isEmpty()) comando(linha);
      long t = agora();
      // Advances the emulated clock by exactly the real time since the last step, so delayed work
      // in the shell runs at real speed.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t - antes));
      antes = t;
      sistema();
    }
  }

  /** Relógio real (o System.currentTimeMillis do aparelho é o do Robolectric). */
  private static long agora() { return Instant.now().toEpochMilli(); }

  private void comando(String linha) {
    try {
      if (linha.equals("renderer")) {
        System.out.println("[sistema] renderer do WebView morreu: " + sombra().getWebViewClient()
            .onRenderProcessGone(web(), new RenderProcessGoneDetail() {
              public boolean didCrash() { return true; }
              public int rendererPriorityAtExit() { return 0; }
            }));
        return;
      }
      String[] p = linha.split("\\s+", 2);
      // Arguments are split on whitespace, so none can contain a space.
      String[] args = p.length < 2 ? new String[0] : p[1].split("\\s+");
      System.out.println("[ponte] " + p[0] + " → " + chamar(p[0], args));
    } catch (Exception e) {
      // Reflection wraps bridge errors, so the cause is printed instead.
      Throwable c = e.getCause() != null ? e.getCause() : e;
      System.out.println("[ponte] erro: " + c);
    }
  }

  /** O que o sistema e o WebView fazem a cada passo. */
  private void sistema() throws Exception {
    MainActivity a = ctl.get();
    WebView w = web();
    // A new WebView, as after a renderer crash, restarts the script count from zero.
    if (w != webVisto) scriptsVistos = 0;
    String u = url();
    if (u != null && (w != webVisto || !u.equals(urlVista))) {
      webVisto = w;
      urlVista = u;
      // Asks the shell's client for the page first and then calls onPageFinished, in the order of
      // a real page load.
      WebResourceResponse r = pedir(u);
      System.out.println("[web] " + u + (r == null ? ": nada respondeu"
          : " " + r.getMimeType() + ", " + r.getData().readAllBytes().length + " bytes"));
      sombra().getWebViewClient().onPageFinished(w, u);
    }
    for (; scriptsVistos < sombra().scripts.size(); scriptsVistos++) {
      System.out.println("[js] " + sombra().scripts.get(scriptsVistos));
    }
    if (shadowOf(a).isTaskMovedToBack() && !noFundo) {
      // Clears the shadow flag so the next request to move to the back is noticed again.
      ReflectionHelpers.setField(shadowOf(a), "isTaskMovedToBack", false);
      ctl.pause().stop();
      noFundo = true;
      System.out.println("[sistema] MainActivity foi ao fundo");
    }
    AlarmManager am = a.getSystemService(AlarmManager.class);
    for (ShadowAlarmManager.ScheduledAlarm al : shadowOf(am).getScheduledAlarms()) {
      ShadowPendingIntent pi = shadowOf(al.operation);
      String alvo = pi.getSavedIntent().getComponent().getShortClassName();
      long falta = al.triggerAtTime - System.currentTimeMillis();
      if (alarmesVistos.add(al)) System.out.println("[alarme] " + alvo + " em " + falta / 1000 + " s");
      // Alarms still in the future are only announced. Due alarms are cancelled before firing so
      // each fires once.
      if (falta > 0) continue;
      am.cancel(al.operation);
      System.out.println("[alarme] disparou: " + alvo);
      // Broadcast alarms go to WatchdogReceiver; any other alarm is treated as an activity start.
      if (pi.isBroadcastIntent()) new WatchdogReceiver().onReceive(a.getApplication(), pi.getSavedIntent());
      else a.getApplication().startActivity(pi.getSavedIntent());
    }
    for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
      // Drains every started activity from the queue, but only MainActivity restarts the
      // controller, and only while it is in the background.
      if (noFundo && i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) {
        ctl.restart().resume();
        noFundo = false;
        System.out.println("[sistema] MainActivity voltou à frente");
      }
    }
  }
}
