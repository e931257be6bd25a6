/*
 * Serves the Sender app over HTTP: it lists, uploads and deletes video files in the videos folder
 * under filesDir, reports status and forwards queue calls to the Listener. serve wraps atender so
 * every outcome carries the CORS header, including exceptions turned into 500 responses. atender
 * checks the password first, then routes by method and path. The password is volatile so a
 * setSenha call from another thread applies to the next request.
 */
package com.elvidex.signage;

import android.content.Context;

import org.json.JSONArray;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Servidor HTTP da porta 5000 para o app Sender: vídeos locais (filesDir/videos) e chamadas de
 * fila. Toda requisição leva a senha do Sender no parâmetro "senha".
 */
public class VideoHttpServer extends NanoHTTPD {

  /** O que o servidor devolve à casca. */
  public interface Listener {
    void onFilaChamada(int senha, int guiche);
    void onVideosChanged();
    boolean isVazio();
  }

  private final File pasta;
  private final Listener listener;
  private volatile String senha;

  public VideoHttpServer(Context ctx, int porta, String senha, Listener listener) {
    super(porta);
    this.pasta = new File(ctx.getFilesDir(), "videos");
    this.senha = senha;
    this.listener = listener;
  }

  public void setSenha(String senha) { this.senha = senha; }

  @Override public Response serve(IHTTPSession s) {
    Response r;
    try {
      r = atender(s);
    } catch (Exception e) {
      r = texto(Response.Status.INTERNAL_ERROR, "erro: " + e.getMessage());
    }
    r.addHeader("Access-Control-Allow-Origin", "*");
    return r;
  }

  private Response atender(IHTTPSession s) throws Exception {
    Map<String, String> corpo = new HashMap<>();
    // The body must be parsed before the parameters are read. For POST, NanoHTTPD merges form
    // fields such as numero=12&guiche=3 into getParms. For PUT it writes the body to a temporary
    // file whose path goes under "content".
    if (s.getMethod() == Method.PUT || s.getMethod() == Method.POST) s.parseBody(corpo);
    Map<String, String> p = s.getParms();
    // Checked before routing, so a wrong or absent password yields 401 even for unknown paths.
    if (!senha.equals(p.get("senha"))) return texto(Response.Status.UNAUTHORIZED, "senha inválida");
    String uri = s.getUri();
    Method m = s.getMethod();
    if (m == Method.GET && uri.equals("/videos")) {
      return json(new JSONArray(Arrays.asList(videos())).toString());
    }
    if (m == Method.GET && uri.equals("/status")) {
      return json("{\"vazio\":" + listener.isVazio() + ",\"videos\":" + videos().length + "}");
    }
    if (m == Method.POST && uri.equals("/fila")) {
      int numero, guiche;
      try {
        // A missing field becomes the string "null" through String.valueOf and fails parsing, so
        // it gets a 400 just as "x" does.
        numero = Integer.parseInt(String.valueOf(p.get("numero")).trim());
        guiche = Integer.parseInt(String.valueOf(p.get("guiche")).trim());
      } catch (NumberFormatException e) {
        return texto(Response.Status.BAD_REQUEST, "numero e guiche inteiros");
      }
      listener.onFilaChamada(numero, guiche);
      return texto(Response.Status.OK, "ok");
    }
    if (uri.startsWith("/videos/") && uri.length() > 8) {
      // Cuts off the 8-character prefix "/videos/", and getName keeps only the last path segment,
      // so "/videos/a.mp4" maps to pasta/a.mp4.
      File f = new File(pasta, new File(uri.substring(8)).getName());
      if (m == Method.PUT) {
        pasta.mkdirs();
        Files.copy(Paths.get(corpo.get("content")), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        listener.onVideosChanged();
        return texto(Response.Status.CREATED, "ok");
      }
      if (m == Method.DELETE) {
        // Answers 404 both when no such file exists and when deletion fails; the listener is told
        // only on success.
        if (!f.isFile() || !f.delete()) return texto(Response.Status.NOT_FOUND, "não há esse vídeo");
        listener.onVideosChanged();
        return texto(Response.Status.OK, "ok");
      }
    }
    return texto(Response.Status.NOT_FOUND, "não encontrado");
  }

  private String[] videos() {
    // listFiles gives null while the folder does not exist yet, which ends as an empty array.
    File[] fs = pasta.listFiles(File::isFile);
    String[] nomes = new String[fs == null ? 0 : fs.length];
    for (int i = 0; i < nomes.length; i++) nomes[i] = fs[i].getName();
    Arrays.sort(nomes);
    return nomes;
  }

  private static Response texto(Response.Status st, String msg) {
    return newFixedLengthResponse(st, "text/plain; charset=utf-8", msg);
  }

  private static Response json(String corpo) {
    return newFixedLengthResponse(Response.Status.OK, "application/json", corpo);
  }
}
