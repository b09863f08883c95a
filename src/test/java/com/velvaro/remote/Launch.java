/*
 * Drives MainActivity under Robolectric by clicking each view id listed in the taps property. It
 * then prints the three text views, the activity and service intents the app asked for, and the
 * foreground notification of a separately started RemoteService. It asserts nothing; the printed
 * output is the result.
 */
package com.velvaro.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

/**
 * Starts the app in Robolectric, its host here, as the launcher and the system would: taps each
 * view named in -Dtaps (ids, comma-separated) and prints what the app shows and asks for.
 * mvn -q test -Dtest=Launch -Dtaps=btnWifi,btnRemote,btnStop
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void launch() throws Exception{
        MainActivity a=Robolectric.buildActivity(MainActivity.class).setup().get();
        // An unset property gives the single empty string, which the next line skips.
        for(String t:System.getProperty("taps","").split(",")){
            if(t.isEmpty()) continue;
            System.out.println("탭 "+t);
            a.findViewById(a.getResources().getIdentifier(t,"id",a.getPackageName())).performClick();
            // Waits three seconds in 100 ms steps and drains the main looper each time, so views
            // updated from the worker thread through runOnUiThread show their new text.
            for(int i=0;i<30;i++){ Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
            System.out.println("  status: "+((TextView)a.findViewById(R.id.status)).getText());
        }
        for(int id:new int[]{R.id.code,R.id.status,R.id.log})
            System.out.println(a.getResources().getResourceEntryName(id)+": "+((TextView)a.findViewById(id)).getText());
        ShadowApplication app=shadowOf(a.getApplication());
        // Each getNext call removes one recorded intent, so these loops drain the queues until
        // they return null.
        for(Intent i;(i=app.getNextStartedActivity())!=null;) System.out.println("activity asked: "+i);
        for(Intent i;(i=app.getNextStartedService())!=null;) System.out.println("service started: "+i.getComponent().getClassName());
        for(Intent i;(i=app.getNextStoppedService())!=null;) System.out.println("service stopped: "+i.getComponent().getClassName());
        // Starting a service from the app only records its intent here, so the service is built
        // and started directly to get its notification.
        RemoteService s=Robolectric.buildService(RemoteService.class).create().startCommand(0,1).get();
        Notification n=shadowOf(s).getLastForegroundNotification();
        System.out.println("notification: "+n.extras.getString(Notification.EXTRA_TITLE)+" / "+n.extras.getString(Notification.EXTRA_TEXT));
    }
}
