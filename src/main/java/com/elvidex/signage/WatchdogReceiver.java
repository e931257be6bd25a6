package com.elvidex.signage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Cão de guarda no relógio de parede: um alarme setAndAllowWhileIdle que, a cada disparo,
 * se reagenda e sobe a activity. Agendado no onStart da activity e cancelado no onStop.
 */
public class WatchdogReceiver extends BroadcastReceiver {

  static final String ACAO = "com.elvidex.signage.WATCHDOG";
  static final long INTERVALO_MS = 120_000;  // 2 min
  private static final int REQ = 43;         // canal próprio: o da volta pós-pausa é o 42

  private static PendingIntent pending(Context ctx) {
    Intent i = new Intent(ctx, WatchdogReceiver.class).setAction(ACAO);
    return PendingIntent.getBroadcast(ctx, REQ, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** Idempotente: reagendar substitui o alarme pendente. */
  static void agendar(Context ctx) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    long quando = System.currentTimeMillis() + INTERVALO_MS;
    try {
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quando, pending(ctx));
    } catch (Exception ignore) {}
  }

  static void cancelar(Context ctx) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    try { am.cancel(pending(ctx)); } catch (Exception ignore) {}
  }

  @Override public void onReceive(Context ctx, Intent intent) {
    // Ordem importa: reagenda ANTES de subir a activity — se ela não conseguir, a cadeia de
    // retentativas não pode depender do sucesso dela.
    agendar(ctx);
    Intent i = new Intent(ctx, MainActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    try { ctx.startActivity(i); } catch (Exception ignore) {}
  }
}
