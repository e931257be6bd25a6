package com.elvidex.signage;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

/**
 * Descoberta na LAN: escuta datagramas UDP na porta 5000 e responde a cada um, ao remetente, com
 * uma linha JSON com o IP do player e a porta do servidor HTTP do Sender.
 */
public class UdpDiscoveryServer {

  static final int PORTA = 5000;

  private final String ip;
  private DatagramSocket socket;

  public UdpDiscoveryServer(String ip) { this.ip = ip; }

  public void start() throws Exception {
    socket = new DatagramSocket(PORTA);
    final DatagramSocket so = socket;
    byte[] resposta = ("{\"ip\":" + (ip == null ? "null" : "\"" + ip + "\"") + ",\"porta\":" + PORTA + "}\n")
        .getBytes(StandardCharsets.UTF_8);
    new Thread(() -> {
      byte[] buf = new byte[1024];
      while (!so.isClosed()) {
        try {
          DatagramPacket p = new DatagramPacket(buf, buf.length);
          so.receive(p);
          so.send(new DatagramPacket(resposta, resposta.length, p.getSocketAddress()));
        } catch (Exception ignored) {}
      }
    }, "udp-discovery").start();
  }

  public void stop() {
    if (socket != null) socket.close();
  }
}
