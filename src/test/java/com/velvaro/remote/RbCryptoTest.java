/*
 * Tests RbCrypto: that two sessions built from one key exchange open each other's sealed messages,
 * and which messages open refuses. It also checks the reason strings checkHello gives for bad
 * hello fields, and that rs output from a real ECDSA signature passes verify. Both sessions come
 * from pair, bound to the fixed code EPC.
 */
package com.velvaro.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

public class RbCryptoTest {
    static final String EPC="123456";
    /** A pass of the right shape whose company signature is not the company's. */
    static String pass(int version,int keyId){ byte[] p=new byte[79]; p[0]=(byte)version; p[1]=(byte)keyId; p[6]=1; Arrays.fill(p,15,79,(byte)1); return RbCrypto.b64u(p); }

    /**
     * A is started from B's public key, and B from A's decoded ea, both with the same EPC.
     */
    static RbCrypto.Session[] pair() throws Exception{
        KeyPair eb=RbCrypto.gen();
        RbCrypto.Session a=RbCrypto.startA(RbCrypto.pub65((ECPublicKey)eb.getPublic()),EPC);
        return new RbCrypto.Session[]{a,RbCrypto.startB(eb,RbCrypto.unb64u(a.ea()),EPC)};
    }

    @Test public void sessionsAgreeBothWays() throws Exception{
        RbCrypto.Session[] s=pair();
        assertEquals("document.title",s[1].open(s[0].seal("document.title")));
        assertEquals("\"원격\"",s[0].open(s[1].seal("\"원격\"")));
    }

    @Test public void openRefusesReplayOwnAndChanged() throws Exception{
        RbCrypto.Session[] s=pair();
        String m=s[0].seal("1");
        assertEquals("1",s[1].open(m));
        assertNull(s[1].open(m));
        // A session refuses a message it sealed itself.
        assertNull(s[0].open(s[0].seal("2")));
        // Flips the lowest bit of the last decoded byte to test that an altered message is
        // refused.
        String ok=s[0].seal("3"); byte[] bad=Base64.getDecoder().decode(ok); bad[bad.length-1]^=1;
        assertNull(s[1].open(Base64.getEncoder().encodeToString(bad)));
        assertEquals("3",s[1].open(ok)); // a refused message does not move the counter
    }

    /**
     * Replaces one hello field and passes hq as the current time as well, so only the changed
     * field can cause the refusal.
     */
    static String why(String[] hello,int field,String value){
        String[] h=hello.clone(); h[field]=value; long hq=Long.parseLong(h[3]);
        return RbCrypto.checkHello(h[0],h[1],h[2],hq,h[4],EPC,hq).why;
    }

    @Test public void checkHelloRefusals() throws Exception{
        String[] h=Hq.hello(pass(2,1),RbCrypto.gen(),EPC).split(" ");
        assertEquals("회사 서명 틀림 (위조)",why(h,0,h[0]));
        assertEquals("출입증 형식 아님",why(h,0,RbCrypto.b64u(new byte[78])));
        assertEquals("출입증 형식 아님",why(h,0,pass(3,1)));
        assertEquals("키 형식 아님",why(h,1,RbCrypto.b64u(new byte[33])));
        assertEquals("키 형식 아님",why(h,4,RbCrypto.b64u(new byte[63])));
        assertEquals("모르는 회사 키 7",why(h,0,pass(2,7)));
        // A value that isn't base64url fails while decoding, and the reason starts with the
        // check-error prefix.
        assertTrue(why(h,2,"not*b64url").startsWith("확인 오류"));
    }

    @Test public void rsThenDerVerifies() throws Exception{
        KeyPair k=RbCrypto.gen(); byte[] pub=RbCrypto.pub65((ECPublicKey)k.getPublic()), msg="m".getBytes(StandardCharsets.US_ASCII);
        for(int i=0;i<20;i++){ // r and s of varying length and high bit
            Signature s=Signature.getInstance("SHA256withECDSA"); s.initSign(k.getPrivate()); s.update(msg);
            assertTrue(RbCrypto.verify(pub,msg,RbCrypto.rs(s.sign())));
        }
    }
}
