package com.velvaro.remote;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;

/**
 * STAND-IN for the relay server and HQ's admin console (side B), which can't be had here. It holds
 * no company key, so the phone refuses every pass it sends.
 * Start: java -cp target/classes:target/test-classes com.velvaro.remote.Hq PORT PASS(B64URL)
 * It takes one phone's connection, reads the code and answers with a hello: pass hp2 eb2 hq sig.
 * When the phone answers with its ea, each line typed here is sealed and sent, and each reply is
 * opened and printed.
 */
public class Hq {
    public static void main(String[] a) throws Exception{
        try(ServerSocket srv=new ServerSocket(Integer.parseInt(a[0]))){
            System.out.println("HQ 대기 중, 포트 "+a[0]);
            Socket s=srv.accept();
            BufferedReader in=new BufferedReader(new InputStreamReader(s.getInputStream(),StandardCharsets.UTF_8));
            PrintWriter out=new PrintWriter(new OutputStreamWriter(s.getOutputStream(),StandardCharsets.UTF_8),true);
            String epc=in.readLine(); System.out.println("코드 "+epc);
            KeyPair eb=RbCrypto.gen(); out.println(hello(a[1],eb,epc));
            String ea=in.readLine(); System.out.println("폰: "+(ea==null?"연결 끊음":ea));
            if(ea==null) return;
            RbCrypto.Session ses=RbCrypto.startB(eb,RbCrypto.unb64u(ea),epc);
            new Thread(()->{
                try{ for(String l;(l=in.readLine())!=null;) System.out.println("폰: "+ses.open(l)); }catch(Exception e){}
                System.out.println("폰: 연결 끊음"); System.exit(0);
            }).start();
            BufferedReader con=new BufferedReader(new InputStreamReader(System.in,StandardCharsets.UTF_8));
            for(String l;(l=con.readLine())!=null;) out.println(ses.seal(l));
            s.close();
        }
    }

    /** A real hello for code epc: a new holder key signs RB_TAG, epc, eb2 and u32(hq). */
    static String hello(String pass,KeyPair eb,String epc) throws Exception{
        KeyPair holder=RbCrypto.gen();
        byte[] hp2=RbCrypto.pub65((ECPublicKey)holder.getPublic()), eb2=RbCrypto.pub65((ECPublicKey)eb.getPublic());
        long hq=System.currentTimeMillis()/1000;
        Signature sg=Signature.getInstance("SHA256withECDSA"); sg.initSign(holder.getPrivate());
        sg.update(RbCrypto.cat(RbCrypto.RB_TAG.getBytes(StandardCharsets.US_ASCII),epc.getBytes(StandardCharsets.US_ASCII),eb2,RbCrypto.u32(hq)));
        return pass+" "+RbCrypto.b64u(hp2)+" "+RbCrypto.b64u(eb2)+" "+hq+" "+RbCrypto.b64u(RbCrypto.rs(sg.sign()));
    }
}
