/*
 * Tests MainActivity under Robolectric, with a local ServerSocket on port 7700 acting as the relay
 * the activity connects to. The tests cover the Wi-Fi button, a hello refused because its pass
 * signature is forged, and Stop ending a running session. These tests rely on the relay string
 * resource pointing at this listener.
 */
package com.velvaro.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity a; ShadowApplication app;
    @Before public void setUp(){ a=Robolectric.buildActivity(MainActivity.class).setup().get(); app=shadowOf(a.getApplication()); }
    String text(int id){ return ((TextView)a.findViewById(id)).getText().toString(); }
    void tap(int id){ a.findViewById(id).performClick(); }
    static String name(Intent i){ return i==null?null:i.getComponent().getClassName(); }
    /**
     * With a ten-second read timeout, a test fails instead of hanging when the phone sends
     * nothing.
     */
    static BufferedReader reader(Socket s) throws Exception{ s.setSoTimeout(10000); return new BufferedReader(new InputStreamReader(s.getInputStream(),StandardCharsets.UTF_8)); }

    @Test public void wifiOpensSettings(){
        tap(R.id.btnWifi);
        assertEquals(Settings.ACTION_WIFI_SETTINGS,app.getNextStartedActivity().getAction());
    }

    @Test public void remoteShowsCodeAndRefusesForgedPass() throws Exception{
        try(ServerSocket relay=new ServerSocket(7700)){
            relay.setSoTimeout(10000);
            tap(R.id.btnRemote);
            String code=text(R.id.code);
            assertTrue(code.matches("\\d{6}"));
            assertEquals(RemoteService.class.getName(),name(app.getNextStartedService()));
            Socket s=relay.accept(); BufferedReader in=reader(s);
            assertEquals(code,in.readLine());
            // pass(2,1) has the right shape but no real company signature, so the phone refuses it
            // with the forgery reason.
            new PrintWriter(s.getOutputStream(),true).println(Hq.hello(RbCryptoTest.pass(2,1),RbCrypto.gen(),code));
            // Polls up to 100 times at 50 ms, idling the main looper so the worker's status update
            // gets applied.
            for(int i=0;i<100&&text(R.id.status).isEmpty();i++){ Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
            assertEquals("회사 서명 틀림 (위조)",text(R.id.status));
            // The refusal goes through end and close, which stop the service.
            assertEquals(RemoteService.class.getName(),name(app.getNextStoppedService()));
        }
    }

    @Test public void stopEndsTheSession() throws Exception{
        try(ServerSocket relay=new ServerSocket(7700)){
            relay.setSoTimeout(10000);
            tap(R.id.btnRemote);
            String code=text(R.id.code);
            BufferedReader in=reader(relay.accept());
            assertEquals(code,in.readLine());
            tap(R.id.btnRemote); // a second tap while the session runs starts nothing new
            assertEquals(code,text(R.id.code));
            // The first call takes the one recorded start and the second proves the extra tap
            // started nothing.
            app.getNextStartedService(); assertNull(app.getNextStartedService());
            tap(R.id.btnStop);
            assertEquals("끊김",text(R.id.status));
            assertEquals(RemoteService.class.getName(),name(app.getNextStoppedService()));
            // Stop closed the phone's socket, so the relay side reads end of stream.
            assertNull(in.readLine());
        }
    }
}
