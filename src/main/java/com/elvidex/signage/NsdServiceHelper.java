/*
 * Publishes the player's HTTP port on the local network as a DNS-SD service named after the device
 * model, through the system NsdManager. register builds the service record and keeps the listener
 * it hands to the manager. unregister passes that same listener back, so it withdraws only what
 * the last successful register started. Errors, whether thrown or reported through the callbacks,
 * are only logged.
 */
package com.elvidex.signage;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.util.Log;

/**
 * Anuncia o servidor HTTP do player (porta do Sender) na LAN via Network Service Discovery.
 * Falhas só vão pro log.
 */
public class NsdServiceHelper {

  /**
   * Package-visible so the tests can rebuild the same lookup key.
   */
  static final String TIPO = "_http._tcp.";
  private static final String TAG = "NSD";

  private final NsdManager nsd;
  private NsdManager.RegistrationListener listener;

  public NsdServiceHelper(Context ctx) {
    nsd = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
  }

  public void register(int porta) {
    NsdServiceInfo info = new NsdServiceInfo();
    info.setServiceName("Signage-" + Build.MODEL);
    info.setServiceType(TIPO);
    info.setPort(porta);
    listener = new NsdManager.RegistrationListener() {
      @Override public void onServiceRegistered(NsdServiceInfo s) { Log.i(TAG, "anunciado: " + s.getServiceName()); }
      @Override public void onRegistrationFailed(NsdServiceInfo s, int erro) { Log.e(TAG, "falha ao anunciar: " + erro); }
      @Override public void onServiceUnregistered(NsdServiceInfo s) {}
      @Override public void onUnregistrationFailed(NsdServiceInfo s, int erro) { Log.e(TAG, "falha ao retirar: " + erro); }
    };
    try {
      nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener);
    } catch (Exception e) {
      Log.e(TAG, "erro anunciando", e);
      // Cleared on failure so a later unregister does nothing instead of withdrawing a
      // registration that never began.
      listener = null;
    }
  }

  public void unregister() {
    if (listener == null) return;
    try { nsd.unregisterService(listener); } catch (Exception e) { Log.e(TAG, "erro retirando", e); }
    listener = null;
  }
}
