/*
 * Tests the LAN servers that MainActivity starts: the Sender server on port 5000 with its
 * password, video and queue routes, and the UDP discovery reply. They also test the remote setup
 * page on 8090, whose form posts reach the page as a JavaScript call.
 */
package com.elvidex.signage;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/** Os servidores da LAN: o do Sender (5000), a descoberta UDP e o setup remoto (8090). */
@RunWith(RobolectricTestRunner.class)
public class RedeTest extends Casca {
  private static final String VIDEOS = "http://127.0.0.1:5000/videos";
  private static final String SETUP = "http://127.0.0.1:8090/";

  /**
   * True when any script evaluated so far contains the fragment.
   */
  private boolean avaliou(String trecho) { return sombra().scripts.stream().anyMatch(s -> s.contains(trecho)); }

  @Test public void servidorDoSender() throws Exception {
    abrir();
    // A wrong password is refused before any route runs; 000000 is accepted while no Sender
    // password has been set.
    assertEquals("401", http("GET", VIDEOS + "?senha=errada", null)[0]);
    chamar("setModo", "local");
    // Local mode is chosen first, so once the looper runs, uploading the only video switches the
    // page to local.html and deleting it returns to index.html.
    assertEquals("201", http("PUT", VIDEOS + "/a.mp4?senha=000000", "video")[0]);
    assertEquals("[\"a.mp4\"]", http("GET", VIDEOS + "?senha=000000", null)[1]);
    idle();
    assertEquals(BASE + "local.html", url());
    assertEquals("200", http("DELETE", VIDEOS + "/a.mp4?senha=000000", null)[0]);
    idle();
    assertEquals(BASE + "index.html", url());
    assertEquals("200", http("POST", "http://127.0.0.1:5000/fila?senha=000000", "numero=12&guiche=3")[0]);
    idle();
    // The queue call reaches the page as __spc_senha(numero,guiche).
    assertTrue(avaliou("__spc_senha(12,3)"));
    assertEquals("400", http("POST", "http://127.0.0.1:5000/fila?senha=000000", "numero=x&guiche=3")[0]);
  }

  @Test public void senhaDoSender() throws Exception {
    abrir();
    chamar("setSenderSenha", " ab-12 ");
    // The password is stored with its spaces and hyphen removed, and setting an empty one goes
    // back to accepting 000000.
    assertEquals("ab12", RuntimeEnvironment.getApplication()
        .getSharedPreferences("freemium", Context.MODE_PRIVATE).getString("sender_senha", ""));
    assertEquals("200", http("GET", VIDEOS + "?senha=ab12", null)[0]);
    assertEquals("401", http("GET", VIDEOS + "?senha=000000", null)[0]);
    chamar("setSenderSenha", "");
    assertEquals("200", http("GET", VIDEOS + "?senha=000000", null)[0]);
  }

  @Test public void descobertaUdp() throws Exception {
    abrir();
    try (DatagramSocket s = new DatagramSocket()) {
      s.setSoTimeout(5000);
      s.send(new DatagramPacket(new byte[] {'?'}, 1, InetAddress.getLoopbackAddress(), 5000));
      DatagramPacket p = new DatagramPacket(new byte[256], 256);
      s.receive(p);
      // Any datagram gets the JSON reply, and the 5 s timeout stops the test from hanging if none
      // comes.
      assertTrue(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).contains("\"porta\":5000"));
    }
  }

  @Test public void setupRemoto() throws Exception {
    abrir();
    String su = (String) chamar("setupUrl");
    String ip = su.isEmpty() ? "?" : su.substring(7, su.lastIndexOf(':'));
    String pagina = http("GET", SETUP, null)[1];
    assertTrue(pagina.contains("<form method=post") && pagina.contains("(" + ip + ")"));
    assertTrue(http("POST", SETUP, "url=&code=123")[1].contains("Preencha"));
    idle();
    assertFalse(avaliou("__spc_remote_provision"));
    http("POST", SETUP, "url=%22painel.x%22&code=AB+%27C");
    idle();
    // The double quotes around the URL and the space and apostrophe in the code are dropped before
    // the values reach __spc_remote_provision. An empty URL only gets the "Preencha" reply.
    assertTrue(avaliou("__spc_remote_provision(\"painel.x\",\"ABC\")"));
    chamar("setProvisioned", "true");
    // Once provisioned, posts get the "emparelhado" reply.
    assertTrue(http("POST", SETUP, "url=painel.x&code=XYZ")[1].contains("emparelhado"));
  }
}
