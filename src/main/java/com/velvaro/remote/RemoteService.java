/*
 * Keeps the app in the foreground while remote support runs. Each start creates a low-importance
 * channel and posts an ongoing notification whose tap opens MainActivity. It then promotes the
 * service with the connected-device type.
 */
package com.velvaro.remote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

/** 원격지원 중 포그라운드 서비스 */
public class RemoteService extends Service {
    static final String CH="remote";
    @Override public int onStartCommand(Intent i,int f,int s){
        NotificationManager nm=getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not make a duplicate, so repeated starts
        // are harmless.
        nm.createNotificationChannel(new NotificationChannel(CH,"원격지원 중",NotificationManager.IMPORTANCE_LOW));
        PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE);
        Notification n=new Notification.Builder(this,CH)
            .setContentTitle("비상통화 원격지원 중").setContentText("끝내려면 앱에서 [끊기]")
            .setSmallIcon(android.R.drawable.stat_sys_upload).setContentIntent(open).setOngoing(true).build();
        // Notification id 1 is reused, so each start replaces the same notification.
        startForeground(1,n,ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        // If the system kills the service, it is not restarted.
        return START_NOT_STICKY;
    }
    /**
     * Binding is not supported.
     */
    @Override public IBinder onBind(Intent i){ return null; }
}
