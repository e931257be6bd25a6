package com.elvidex.signage;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;

import fi.iki.elonen.NanoHTTPD;

/**
 * Signage gratuito: carrega a cara web embutida (assets/www) via WebViewAssetLoader
 * e expõe a PONTE NATIVA SignageNative:
 *
 *   SignageNative.pause(segundos)  → manda o app pro fundo e agenda a volta após N segundos
 *                                    (entre 30 s e 1 h).
 *
 * Com Device Owner ativo (AdminReceiver) a casca ainda concede a câmera, reinicia o
 * aparelho e instala sem prompt o APK da própria casca (atualização).
 */
public class MainActivity extends Activity {

    private WebView web;
    private long proximaVoltaMs = 5 * 60 * 1000L; // default 5 min

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Mantém a tela ligada.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Device Owner: política de permissões (câmera concedida sem prompt).
        concederPermissoes();

        // ---- Assets via WebViewAssetLoader ----------------------------------------------
        final WebViewAssetLoader.AssetsPathHandler assets = new WebViewAssetLoader.AssetsPathHandler(this);
        final WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
                .setDomain("appassets.androidhost")
                // /videos/<arquivo> → servido de filesDir/videos
                .addPathHandler("/videos/", new WebViewAssetLoader.InternalStoragePathHandler(
                        this, new File(getFilesDir(), "videos")))
                // /<qualquer outra> → assets/www/<...>
                .addPathHandler("/", (String p) -> assets.handle("www/" + p))
                .build();

        // ---- WebView ---------------------------------------------------------------------
        WebView.setWebContentsDebuggingEnabled(true); // diagnóstico via chrome://inspect

        web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setAllowFileAccess(false);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Sem checagem de Safe Browsing.
        ws.setSafeBrowsingEnabled(false);

        web.setWebViewClient(new WebViewClient() {
            // TODAS as URLs passam pelo assets loader (inclui /videos/<arquivo>).
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return loader.shouldInterceptRequest(request.getUrl());
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // local.html: entrega a senha atual + o IP local pra página.
                if (url != null && url.contains("local.html")) {
                    String ip = ipLocalV4();
                    view.evaluateJavascript("window.LocalMode&&window.LocalMode.setup&&window.LocalMode.setup('"
                            + senhaLocal() + "','" + (ip == null ? "" : ip) + "');", null);
                }
                // Overlay de senha do Sender — injetado em TODA página. Idempotente.
                view.evaluateJavascript("if(!document.getElementById('__spc_senha_js')){var s=document.createElement('script');s.id='__spc_senha_js';s.src='https://appassets.androidhost/senha-overlay.js';document.head.appendChild(s);}", null);
                // index.html: observa o iframe de standby da nuvem e avisa
                // SignageNative.onCloudStandby a cada mudança. Idempotente via __spcSb.
                if (url != null && url.contains("index.html")) {
                    view.evaluateJavascript("(function(){if(window.__spcSb)return;window.__spcSb=1;" +
                            "function sb(){return !!document.querySelector('iframe[src*=\"/api/v1/standby/\"]');}" +
                            "var u=null;function ck(){var s=sb();if(s!==u){u=s;try{SignageNative.onCloudStandby(s)}catch(e){}}}" +
                            "try{new MutationObserver(ck).observe(document.documentElement,{childList:true,subtree:true,attributes:true,attributeFilter:['src']});}catch(e){}" +
                            "setInterval(ck,5000);ck();})();", null);
                }
                // Injeta ponte p/ o caller chamar platformMaintenance(seg) sem saber da nativa.
                view.evaluateJavascript(
                  "window.platformMaintenance=function(s){SignageNative.pause(s|0)};", null);
                // Injeta platformCamera: captura frame de webcam RTSP/HTTP via Java.
                view.evaluateJavascript(
                  "window.platformCamera={snapshot:function(o){o=o||{};return new Promise(function(r){try{var b=SignageNative.cameraSnapshot(o.url||'',o.user||'',o.pass||'');r(b?'data:image/jpeg;base64,'+b:null)}catch(e){r(null)}})}};", null);
                // IP local do aparelho pra cara web (quando houver).
                String ip = ipLocalV4();
                if (ip != null) {
                    view.evaluateJavascript("window.__spc_ip='" + ip + "';", null);
                }
                // Renderer morreu e a Activity foi recriada (ver onRenderProcessGone):
                // avisa a cara web. A flag fica persistida entre as duas instâncias.
                SharedPreferences sp = getSharedPreferences("signage", MODE_PRIVATE);
                if (sp.getBoolean("renderer_gone", false)) {
                    sp.edit().remove("renderer_gone").apply();
                    view.evaluateJavascript(
                      "window.__spc_crash&&window.__spc_crash('renderer','WebView renderer morreu (recuperado pelo wrapper)');", null);
                }
            }
            // Renderer do WebView MORREU: marca a flag, descarta o WebView e recria a Activity.
            // Retorna true = tratamos nós.
            @Override
            public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail d) {
                getSharedPreferences("signage", MODE_PRIVATE).edit().putBoolean("renderer_gone", true).apply();
                try {
                    ((android.view.ViewGroup) view.getParent()).removeView(view);
                    view.destroy();
                } catch (Exception ignored) {}
                recreate();
                return true;
            }
        });
        // Ponte nativa: a cara web chama SignageNative.pause(...) quando o usuário pede pausa.
        web.addJavascriptInterface(new MaintenanceBridge(), "SignageNative");
        // Concede câmera/microfone só à própria cara web (https://appassets.androidhost); nega às outras origens.
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                android.net.Uri o = request.getOrigin();
                if ("https".equals(o.getScheme()) && "appassets.androidhost".equals(o.getHost())) request.grant(request.getResources());
                else request.deny();
            }
        });

        setContentView(web);
        carregar(urlInicial());

        // Recheck periódico local↔cloud: só arma no modo LOCAL.
        agendarRecheck(modoLocal());

        // Provisionamento remoto: mini-servidor de setup na porta 8090 da LAN.
        iniciarSetupServer();
        // Descoberta UDP na LAN.
        iniciarDiscoveryServer();

        // Servidor HTTP na porta 5000 (vídeos locais, senha do Sender).
        iniciarVideoServer();

        // Anuncia o aparelho na LAN via Network Service Discovery.
        nsdHelper = new NsdServiceHelper(this);
        nsdHelper.register(5000);

        // Inicia o Receiver Service em foreground.
        try { startForegroundService(new Intent(this, ReceiverService.class)); } catch (Exception ignored) {}
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        recheckHandler.removeCallbacksAndMessages(null);
        pararSetupServer();
        if (udpDiscovery != null) udpDiscovery.stop();
        if (nsdHelper != null) nsdHelper.unregister();
        if (videoServer != null) videoServer.stop();
        try { stopService(new Intent(this, ReceiverService.class)); } catch (Exception ignored) {}
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) enterImmersive();
    }

    /** Classic immersive sticky: esconde status+nav (re-aplicado a cada foco). */
    private void enterImmersive() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /** Device Owner: política de auto-concessão e câmera concedida. Aplicada em CADA boot. */
    private void concederPermissoes() {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm == null || !dpm.isDeviceOwnerApp(getPackageName())) return;
            ComponentName admin = new ComponentName(this, AdminReceiver.class);
            dpm.setPermissionPolicy(admin, DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT);
            dpm.setPermissionGrantState(admin, getPackageName(), "android.permission.CAMERA",
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        } catch (Exception ignored) {}
    }

    /** App VISÍVEL: cancela a volta agendada e liga o watchdog. */
    @Override protected void onStart() {
        super.onStart();
        cancelarVolta();
        WatchdogReceiver.agendar(this);
    }

    /** App INVISÍVEL: agenda a volta (pausa pedida ou o default de 5 min) e desliga o watchdog. */
    @Override protected void onStop() {
        super.onStop();
        agendarVolta(proximaVoltaMs);
        proximaVoltaMs = 5 * 60 * 1000L;
        WatchdogReceiver.cancelar(this);
    }

    private PendingIntent intentDeVolta() {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return PendingIntent.getActivity(this, 42, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    // Alarme que dispara mesmo com o aparelho em idle.
    private void agendarVolta(long em) {
        ((AlarmManager) getSystemService(ALARM_SERVICE))
                .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + em, intentDeVolta());
    }
    private void cancelarVolta() {
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(intentDeVolta());
    }

    private void iniciarDiscoveryServer() {
        try {
            udpDiscovery = new UdpDiscoveryServer(ipLocalV4());
            udpDiscovery.start();
        } catch (Exception ignored) {}
    }

    /** Modo local com vídeo local → local.html; senão index.html. */
    private String urlInicial() {
        return modoLocal() && temVideoLocal() ? "local.html" : "index.html";
    }

    /** Há ao menos um arquivo em filesDir/videos. */
    private boolean temVideoLocal() {
        File[] files = new File(getFilesDir(), "videos").listFiles();
        if (files == null) return false;
        for (File f : files) {
            if (f.isFile() && !"videos".equals(f.getName())) return true;
        }
        return false;
    }

    private boolean modoLocal() {
        return getSharedPreferences("freemium", MODE_PRIVATE).getBoolean("modo_local", false);
    }

    /** Recheck periódico local↔cloud. Arma SÓ no modo LOCAL: a cada 30 min, se houver vídeo
     *  local, tenta a nuvem (index.html) e, 12 s depois, volta ao local.html se o modo e o
     *  último modo do core continuarem "local". */
    private static final long RECHECK_MS = 30 * 60 * 1000L;
    private static final long RECHECK_PROBE_MS = 12_000L;
    private final Handler recheckHandler = new Handler(Looper.getMainLooper());
    private Runnable recheckRunnable;
    private Runnable reprobeNuvemRunnable;
    private boolean recheckArmado = false;
    private volatile boolean provisionado = false;
    private volatile boolean cloudStandby = false;
    private String urlCarregada = null;

    private void agendarRecheck(boolean local) {
        if (!local) {
            recheckArmado = false;
            if (recheckRunnable != null) recheckHandler.removeCallbacks(recheckRunnable);
            return;
        }
        if (recheckArmado) return;
        recheckArmado = true;
        recheckRunnable = () -> {
            if (temVideoLocal()) {
                carregar("index.html");
                recheckHandler.postDelayed(() -> {
                    SharedPreferences sp = getSharedPreferences("freemium", MODE_PRIVATE);
                    boolean modoLocal = sp.getBoolean("modo_local", true);
                    boolean ultimoLocal = "local".equals(sp.getString("ultimo_modo_core", ""));
                    if (modoLocal && ultimoLocal && temVideoLocal()) carregar("local.html");
                }, RECHECK_PROBE_MS);
            }
            if (recheckArmado) recheckHandler.postDelayed(recheckRunnable, RECHECK_MS);
        };
        recheckHandler.postDelayed(recheckRunnable, RECHECK_MS);
    }

    /** Modo nuvem: com a nuvem em standby e vídeo local, mostra o local.html (e agenda nova
     *  tentativa da nuvem); fora disso, volta ao index.html. */
    private void avaliarFallbackNuvem() {
        if (modoLocal()) return;
        boolean noLocal = urlCarregada != null && urlCarregada.contains("local.html");
        if (cloudStandby && temVideoLocal()) {
            if (!noLocal) carregar("local.html");
            agendarReprobeNuvem();
        } else {
            if (noLocal) carregar("index.html");
            cancelarReprobeNuvem();
        }
    }

    private void agendarReprobeNuvem() {
        cancelarReprobeNuvem();
        reprobeNuvemRunnable = () -> {
            if (!modoLocal() && temVideoLocal()) {
                if (urlCarregada != null && urlCarregada.contains("local.html")) carregar("index.html");
            }
        };
        recheckHandler.postDelayed(reprobeNuvemRunnable, RECHECK_MS);
    }

    private void cancelarReprobeNuvem() {
        if (reprobeNuvemRunnable != null) recheckHandler.removeCallbacks(reprobeNuvemRunnable);
    }

    /** Carrega a página pelo assets loader; não recarrega se já é a URL atual. */
    private void carregar(String pagina) {
        String url = "https://appassets.androidhost/" + pagina;
        if (url.equals(urlCarregada)) return;
        urlCarregada = url;
        if (web != null) web.loadUrl(url);
    }

    // ---- Ponte nativa exposta à cara web como SignageNative ------------------------
    private class MaintenanceBridge {
        /** Joga o app pro fundo agora; o alarme do onStop o reabre em N segundos (30 s a 1 h). */
        @JavascriptInterface
        public void pause(int segundos) {
            final int s = Math.max(30, Math.min(segundos > 0 ? segundos : 300, 3600));
            runOnUiThread(() -> { proximaVoltaMs = s * 1000L; moveTaskToBack(true); });
        }

        /** Temperatura da bateria em JSON; {} se não houver leitura. */
        @JavascriptInterface
        public String saude() {
            String out = "{}";
            try {
                Intent bat = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (bat != null) {
                    int t = bat.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                    if (t > 0) out = "{\"temp_c\":" + (t / 10.0) + "}";
                }
            } catch (Exception ignored) {}
            return out;
        }

        /** Reinicia o aparelho via DPM. true = reboot pedido; false = sem device owner. */
        @JavascriptInterface
        public boolean reboot() {
            try {
                DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                if (dpm != null && dpm.isDeviceOwnerApp(getPackageName())) {
                    dpm.reboot(new ComponentName(MainActivity.this, AdminReceiver.class));
                    return true;
                }
            } catch (Exception ignored) {}
            return false;
        }
        /** Baixa o APK da URL e instala via PackageInstaller silencioso — só com device owner (sem
         *  ele devolve false) e só a própria casca (mesmo pacote e assinatura). O download e a
         *  instalação correm numa thread à parte; uma falha vai ao log e abandona a sessão. */
        @JavascriptInterface
        public boolean instalarApk(final String url) {
            try {
                DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                if (dpm == null || !dpm.isDeviceOwnerApp(getPackageName())) return false;
            } catch (Exception e) { return false; }
            new Thread(() -> {
                HttpURLConnection conn = null;
                PackageInstaller.Session session = null;
                try {
                    conn = (HttpURLConnection) new java.net.URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(120000);
                    PackageInstaller pi = getPackageManager().getPackageInstaller();
                    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    // Só a própria casca: o sistema recusa outro pacote e exige a mesma assinatura.
                    params.setAppPackageName(getPackageName());
                    session = pi.openSession(pi.createSession(params));
                    try (InputStream in = conn.getInputStream(); OutputStream out = session.openWrite("apk", 0, -1)) {
                        byte[] buf = new byte[65536]; int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                        session.fsync(out);
                    }
                    Intent cb = new Intent(MainActivity.this, MainActivity.class);
                    PendingIntent pending = PendingIntent.getActivity(MainActivity.this, 7, cb,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                    session.commit(pending.getIntentSender());
                    session.close();
                } catch (Exception e) {
                    Log.e("instalarApk", "falhou: " + url, e);
                    if (session != null) session.abandon();
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }).start();
            return true;
        }

        /** URL do mini-servidor de provisionamento remoto (http://IP-local:8090), pra a cara
         *  web mostrar como acessar do celular. "" se não houver IP. */
        @JavascriptInterface
        public String setupUrl() {
            String ip = ipLocal();
            return ip == null ? "" : "http://" + ip + ":" + SETUP_PORT;
        }

        /** Grava o modo escolhido no freemium ("local" | "nuvem") e recarrega a home no modo
         *  escolhido (local.html só se houver vídeo local). */
        @JavascriptInterface
        public void setModo(String modo) {
            boolean local = "local".equals(modo);
            getSharedPreferences("freemium", MODE_PRIVATE)
                    .edit().putBoolean("modo_local", local)
                    .putString("ultimo_modo_core", local ? "local" : "nuvem").apply();
            final boolean temVideo = local && temVideoLocal();
            runOnUiThread(() -> { carregar(temVideo ? "local.html" : "index.html"); agendarRecheck(local); });
        }

        /** A cara avisa quando a nuvem entra/sai de standby; reavalia o fallback local. */
        @JavascriptInterface
        public void onCloudStandby(boolean standby) {
            cloudStandby = standby;
            runOnUiThread(MainActivity.this::avaliarFallbackNuvem);
        }

        /** Senha do Sender: só alfanuméricos, vazia vira a padrão. Grava no freemium e
         *  repassa ao servidor de vídeo quando mudar. */
        @JavascriptInterface
        public void setSenderSenha(String senha) {
            String s = (senha == null) ? "" : senha.replaceAll("[^0-9A-Za-z]", "");
            if (s.isEmpty()) s = SENHA_PADRAO;
            SharedPreferences sp = getSharedPreferences("freemium", MODE_PRIVATE);
            if (s.equals(sp.getString("sender_senha", SENHA_PADRAO))) return;
            sp.edit().putString("sender_senha", s).apply();
            final String fin = s;
            runOnUiThread(() -> { if (videoServer != null) videoServer.setSenha(fin); });
        }

        /** Estado de provisionamento: com ele ligado, o setup remoto recusa novo pareamento. */
        @JavascriptInterface
        public void setProvisioned(boolean v) { provisionado = v; }

        /** Versão da CASCA (versionName do APK). */
        @JavascriptInterface
        public String versaoCasca() {
            try {
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) { return ""; }
        }

        /** Frame JPEG (base64, sem prefixo) de uma webcam — chamado pelo platformCamera.snapshot().
         *  rtsp:// decodifica o vídeo e captura o 1º frame; http(s):// é Basic Auth + JPEG direto
         *  (até 4 MB). "" se não der. */
        @JavascriptInterface
        public String cameraSnapshot(String url, String user, String pass) {
            if (url == null || url.isEmpty()) return "";
            if (url.regionMatches(true, 0, "rtsp://", 0, 7)) return snapshotRtsp(url, user, pass);
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new java.net.URL(url).openConnection();
                c.setConnectTimeout(5000); c.setReadTimeout(8000); c.setInstanceFollowRedirects(true);
                if (user != null && !user.isEmpty()) {
                    String cred = user + ":" + (pass == null ? "" : pass);
                    c.setRequestProperty("Authorization", "Basic " +
                        android.util.Base64.encodeToString(cred.getBytes("UTF-8"), android.util.Base64.NO_WRAP));
                }
                if (c.getResponseCode() != 200) return "";
                InputStream is = c.getInputStream();
                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[16384]; int n;
                while ((n = is.read(buf)) > 0) { bos.write(buf, 0, n); if (bos.size() > 4 * 1024 * 1024) return ""; }
                return android.util.Base64.encodeToString(bos.toByteArray(), android.util.Base64.NO_WRAP);
            } catch (Exception e) { return ""; }
            finally { if (c != null) c.disconnect(); }
        }

        /** Captura o 1º frame de vídeo de uma webcam RTSP via ExoPlayer (RTP sobre TCP),
         *  decodificado num Surface de ImageReader e convertido pra JPEG. Bloqueia o caller
         *  até 14 s. */
        String snapshotRtsp(String url, String user, String pass) {
            String fullUrl = url;
            if (user != null && !user.isEmpty() && !url.contains("@")) {
                fullUrl = "rtsp://" + user + ":" + (pass == null ? "" : pass) + "@" + url.substring(7);
            }
            final String uri = fullUrl;
            final java.util.concurrent.atomic.AtomicReference<String> result = new java.util.concurrent.atomic.AtomicReference<>("");
            final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
            runOnUiThread(() -> {
                try {
                    final android.media.ImageReader ir = android.media.ImageReader.newInstance(1280, 720, android.graphics.ImageFormat.YUV_420_888, 2);
                    final Handler h = new Handler(Looper.getMainLooper());
                    final androidx.media3.exoplayer.ExoPlayer ep = new androidx.media3.exoplayer.ExoPlayer.Builder(MainActivity.this).build();
                    ir.setOnImageAvailableListener(reader -> {
                        android.media.Image img = null;
                        try {
                            img = reader.acquireLatestImage();
                            if (img != null && result.get().isEmpty()) {
                                try { result.set(yuv420ToJpegB64(img)); } catch (Throwable e) { Log.e("cam-rtsp", "yuv err " + e); }
                                latch.countDown();
                            }
                        } catch (Throwable ignored) {
                        } finally {
                            if (img != null) img.close();
                        }
                    }, h);
                    ep.addListener(new androidx.media3.common.Player.Listener() {
                        @Override public void onPlayerError(androidx.media3.common.PlaybackException e) {
                            Log.e("cam-rtsp", "exo err " + e.getErrorCodeName() + " " + e.getMessage());
                            latch.countDown();
                        }
                    });
                    ep.setMediaSource(new androidx.media3.exoplayer.rtsp.RtspMediaSource.Factory().setForceUseRtpTcp(true)
                        .createMediaSource(androidx.media3.common.MediaItem.fromUri(uri)));
                    ep.setVideoSurface(ir.getSurface());
                    ep.prepare(); ep.setPlayWhenReady(true);
                    // cleanup após o frame ou 12 s, sempre na UI thread
                    new Thread(() -> {
                        try { latch.await(12, java.util.concurrent.TimeUnit.SECONDS); } catch (Exception e) {}
                        runOnUiThread(() -> { try { ep.release(); } catch (Throwable t) {} try { ir.close(); } catch (Throwable t) {} });
                    }, "rtsp-cleanup").start();
                } catch (Throwable e) { Log.e("cam-rtsp", "setup err " + e); latch.countDown(); }
            });
            // espera FORA da main thread
            try { latch.await(14, java.util.concurrent.TimeUnit.SECONDS); } catch (Exception e) {}
            return result.get();
        }

        /** Converte frame YUV_420_888 (Image) → NV21 → JPEG base64, respeitando
         *  rowStride/pixelStride dos planos. */
        private String yuv420ToJpegB64(android.media.Image img) {
            int w = img.getWidth(), h = img.getHeight();
            android.media.Image.Plane[] p = img.getPlanes();
            int cw = (w + 1) / 2, ch = (h + 1) / 2;
            byte[] nv = new byte[w * h + cw * 2 * ch];
            // luma, com a rowStride do plane removida
            java.nio.ByteBuffer yBuf = p[0].getBuffer();
            int yStride = p[0].getRowStride();
            int dst = 0;
            for (int row = 0; row < h; row++) { yBuf.position(row * yStride); yBuf.get(nv, dst, w); dst += w; }
            // chroma interleaved V,U (NV21), respeitando rowStride + pixelStride do U
            java.nio.ByteBuffer uBuf = p[1].getBuffer(), vBuf = p[2].getBuffer();
            int uRow = p[1].getRowStride(), uPix = p[1].getPixelStride();
            for (int row = 0; row < ch; row++) {
                int base = row * uRow;
                for (int col = 0; col < cw; col++) {
                    int i = base + col * uPix;
                    nv[dst++] = vBuf.get(i);
                    nv[dst++] = uBuf.get(i);
                }
            }
            android.graphics.YuvImage yuv = new android.graphics.YuvImage(nv,
                android.graphics.ImageFormat.NV21, w, h, null);
            java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
            yuv.compressToJpeg(new android.graphics.Rect(0, 0, w, h), 80, os);
            return android.util.Base64.encodeToString(os.toByteArray(), android.util.Base64.NO_WRAP);
        }

    }

    @Override public void onBackPressed() { /* não sai por gesto */ }

    // ===== Provisionamento remoto =========================================================
    //
    // Mini-servidor HTTP de setup na porta 8090: abrir http://<IP-do-aparelho>:8090 no celular
    // mostra a página de pareamento (servidor + código), repassados à cara web.
    private static final int SETUP_PORT = 8090;

    private ServerSocket setupSocket;

    private void iniciarSetupServer() {
        new Thread(() -> {
            try { setupSocket = new ServerSocket(SETUP_PORT); } catch (Exception e) { return; }
            while (true) {
                Socket s;
                try { s = setupSocket.accept(); } catch (Exception e) {
                    if (setupSocket.isClosed()) return;
                    continue;
                }
                try (Socket so = s) { atenderSetup(so); } catch (Exception ignored) {}
            }
        }, "setup-server").start();
    }

    private void pararSetupServer() {
        try { if (setupSocket != null) setupSocket.close(); } catch (Exception ignored) {}
    }

    private void atenderSetup(Socket s) throws Exception {
        s.setSoTimeout(5000);
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
        String req = in.readLine();
        if (req == null) return;
        boolean post = req.startsWith("POST");
        String h; int len = 0;
        while ((h = in.readLine()) != null && !h.isEmpty()) {
            if (h.toLowerCase().startsWith("content-length:")) {
                try { len = Integer.parseInt(h.substring(15).trim()); } catch (Exception ignored) {}
            }
        }
        String body = "";
        if (post && len > 0 && len < 4096) {
            char[] cb = new char[len]; int off = 0;
            while (off < len) { int n = in.read(cb, off, len - off); if (n < 0) break; off += n; }
            body = new String(cb, 0, off);
        }
        String html = post ? processarSetup(body) : paginaSetup(null);
        byte[] out = html.getBytes("UTF-8");
        OutputStream os = s.getOutputStream();
        os.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n"
                + "Content-Length: " + out.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
        os.write(out);
        os.flush();
    }

    private String processarSetup(String body) {
        java.util.HashMap<String, String> f = new java.util.HashMap<>();
        for (String p : body.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) try { f.put(p.substring(0, i), java.net.URLDecoder.decode(p.substring(i + 1), "UTF-8")); } catch (Exception ignored) {}
        }
        String url = String.valueOf(f.get("url")).replaceAll("[\"'\\\\\\s]", "");
        String code = String.valueOf(f.get("code")).replaceAll("[\"'\\\\\\s]", "");
        if (url.isEmpty() || code.isEmpty() || "null".equals(url) || "null".equals(code)) {
            return paginaSetup("⚠ Preencha o servidor e o código.");
        }
        if (provisionado) {
            return paginaSetup("⚠ Este player JÁ está emparelhado. Para trocar, revogue a credencial no painel — o app volta sozinho à tela de pareamento.");
        }
        // Repassa servidor + código à cara web, que faz o emparelhamento.
        final String js = "window.__spc_remote_provision&&window.__spc_remote_provision(\"" + url + "\",\"" + code + "\")";
        runOnUiThread(() -> web.evaluateJavascript(js, null));
        return paginaSetup("✅ Enviado! O player está emparelhando — o conteúdo deve aparecer no LED em instantes. Se o código estiver errado, gere outro no painel e envie de novo.");
    }

    private String paginaSetup(String aviso) {
        String ip = ipLocal();
        return "<!doctype html><html lang=pt-BR><meta charset=utf-8>"
             + "<meta name=viewport content=\"width=device-width,initial-scale=1\">"
             + "<title>Signage Player — configurar</title><style>"
             + "body{font-family:system-ui,sans-serif;background:#0b1017;color:#f2f4f8;display:flex;justify-content:center;padding:28px 16px}"
             + "main{max-width:430px;width:100%}h1{font-size:22px;font-weight:900}p{color:#94a0b0;font-size:14px;line-height:1.5}"
             + "input{width:100%;box-sizing:border-box;padding:13px;margin:6px 0;border-radius:9px;border:1px solid #2a3a52;background:#101826;color:#f2f4f8;font-size:16px}"
             + "button{width:100%;padding:13px;margin-top:10px;border:0;border-radius:999px;background:#3ddc97;color:#04120c;font-size:16px;font-weight:800}"
             + ".aviso{margin:10px 0;padding:10px 12px;border-radius:9px;background:#ffffff12;font-size:14px}"
             + "</style><main>"
             + "<h1>📺 Signage Player</h1><p>Este aparelho (" + (ip == null ? "?" : ip) + ") é um player de mídia. "
             + "Crie um <b>código de emparelhamento</b> no painel (Dispositivos → Emparelhar) e informe abaixo.</p>"
             + (aviso == null ? "" : "<div class=aviso>" + aviso + "</div>")
             + "<form method=post action=/><input name=url placeholder=\"painel.suaempresa.com (https automático)\" required>"
             + "<input name=code placeholder=\"Código de emparelhamento\" required><button>Emparelhar</button></form>"
             + "<div class=aviso style=\"margin-top:18px\"><b>Modo grátis (app Sender)</b><br>Sem crédito, use o app <b>Sender</b> "
             + "na mesma rede (IP <b>" + (ip == null ? "?" : ip) + "</b>).<br>Senha padrão <b>000000</b>; se você definiu "
             + "outra no painel, use a do painel.</div>"
             + "</main></html>";
    }

    /** IP v4 do aparelho: o da rota padrão ou, sem ela, o 1º IPv4 de rede privada das interfaces. */
    private String ipLocal() {
        String ip = ipDaRotaPadrao();
        if (ip != null) return ip;
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs != null && ifs.hasMoreElements()) {
                Enumeration<InetAddress> addrs = ifs.nextElement().getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) return a.getHostAddress();
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /** IP local da rota padrão: "conecta" um socket UDP (nenhum pacote sai) e lê o endereço de origem. */
    private static String ipDaRotaPadrao() {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.connect(InetAddress.getByName(System.getProperty("signage.rota", "8.8.8.8")), 53);
            InetAddress local = socket.getLocalAddress();
            if (local instanceof Inet4Address && !local.isAnyLocalAddress() && !local.isLoopbackAddress()) {
                return local.getHostAddress();
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            if (socket != null) socket.close();
        }
    }

    /** IP v4 do aparelho: o da rota padrão ou, sem ela, o 1º IPv4 não-loopback das interfaces. */
    private static String ipLocalV4() {
        String ip = ipDaRotaPadrao();
        if (ip != null) return ip;
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs.hasMoreElements()) {
                Enumeration<InetAddress> addrs = ifs.nextElement().getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (!a.isLoopbackAddress() && a instanceof Inet4Address) return a.getHostAddress();
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    // =================================================================================
    // MODO LOCAL FREEMIUM — Sender
    // =================================================================================

    static final String SENHA_PADRAO = "000000";

    private UdpDiscoveryServer udpDiscovery;
    private NsdServiceHelper nsdHelper;
    private VideoHttpServer videoServer;

    /** Sobe o servidor HTTP na porta 5000 com a senha do Sender; chamadas de fila e mudanças
     *  nos vídeos locais voltam pra cara web. */
    private void iniciarVideoServer() {
        try {
            videoServer = new VideoHttpServer(this, 5000, senhaLocal(), new VideoHttpServer.Listener() {
                @Override
                public void onFilaChamada(int senha, int guiche) {
                    runOnUiThread(() -> {
                        if (web != null) {
                            web.evaluateJavascript("window.__spc_senha&&window.__spc_senha(" + senha + ","
                                    + guiche + ");", null);
                        }
                    });
                }

                @Override
                public void onVideosChanged() {
                    runOnUiThread(() -> {
                        if (modoLocal()) {
                            String pagina = temVideoLocal() ? "local.html" : "index.html";
                            if (!("https://appassets.androidhost/" + pagina).equals(urlCarregada)) {
                                carregar(pagina);
                                return;
                            }
                        } else {
                            avaliarFallbackNuvem();
                        }
                        if (web != null) {
                            web.evaluateJavascript("window.LocalMode&&window.LocalMode.reload&&window.LocalMode.reload();", null);
                        }
                    });
                }

                @Override
                public boolean isVazio() {
                    return true;
                }
            });
            videoServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        } catch (Exception e) {
            Log.e("Freemium", "erro iniciando VideoHttpServer", e);
        }
    }

    private String senhaLocal() {
        return getSharedPreferences("freemium", MODE_PRIVATE).getString("sender_senha", SENHA_PADRAO);
    }
}
