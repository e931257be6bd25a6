/*
 * Robolectric tests of the shell's behaviour on the device. They cover launch and kiosk setup,
 * asset and video serving, scripts injected into pages, renderer crashes, pause and watchdog
 * alarms, and device health. They also cover device-owner actions, camera snapshots and the switch
 * between local and cloud pages. Helpers seed preferences, device ownership and a local video,
 * read pending alarms in seconds and start a throwaway HTTP server. Each test opens MainActivity
 * through Casca and drives it by bridge calls, client callbacks and looper time.
 */
package com.elvidex.signage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class CascaTest extends Casca {
  private final Application app = RuntimeEnvironment.getApplication();

  private SharedPreferences prefs(String nome) { return app.getSharedPreferences(nome, Context.MODE_PRIVATE); }

  private void donoDoAparelho() {
    // Makes AdminReceiver the device owner, which the reboot and APK installation bridge calls
    // need.
    shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(app, AdminReceiver.class));
  }

  private void videoLocal() throws Exception {
    File d = new File(app.getFilesDir(), "videos");
    d.mkdirs();
    // A three-byte file is enough, since the tests only compare bytes and need a local video to
    // exist.
    Files.write(new File(d, "a.mp4").toPath(), new byte[] {1, 2, 3});
  }

  /** Daqui a quantos segundos dispara o alarme que abre a classe; -1 sem alarme. */
  private long alarme(Class<?> alvo) {
    for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      // Matches by the class of the component in the alarm's saved intent, so the first alarm
      // aimed at that class is the one measured.
      if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(alvo.getName())) {
        // Rounded to whole seconds against the Robolectric clock, so a trigger 29 600 ms ahead
        // gives 30.
        return Math.round((a.triggerAtTime - System.currentTimeMillis()) / 1000.0);
      }
    }
    return -1;
  }

  private static void passar(Duration d) { shadowOf(Looper.getMainLooper()).idleFor(d); }

  /** Servidor HTTP local: devolve o corpo só com a credencial Basic dada (null: sem checar). */
  private static HttpServer servir(byte[] corpo, String usuarioSenha) throws Exception {
    // Port 0 lets the system pick a free port, which callers read back through getAddress.
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    s.createContext("/", t -> {
      // Requires the exact header "Basic " plus the Base64 of "user:password"; anything else gets
      // 401.
      boolean ok = usuarioSenha == null || ("Basic " + Base64.getEncoder().encodeToString(usuarioSenha.getBytes()))
          .equals(t.getRequestHeaders().getFirst("Authorization"));
      // A length of -1 sends the 401 with no body.
      t.sendResponseHeaders(ok ? 200 : 401, ok ? corpo.length : -1);
      if (ok) t.getResponseBody().write(corpo);
      t.close();
    });
    s.start();
    return s;
  }

  /**
   * Checks the launch: index.html loads, the screen stays on, and ReceiverService starts with a
   * foreground notification. NSD registers port 5000 and device policy grants the camera
   * permission. WebView media requests are granted only for the asset origin, and back press
   * leaves the activity running.
   */
  @Test public void partida() throws Exception {
    donoDoAparelho();
    MainActivity a = abrir();
    assertEquals(BASE + "index.html", url());
    assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertEquals(ReceiverService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
    ReceiverService servico = Robolectric.buildService(ReceiverService.class).create().get();
    assertNotNull(shadowOf(servico).getLastForegroundNotification());
    NsdServiceInfo chave = new NsdServiceInfo();
    chave.setServiceName("Signage-" + Build.MODEL);
    chave.setServiceType(NsdServiceHelper.TIPO);
    ShadowNsdManager nsd = Shadow.extract(app.getSystemService(NsdManager.class));
    // Looks the registration up with the same name and type that NsdServiceHelper registers.
    assertEquals(5000, nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(chave)).getPort());
    assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED, a.getSystemService(DevicePolicyManager.class)
        .getPermissionGrantState(new ComponentName(a, AdminReceiver.class), a.getPackageName(), "android.permission.CAMERA"));
    String[] pedidos = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
    for (String origem : new String[] {BASE, "https://outro.example/"}) {
      String[][] concedidos = {null};
      sombra().getWebChromeClient().onPermissionRequest(new PermissionRequest() {
        public android.net.Uri getOrigin() { return android.net.Uri.parse(origem); }
        public String[] getResources() { return pedidos; }
        public void grant(String[] r) { concedidos[0] = r; }
        public void deny() { concedidos[0] = new String[0]; }
      });
      // For BASE, grant receives exactly what was requested; any other origin is denied, which is
      // recorded as an empty array.
      assertArrayEquals(origem.equals(BASE) ? pedidos : new String[0], concedidos[0]);
    }
    a.onBackPressed();
    assertFalse(a.isFinishing());
  }

  @Test public void assetsEVideos() throws Exception {
    abrir();
    videoLocal();
    WebResourceResponse pagina = pedir(BASE + "local.html");
    assertEquals("text/html", pagina.getMimeType());
    assertTrue(new String(pagina.getData().readAllBytes()).contains("LocalMode"));
    WebResourceResponse video = pedir(BASE + "videos/a.mp4");
    assertEquals("video/mp4", video.getMimeType());
    assertArrayEquals(new byte[] {1, 2, 3}, video.getData().readAllBytes());
    // Paths with no asset or video behind them return null.
    assertNull(pedir(BASE + "nada.html"));
  }

  @Test public void ganchosDaPagina() throws Exception {
    abrir();
    prefs("freemium").edit().putString("sender_senha", "abc").commit();
    WebViewClient c = sombra().getWebViewClient();
    c.onPageFinished(web(), BASE + "local.html");
    // On local.html the stored Sender password is passed into LocalMode.setup, and the flag set on
    // index.html is absent.
    assertTrue(sombra().scripts.stream().anyMatch(s -> s.contains("LocalMode.setup('abc','")));
    assertFalse(sombra().scripts.stream().anyMatch(s -> s.contains("__spcSb")));
    c.onPageFinished(web(), BASE + "index.html");
    assertTrue(sombra().scripts.stream().anyMatch(s -> s.contains("window.__spcSb=1")));
  }

  @Test public void rendererMortoRecriaEAvisaUmaVez() throws Exception {
    MainActivity velha = abrir();
    // Returning true tells the WebView the crash was handled. The shell then stores a
    // renderer_gone flag and recreates the activity once the looper runs.
    assertTrue(sombra().getWebViewClient().onRenderProcessGone(web(), new RenderProcessGoneDetail() {
      public boolean didCrash() { return true; }
      public int rendererPriorityAtExit() { return 0; }
    }));
    assertTrue(prefs("signage").getBoolean("renderer_gone", false));
    idle();
    assertNotSame(velha, ctl.get());
    sombra().getWebViewClient().onPageFinished(web(), url());
    sombra().getWebViewClient().onPageFinished(web(), url());
    // Two finished loads of the new page still yield a single crash notice.
    assertEquals(1, sombra().scripts.stream().filter(s -> s.contains("__spc_crash(")).count());
  }

  @Test public void pausaLimitadaEVoltaAgendada() throws Exception {
    abrir();
    // Pairs of requested pause and expected alarm delay in seconds: 5 gives 30 and 99999 gives
    // 3600.
    long[][] pedidoEVolta = {{5, 30}, {99999, 3600}};
    for (long[] c : pedidoEVolta) {
      chamar("pause", "" + c[0]);
      assertTrue(shadowOf(ctl.get()).isTaskMovedToBack());
      // The alarm that reopens the player appears only after the activity stops, and resuming
      // cancels it.
      ctl.pause().stop();
      assertEquals(c[1], alarme(MainActivity.class));
      ctl.restart().resume();
      assertEquals(-1, alarme(MainActivity.class));
    }
    ctl.pause().stop();
    // A stop with no pause request schedules the return in 300 seconds.
    assertEquals(300, alarme(MainActivity.class));
  }

  @Test public void watchdog() throws Exception {
    abrir();
    // A 120-second watchdog alarm exists while the activity is in front and is gone after stop.
    // The receiver both reschedules it and starts MainActivity.
    assertEquals(120, alarme(WatchdogReceiver.class));
    ctl.pause().stop();
    assertEquals(-1, alarme(WatchdogReceiver.class));
    new WatchdogReceiver().onReceive(app, new Intent(WatchdogReceiver.ACAO));
    assertEquals(120, alarme(WatchdogReceiver.class));
    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void saude() throws Exception {
    abrir();
    assertEquals("{}", chamar("saude"));
    // BatteryManager reports temperature in tenths of a degree, so 315 comes out as 31.5. With no
    // battery broadcast, health is "{}".
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
    assertEquals("{\"temp_c\":31.5}", chamar("saude"));
  }

  @Test public void rebootEInstalacaoSoComDonoDoAparelho() throws Exception {
    abrir();
    // Without device ownership both calls return false.
    assertEquals(false, chamar("reboot"));
    assertEquals(false, chamar("instalarApk", "http://127.0.0.1:9/x.apk"));
    donoDoAparelho();
    assertEquals(true, chamar("reboot"));
    HttpServer s = servir("APK".getBytes(), null);
    try {
      assertEquals(true, chamar("instalarApk", "http://127.0.0.1:" + s.getAddress().getPort() + "/app.apk"));
      Intent status = null;
      // Installation finishes off the main thread, so the test polls up to 100 times, every 50 ms
      // (about 5 s), for the activity started when it is done.
      for (int i = 0; i < 100 && status == null; i++) {
        Thread.sleep(50);
        status = shadowOf(app).getNextStartedActivity();
      }
      assertEquals(MainActivity.class.getName(), status.getComponent().getClassName());
      // The install session is created for the player's own package.
      assertEquals(app.getPackageName(), app.getPackageManager().getPackageInstaller().getAllSessions().get(0).getAppPackageName());
    } finally {
      s.stop(0);
    }
  }

  @Test public void versaoCasca() throws Exception {
    abrir();
    assertEquals("1.0", chamar("versaoCasca"));
  }

  @Test public void cameraHttpComBasicAuth() throws Exception {
    abrir();
    byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2, (byte) 0xff, (byte) 0xd9};
    HttpServer s = servir(jpeg, "cam:segredo");
    try {
      String url = "http://127.0.0.1:" + s.getAddress().getPort() + "/foto.jpg";
      // With matching credentials the image comes back as Base64; with a wrong password the result
      // is the empty string.
      assertEquals(Base64.getEncoder().encodeToString(jpeg), chamar("cameraSnapshot", url, "cam", "segredo"));
      assertEquals("", chamar("cameraSnapshot", url, "cam", "errada"));
    } finally {
      s.stop(0);
    }
  }

  @Test public void modoLocalComRecheckDaNuvem() throws Exception {
    abrir();
    videoLocal();
    chamar("setModo", "local");
    assertEquals(BASE + "local.html", url());
    // Local mode rechecks the cloud after 30 minutes by loading index.html and returns to
    // local.html 12 seconds later. setModo nuvem switches back at once.
    passar(Duration.ofMinutes(30));
    assertEquals(BASE + "index.html", url());
    passar(Duration.ofSeconds(12));
    assertEquals(BASE + "local.html", url());
    chamar("setModo", "nuvem");
    assertEquals(BASE + "index.html", url());
  }

  @Test public void standbyDaNuvemMostraVideosLocais() throws Exception {
    abrir();
    videoLocal();
    // Cloud standby shows local.html while a local video exists. After 30 minutes the cloud page
    // is tried again, and standby false returns to it at once.
    chamar("onCloudStandby", "true");
    assertEquals(BASE + "local.html", url());
    passar(Duration.ofMinutes(30));
    assertEquals(BASE + "index.html", url());
    chamar("onCloudStandby", "true");
    assertEquals(BASE + "local.html", url());
    chamar("onCloudStandby", "false");
    assertEquals(BASE + "index.html", url());
  }
}
