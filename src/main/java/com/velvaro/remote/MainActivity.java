/*
 * Runs the phone side of a remote support session from three buttons: one opens the Wi-Fi
 * settings, one starts a session and one ends it. Starting a session shows a random six-digit code
 * and starts RemoteService in the foreground. A worker thread then connects to the relay, sends
 * the code and checks the hello line it gets back. If the check passes, it answers with this
 * side's key, runs each opened line as JavaScript in the WebView and sends back the sealed result.
 * The sock field marks a live session, and remote, end and close all synchronize on the activity
 * to read or clear it.
 */
package com.velvaro.remote;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 메인 화면: Wi-Fi 설정, 원격지원(이 폰이 A=현장), 끊기. 중계와는 UTF-8 한 줄 한 메시지. */
public class MainActivity extends Activity {
    /**
     * sock is non-null exactly while a session runs; remote sets it and only close clears it.
     */
    WebView web; TextView code,status,log; Socket sock;
    /**
     * With one thread, sealed results go out in the order the evaluateJavascript callbacks arrive.
     */
    final ExecutorService send=Executors.newSingleThreadExecutor(); // 결과 전송은 메인 스레드 밖에서
    @Override protected void onCreate(Bundle b){
        super.onCreate(b); setContentView(R.layout.activity_main);
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},0);
        web=findViewById(R.id.web); web.getSettings().setJavaScriptEnabled(true); web.setWebViewClient(new WebViewClient());
        code=findViewById(R.id.code); status=findViewById(R.id.status); log=findViewById(R.id.log);
        findViewById(R.id.btnWifi).setOnClickListener(v->startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)));
        findViewById(R.id.btnRemote).setOnClickListener(v->remote());
        findViewById(R.id.btnStop).setOnClickListener(v->{ close(); status.setText("끊김"); log("끊김"); });
    }
    synchronized void remote(){
        if(sock!=null) return; // 세션 중이면 새로 시작하지 않음
        // nextInt(1000000) gives 0 to 999999, and %06d pads it, so 42 becomes "000042" and the
        // code is always six digits.
        String epc=String.format("%06d",new SecureRandom().nextInt(1000000));
        code.setText(epc); log("코드 "+epc+" (통화로 본사에 불러 주세요)");
        startForegroundService(new Intent(this,RemoteService.class)); log("서비스 시작");
        // The socket is recorded before it connects, so a Stop tap during the connect closes it
        // and the connect fails.
        Socket s=new Socket(); sock=s;
        new Thread(()->run(s,epc)).start();
    }
    void run(Socket s,String epc){
        String why="연결 끝남";
        try{
            // The relay string is split at its last colon, so "host:7700" gives host "host" and
            // port 7700; with no colon, c is -1, substring throws and the catch logs it.
            String relay=getString(R.string.relay); int c=relay.lastIndexOf(':');
            s.connect(new InetSocketAddress(relay.substring(0,c),Integer.parseInt(relay.substring(c+1))));
            BufferedReader in=new BufferedReader(new InputStreamReader(s.getInputStream(),StandardCharsets.UTF_8));
            PrintWriter out=new PrintWriter(new OutputStreamWriter(s.getOutputStream(),StandardCharsets.UTF_8),true);
            out.println(epc); log("중계 "+relay+" 연결, 코드 보냄");
            // If the relay closes first, readLine returns null and split throws; fewer than five
            // fields throws on indexing. Both land in the catch.
            String[] h=in.readLine().split(" "); // pass hp2 eb2 hq sig
            log("hello 받음");
            RbCrypto.Pass p=RbCrypto.checkHello(h[0],h[1],h[2],Long.parseLong(h[3]),h[4],epc,System.currentTimeMillis()/1000);
            // The return still runs finally, so end shows p.why as the status.
            if(!p.ok){ why=p.why; log("출입증 거부"); return; }
            RbCrypto.Session ss=RbCrypto.startA(p.eb,epc); out.println(ss.ea());
            String on="직원 "+p.staff+" 연결됨"; runOnUiThread(()->status.setText(on)); log(on);
            // The loop ends when the relay closes the stream, or when close() shuts the socket and
            // readLine throws.
            for(String l;(l=in.readLine())!=null;){
                String js=ss.open(l);
                // A refused line is skipped without ending the session.
                if(js==null){ log("버림 (재생/위조)"); continue; }
                log("스크립트 실행");
                // evaluateJavascript is called on the UI thread and its callback runs there too,
                // so sealing and writing are handed to the send executor.
                runOnUiThread(()->web.evaluateJavascript(js,r->send.execute(()->{
                    try{ out.println(ss.seal(r)); log("결과 보냄"); }catch(Exception e){ log("봉인 오류 "+e.getMessage()); }
                })));
            }
        }catch(Exception e){ log("오류 "+e); }
        finally{ end(s,why); }
    }
    /** 연결이 끝남: 끊기가 이미 닫은 게 아니면 닫고 알림. */
    synchronized void end(Socket s,String why){
        // After a Stop tap, sock is null or belongs to a newer session, so nothing happens and the
        // "끊김" status stays.
        if(sock!=s) return;
        close(); runOnUiThread(()->status.setText(why)); log(why);
    }
    synchronized void close(){
        // Closing the socket also unblocks the worker's readLine.
        try{ if(sock!=null) sock.close(); }catch(Exception e){}
        sock=null; stopService(new Intent(this,RemoteService.class));
    }
    void log(String t){ runOnUiThread(()->log.append(t+"\n")); }
}
