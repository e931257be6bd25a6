package com.elvidex.signage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Serviço em foreground iniciado pela MainActivity: mantém o processo do player vivo com a
 * notificação do app. Ninguém se liga a ele.
 */
public class ReceiverService extends Service {

  private static final String CANAL = "signage";
  private static final int NOTIFICACAO = 1;

  @Override public void onCreate() {
    super.onCreate();
    String nome = getString(R.string.app_name);
    getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel(CANAL, nome, NotificationManager.IMPORTANCE_LOW));
    Notification n = new Notification.Builder(this, CANAL)
        .setContentTitle(nome)
        .setSmallIcon(R.drawable.ic_launcher)
        .build();
    startForeground(NOTIFICACAO, n);
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }
}
