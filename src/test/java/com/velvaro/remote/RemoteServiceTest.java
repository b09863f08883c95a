/*
 * Starts RemoteService and checks that onStartCommand returns START_NOT_STICKY and that it posts
 * an ongoing foreground notification. The test also checks the notification's title, its text, its
 * "remote" channel and a content intent that opens MainActivity.
 */
package com.velvaro.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {
    @Test public void foregroundNotificationOpensMainActivity(){
        RemoteService s=Robolectric.setupService(RemoteService.class);
        assertEquals(Service.START_NOT_STICKY,s.onStartCommand(new Intent(),0,1));
        Notification n=shadowOf(s).getLastForegroundNotification();
        assertEquals("비상통화 원격지원 중",n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("끝내려면 앱에서 [끊기]",n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((n.flags&Notification.FLAG_ONGOING_EVENT)!=0);
        assertEquals("remote",n.getChannelId());
        assertEquals(MainActivity.class.getName(),shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
