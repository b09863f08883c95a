/*
 * Checks a remote helper's hello and then runs an end-to-end encrypted session, using only
 * standard Java crypto. The company signs a 79-byte pass that binds a staff key hp2, and that
 * staff key signs B's ephemeral key eb2 together with epc and B's claimed time. After the hello
 * checks out, A calls startA with eb and must deliver ea() to B, and B calls startB with its own
 * eb key pair. Both sides derive the same AES key from the ECDH secret, and each Session then
 * seals and opens messages with per-direction nonce counters.
 */
package com.velvaro.remote;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** HSC-RB1 원격 E2E: 출입증 검증, ECDH 세션 키, AES-GCM 봉인/개봉 (순수 Java, Android 의존 0). */
public class RbCrypto {
    /**
     * The direction byte goes in the first nonce byte, and A seals with 'A' while opening only
     * 'B', so the two sides never use the same nonce under the shared key.
     */
    static final byte DIR_A='A', DIR_B='B';
    static final String SIGN_TAG="HSC-ADMTOK2", RB_TAG="HSC-RB1";
    /**
     * Both values are in seconds, matching now, iat, exp and hq.
     */
    static final long SKEW_S=600, EARLY_S=600; // ±10분, 발급 10분 전 선확인 허용
    /**
     * The key id in pass[1] is matched against this array, and the index found selects the entry
     * in KEY_HEX.
     */
    static final int[] KEY_IDS={1};
    // 신뢰하는 회사 공개키(비압축 EC 점, 16진) — KEY_IDS와 같은 순서
    static final String[] KEY_HEX={
        "04e813dfbf5f4f10beb893c436e172bc8db47a386aeedfb251b51fe42ca53451d4da9a5e3401526dd4495bea4bf0eec9c63cb6534c73b6a7df1b8eca719a10dd0a"
    };
    /**
     * ok stays false, with why holding the reason, on every failed check; hpub and eb are set only
     * when all checks pass.
     */
    public static class Pass{ public boolean ok; public String why=""; public long staff; public long iat; public long exp; public byte[] hpub; public byte[] eb; }

    /** hello 검증: 회사 서명(출입증) + 직원 서명(신청권) + 유효기간 + 스큐. */
    public static Pass checkHello(String passB64, String hp2B64u, String eb2B64u, long hq, String sigB64u, String epc, long now){
        Pass r=new Pass();
        try{
            // Every input is base64url; unb64u trims whitespace and drops '=' before decoding.
            byte[] pass=unb64u(passB64), hp2=unb64u(hp2B64u), eb2=unb64u(eb2B64u), sig=unb64u(sigB64u);
            // Pass layout: [0] version 2, [1] key id, [2..5] staff, [6] role, [7..10] iat,
            // [11..14] exp, [15..78] raw r||s signature (15 + 64 = 79).
            if(pass.length!=79||pass[0]!=2){ r.why="출입증 형식 아님"; return r; }
            if(hp2.length!=65||eb2.length!=65||sig.length!=64){ r.why="키 형식 아님"; return r; }
            r.staff=be32(pass,2); r.iat=be32(pass,7); r.exp=be32(pass,11);
            // The loop does not break, so a repeated id would select the last match; an unknown id
            // leaves kpub null.
            byte[] kpub=null; for(int i=0;i<KEY_IDS.length;i++) if(KEY_IDS[i]==(pass[1]&0xff)) kpub=unhex(KEY_HEX[i]);
            if(kpub==null){ r.why="모르는 회사 키 "+(pass[1]&0xff); return r; }
            // The company signature covers the tag, the 15-byte header and hp2, so the staff key
            // cannot be swapped onto another pass.
            byte[] msg=cat(SIGN_TAG.getBytes(StandardCharsets.US_ASCII), Arrays.copyOfRange(pass,0,15), hp2);
            if(!verify(kpub,msg,Arrays.copyOfRange(pass,15,79))){ r.why="회사 서명 틀림 (위조)"; return r; }
            if(pass[6]!=1){ r.why="ADMIN 출입증 아님"; return r; }
            // Example: with iat=1000, now=500 passes (500+600 ≥ 1000), but now=300 fails (900 <
            // 1000).
            if(now+EARLY_S<r.iat){ r.why="폰 시계가 발급보다 이름"; return r; }
            if(now>r.exp){ r.why="출입증 기간 끝남"; return r; }
            // hq is the time B claims; it must be within 600 s of this phone's clock either way.
            if(Math.abs(now-hq)>SKEW_S){ r.why="원격 B 시각이 10분 넘게 다름"; return r; }
            // The staff signature ties eb2 to this epc and to hq, encoded as 4 big-endian bytes.
            byte[] m=cat(RB_TAG.getBytes(StandardCharsets.US_ASCII), epc.getBytes(StandardCharsets.US_ASCII), eb2, u32(hq));
            if(!verify(hp2,m,sig)){ r.why="출입증 주인 서명 틀림"; return r; }
            r.hpub=hp2; r.eb=eb2; r.ok=true;
        }catch(Exception e){ r.why="확인 오류 "+e.getMessage(); }
        return r;
    }

    /** 이 폰이 A(현장). eb=B의 임시공개키 → ea 생성 + 세션. */
    public static Session startA(byte[] eb,String epc) throws Exception{
        // A fresh ephemeral P-256 pair is made for each session.
        KeyPair kp=gen(); byte[] ea=pub65((ECPublicKey)kp.getPublic());
        KeyAgreement ka=KeyAgreement.getInstance("ECDH"); ka.init(kp.getPrivate()); ka.doPhase(toPub(eb),true);
        byte[] z=ka.generateSecret();
        // kdf receives eb before ea, the same order startB uses, so both sides get identical keys;
        // only A returns its ea for sending.
        return new Session(kdf(z,epc,eb,ea),b64u(ea),DIR_A,DIR_B);
    }
    /** 이 폰이 B(원격). 받은 A의 임시공개키 ea로 세션 생성. */
    public static Session startB(KeyPair ebKp,byte[] ea,String epc) throws Exception{
        KeyAgreement ka=KeyAgreement.getInstance("ECDH"); ka.init(ebKp.getPrivate()); ka.doPhase(toPub(ea),true);
        return new Session(kdf(ka.generateSecret(),epc,pub65((ECPublicKey)ebKp.getPublic()),ea),"",DIR_B,DIR_A);
    }
    /**
     * HMAC-SHA256 keyed with the ECDH secret gives 32 bytes, which are used directly as the
     * AES-256 key.
     */
    static byte[] kdf(byte[] z,String epc,byte[] eb,byte[] ea) throws Exception{
        Mac m=Mac.getInstance("HmacSHA256"); m.init(new SecretKeySpec(z,"HmacSHA256"));
        return m.doFinal(cat(RB_TAG.getBytes(StandardCharsets.US_ASCII),epc.getBytes(StandardCharsets.US_ASCII),eb,ea));
    }

    public static class Session{
        /**
         * Both counters start at 0, so the first sealed message carries counter 1.
         */
        final byte[] key; final String eaB64; final byte sendDir,recvDir; long sendCtr=0,recvCtr=0;
        Session(byte[] k,String ea,byte s,byte r){key=k;eaB64=ea;sendDir=s;recvDir=r;}
        public String ea(){return eaB64;} // A 쪽 임시공개키(B64URL); B 쪽은 빈 문자열
        /**
         * seal and open share the session lock, so counter updates cannot interleave.
         */
        public synchronized String seal(String plain) throws Exception{
            sendCtr++;
            // Nonce layout: [0] direction, [1..7] zero, [8..11] the low 32 bits of sendCtr,
            // big-endian; A's third message gives 41 00 00 00 00 00 00 00 00 00 00 03.
            byte[] iv=new byte[12]; iv[0]=sendDir;
            iv[8]=(byte)(sendCtr>>>24); iv[9]=(byte)(sendCtr>>>16); iv[10]=(byte)(sendCtr>>>8); iv[11]=(byte)sendCtr;
            Cipher c=Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.ENCRYPT_MODE,new SecretKeySpec(key,"AES"),new GCMParameterSpec(128,iv));
            byte[] ct=c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The output is nonce || ciphertext || 16-byte tag.
            return Base64.getEncoder().encodeToString(cat(iv,ct)); // 표준 base64(+,/,=)
        }
        /** 상대 메시지 복호; 깨지거나 재생/내꺼면 null */
        public synchronized String open(String x){
            try{
                byte[] all=Base64.getDecoder().decode(x);
                // 28 is the 12-byte nonce plus the 16-byte tag, the shortest valid message.
                if(all.length<28||all[0]!=recvDir) return null; // 내꺼 되받기/방향 위조 차단
                // The counter must strictly increase, but gaps are allowed: after 5, counter 7 is
                // accepted and a later 6 is rejected.
                long ctr=be32(all,8); if(ctr<=recvCtr) return null; // 재생 차단
                Cipher c=Cipher.getInstance("AES/GCM/NoPadding"); c.init(Cipher.DECRYPT_MODE,new SecretKeySpec(key,"AES"),new GCMParameterSpec(128,all,0,12));
                // recvCtr advances only after the tag verifies, so a forged message cannot push
                // the counter forward.
                String p=new String(c.doFinal(all,12,all.length-12),StandardCharsets.UTF_8); recvCtr=ctr; return p;
            }catch(Exception e){ return null; }
        }
    }

    // ===== 암호 프리미티브 =====
    static ECParameterSpec spec() throws Exception{ AlgorithmParameters ap=AlgorithmParameters.getInstance("EC"); ap.init(new ECGenParameterSpec("secp256r1")); return ap.getParameterSpec(ECParameterSpec.class); }
    public static KeyPair gen() throws Exception{ KeyPairGenerator g=KeyPairGenerator.getInstance("EC"); g.initialize(new ECGenParameterSpec("secp256r1")); return g.generateKeyPair(); }
    static PublicKey toPub(byte[] p65) throws Exception{
        // Accepts only uncompressed points: 0x04 || X(32) || Y(32).
        if(p65.length!=65||p65[0]!=4) throw new IllegalArgumentException("점 형식");
        ECPoint p=new ECPoint(new BigInteger(1,Arrays.copyOfRange(p65,1,33)),new BigInteger(1,Arrays.copyOfRange(p65,33,65)));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(p,spec()));
    }
    /**
     * Writes X into bytes 1..32 and Y into bytes 33..64.
     */
    public static byte[] pub65(ECPublicKey k){ byte[] o=new byte[65]; o[0]=4; put32(o,1,k.getW().getAffineX()); put32(o,33,k.getW().getAffineY()); return o; }
    /**
     * toByteArray can give 33 bytes with a sign zero, or fewer than 32 bytes; the last up to 32
     * bytes are copied right-aligned, and the leading positions keep the zeros of a new array.
     */
    static void put32(byte[] o,int at,BigInteger v){ byte[] b=v.toByteArray(); int n=Math.min(b.length,32); System.arraycopy(b,b.length-n,o,at+32-n,n); }
    static boolean verify(byte[] pub65,byte[] msg,byte[] rs64) throws Exception{
        // Java's SHA256withECDSA expects a DER signature, so the raw 64-byte r||s is converted
        // first.
        Signature s=Signature.getInstance("SHA256withECDSA"); s.initVerify(toPub(pub65)); s.update(msg); return s.verify(der(rs64));
    }
    // r||s(64) → DER
    static byte[] der(byte[] rs){ byte[] r=intDer(Arrays.copyOfRange(rs,0,32)), s=intDer(Arrays.copyOfRange(rs,32,64));
        // Each INTEGER is at most 35 bytes, so the sequence body is at most 70 bytes and fits a
        // one-byte length.
        ByteArrayOutputStream o=new ByteArrayOutputStream(); o.write(0x30); o.write(r.length+s.length); o.write(r,0,r.length); o.write(s,0,s.length); return o.toByteArray(); }
    /**
     * Leading zeros are stripped down to one byte, and 0x00 is prepended when the top bit is set
     * so the INTEGER stays positive; for example, 00 9a … becomes 02 20 00 9a ….
     */
    static byte[] intDer(byte[] v){ int i=0; while(i<v.length-1&&v[i]==0)i++; byte[] t=Arrays.copyOfRange(v,i,v.length);
        boolean pad=(t[0]&0x80)!=0; byte[] o=new byte[t.length+(pad?1:0)+2]; o[0]=2; o[1]=(byte)(o.length-2); System.arraycopy(t,0,o,pad?3:2,t.length); return o; }
    // DER → r||s(64)
    static byte[] rs(byte[] der){ int p=2, rl=der[p+1]; byte[] r=Arrays.copyOfRange(der,p+2,p+2+rl); p+=rl+2; int sl=der[p+1]; byte[] s=Arrays.copyOfRange(der,p+2,p+2+sl); byte[] o=new byte[64]; put32(o,0,new BigInteger(1,r)); put32(o,32,new BigInteger(1,s)); return o; }

    // ===== B64URL, 빅엔디언, 연접 =====
    public static byte[] unb64u(String t){ return Base64.getUrlDecoder().decode(t.trim().replace("=","")); }
    /**
     * URL-safe alphabet without padding, the same form unb64u reads.
     */
    public static String b64u(byte[] b){ return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }
    /**
     * Reads 4 bytes unsigned, giving 0 to 2^32-1 as a long.
     */
    static long be32(byte[] b,int i){ return ((long)(b[i]&0xff)<<24)|((long)(b[i+1]&0xff)<<16)|((long)(b[i+2]&0xff)<<8)|(b[i+3]&0xff); }
    /**
     * Keeps only the low 32 bits, big-endian.
     */
    static byte[] u32(long v){ return new byte[]{(byte)(v>>>24),(byte)(v>>>16),(byte)(v>>>8),(byte)v}; }
    static byte[] unhex(String h){ byte[] o=new byte[h.length()/2]; for(int i=0;i<o.length;i++) o[i]=(byte)Integer.parseInt(h.substring(i*2,i*2+2),16); return o; }
    static byte[] cat(byte[]... a){ ByteArrayOutputStream o=new ByteArrayOutputStream(); for(byte[] x:a) o.write(x,0,x.length); return o.toByteArray(); }
    static byte[] sha256(byte[] b) throws Exception{ return MessageDigest.getInstance("SHA-256").digest(b); }
}
