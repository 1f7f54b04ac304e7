/*
 * Runs the two-party SM2 key agreement with SM3 as the hash. Each side holds its long-term key
 * pair, a temporary key pair, the peer's long-term public key and the peer's temporary public key;
 * keyagreement combines them into a shared curve point and feeds its coordinates and both parties'
 * Z values to KDF. The sender calls senderStep1 to make and export its temporary public key, then
 * senderKeyagreement with the receiver's temporary key and an optional Sb. The receiver calls
 * receiverKeyagreement, which makes its own temporary pair and, with confirmation on, produces Sb
 * and keeps the point so receiverConfirm can later check the sender's Sa. The one SM3 object is
 * shared by every step and is also passed to computeZ and KDF.
 */
package net.belrerix.pki.algorithm.ecc;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.Hash;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;

public class SM2KeyAgreement{
    /**
     * Role flag fixed at construction; true selects the sender-side formulas and Z order, false
     * the receiver side.
     */
    private boolean sender;
    private ECCKeyPair keypair; //自己的密钥
    private ECCKeyPair tempKeypair; //自己的临时密钥
    private ECCPublicKey peerPublickey; //对端公钥
    private ECCPublicKey peerTempPublickey; //对端临时公钥

    private Hash hashObj = new SM3();
    /**
     * When true, keyagreement also runs the confirmation hashes: the sender verifies Sb and builds
     * Sa, and the receiver builds Sb.
     */
    private boolean confirm=false;

    /**
     * On the sender this holds the Sb received from the receiver and checked in keyagreement; on
     * the receiver it holds the Sb that keyagreement computes for sending.
     */
    private byte[] Sb;
    /**
     * Filled only on the sender, and only after the received Sb has matched.
     */
    private byte[] Sa;

    /**
     * Receiver-side copies of the encoded shared point coordinates, kept for receiverConfirm; xV
     * stays null until a receiver keyagreement with confirmation has finished.
     */
    private byte[] xV;
    private byte[] yV;

    /**
     * Default identities for both sides, used in computeZ unless setId or setPeerId replace them.
     */
    private byte[] id={0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38};
    private byte[] peerId={0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38};

    public SM2KeyAgreement(boolean sender){
        this.sender=sender;
    }
    /**
     * Each of the four key setters rejects a non-SM2 key with PkiException before storing it.
     */
    public void setKeyPair(ECCKeyPair keypair) throws PkiException{
        if( keypair.isSM2()==false ) throw new PkiException("not sm2 keypair");
        this.keypair=keypair;
    }
    public void setTempKeyPair(ECCKeyPair keypair) throws PkiException{
        if( keypair.isSM2()==false ) throw new PkiException("not sm2 keypair");
        this.tempKeypair=keypair;
    }
    public void setPeerPublickey(ECCPublicKey publicKey) throws PkiException{
        if( publicKey.isSM2()==false ) throw new PkiException("not sm2 public key");
        this.peerPublickey=publicKey;
    }
    public void setPeerTempPublickey(ECCPublicKey publicKey) throws PkiException{
        if( publicKey.isSM2()==false ) throw new PkiException("not sm2 public key");
        this.peerTempPublickey=publicKey;
    }
    public ECCKeyPair getTempKeyPair(){
        return this.tempKeypair;
    } //返回自己的临时密钥
    /**
     * Ids of up to 31 bytes are accepted and 32 or more are rejected; the array is stored as
     * given, and a null id throws NullPointerException on the length read.
     */
    public void setId(byte[] id) throws PkiException{
        if( id.length>=32 ) throw new PkiException("id too long");
        this.id=id;
    }
    public void setPeerId(byte[] id) throws PkiException{
        if( id.length>=32 ) throw new PkiException("id too long");
        this.peerId=id;
    }
    /**
     * Every key is required for keyagreement; a confirming sender also needs Sb, because its
     * branch compares against it.
     */
    private void check() throws PkiException{
        if( keypair==null ) throw new PkiException("no keypair");
        if( tempKeypair==null ) throw new PkiException("no tempKeypair");
        if( peerPublickey==null ) throw new PkiException("no peerPublickey");
        if( peerTempPublickey==null ) throw new PkiException("no peerTempPublickey");
        if( sender==true && confirm==true && Sb==null ) throw new PkiException("no Sb");
    }
    public void setConfirm(boolean confirm){
        this.confirm=confirm;
    }
    /**
     * Sb must be exactly one hash long; setting it also turns confirmation on, so the sender's
     * keyagreement will verify it.
     */
    public void setSb(byte[] Sb) throws PkiException{
        int length=hashObj.getHashLength();
        if( Sb.length!=length ) throw new PkiException("bad Sb length");
        confirm=true;
        this.Sb=Sb;
    }
    public byte[] getSb(){
        return Sb;
    }
    public byte[] getSa(){
        return Sa;
    }
    
    /**
     * Computes the shared secret of kLen from the stored keys, and with confirmation also Sb or
     * Sa; check() must pass first.
     */
    public byte[] keyagreement(int kLen) throws PkiException{
        check();

        BigInteger n=keypair.getPublicKey().getCurve().getN();
        int nBits=n.bitLength();
        // w is ceil(nBits/2)-1; for a 256-bit n it is 257/2-1 = 127, so each reduced x below
        // becomes 2^127 plus the low 127 bits of the point's x.
        int w=(nBits+1)/2-1;
        BigInteger two=BigInteger.valueOf(2);
        // Because w is less than nBits, 2^w is already below n and the modPow reduction leaves it
        // unchanged.
        BigInteger w2=two.modPow(BigInteger.valueOf(w),n);   //2的w次方
        BigInteger w2_1=w2.subtract(BigInteger.ONE);   //2的w次方-1
        
        // Both values are encoded to the same nBits width so that the bytewise AND lines up and
        // keeps just the low w bits of x.
        byte[] buf1=Point.unsignedBigIntegerEncode(nBits, tempKeypair.getPublicKey().getX());
        byte[] buf2=Point.unsignedBigIntegerEncode(nBits, w2_1);
        for( int i=0;i<buf1.length;i++ ){
            buf1[i]&=buf2[i];
        }
        BigInteger bn=new BigInteger(1, buf1);
        BigInteger x1=null;
        BigInteger x2=null;
        // Own temporary x becomes x1 on the sender and x2 on the receiver, so both sides name the
        // values the same way.
        if( sender==true ){
            x1=w2.add(bn);
        }
        else{
            x2=w2.add(bn);
        }
        // buf2 still holds the 2^w-1 mask from above and is reused for the peer's temporary x.
        buf1=Point.unsignedBigIntegerEncode(nBits, peerTempPublickey.getX());
        for( int i=0;i<buf1.length;i++ ){
            buf1[i]&=buf2[i];
        }
        bn=new BigInteger(1, buf1);
        if( sender==true ){
            x2=w2.add(bn);
        }
        else{
            x1=w2.add(bn);
        }
        // h is the curve cofactor, multiplied into the scalar before the final point
        // multiplication.
        BigInteger h=keypair.getPublicKey().getCurve().getH();
        Point U=null;
        // Sender computes tA = (dA + x1*rA) mod n and U = h*tA*(PB + x2*RB); the receiver mirrors
        // this with its own keys, and both reach the same point, so the derived keys agree. A
        // point at infinity aborts the agreement.
        if( sender==true ){
            BigInteger x1ra=x1.multiply(tempKeypair.getPrivateKey());  
            x1ra=x1ra.mod(n);
            BigInteger ta=x1ra.add(keypair.getPrivateKey());
            ta=ta.mod(n);
            BigInteger hta=ta.multiply(h);
            Point x2RB=peerTempPublickey.getPoint().multiplek(x2);
            Point PB_x2RB=x2RB.add(peerPublickey.getPoint());
            U=PB_x2RB.multiplek(hta);
            if( U.isInfinity() ){
                throw new PkiException("keyagreement fail");
            }
        }
        else{
            BigInteger x2rb=x2.multiply(tempKeypair.getPrivateKey());  
            x2rb=x2rb.mod(n);
            BigInteger tb=x2rb.add(keypair.getPrivateKey());
            tb=tb.mod(n);
            BigInteger htb=tb.multiply(h);
            Point x1RA=peerTempPublickey.getPoint().multiplek(x1);
            Point PA_x1RA=x1RA.add(peerPublickey.getPoint());
            Point V=PA_x1RA.multiplek(htb);
            if( V.isInfinity() ){
                throw new PkiException("keyagreement fail");
            }
            U=V;
        }
        byte[] ZA=null;
        byte[] ZB=null;
        // ZA always belongs to the sender and ZB to the receiver, whichever side runs, so both
        // sides hash the same bytes in the same order.
        if( sender==true ){
            ZA=keypair.getPublicKey().computeZ(hashObj, id);
            ZB=peerPublickey.computeZ(hashObj, peerId);
        }
        else{
            ZA=peerPublickey.computeZ(hashObj, peerId);
            ZB=keypair.getPublicKey().computeZ(hashObj, id);
        }
        // pBits sets the fixed width of every coordinate encoding; on a 256-bit curve each
        // coordinate takes 32 bytes.
        int pBits=keypair.getPublicKey().getCurve().getBits();
        byte[] xU = Point.unsignedBigIntegerEncode(pBits, U.getX());
        byte[] yU = Point.unsignedBigIntegerEncode(pBits, U.getY());

        // KDF input is xU || yU || ZA || ZB.
        byte[] data=new byte[ZA.length+ZB.length+xU.length+yU.length];
        System.arraycopy(xU, 0, data, 0, xU.length);
        System.arraycopy(yU, 0, data, xU.length, yU.length);
        System.arraycopy(ZA, 0, data, xU.length+yU.length, ZA.length);
        System.arraycopy(ZB, 0, data, xU.length+yU.length+ZA.length, ZB.length);

        byte[] z=ECCPublicKey.KDF(hashObj,data,kLen);
        if( confirm==true ){
            // Sender confirmation: an inner hash over xU || ZA || ZB || x1 || y1 || x2 || y2 is
            // prefixed with yU and tag 0x02 and hashed again, and the result must equal Sb.
            if( sender==true ){
                byte[] x1Data = Point.unsignedBigIntegerEncode(pBits, tempKeypair.getPublicKey().getX());
                byte[] y1Data = Point.unsignedBigIntegerEncode(pBits, tempKeypair.getPublicKey().getY());
                byte[] x2Data = Point.unsignedBigIntegerEncode(pBits, peerTempPublickey.getX());
                byte[] y2Data = Point.unsignedBigIntegerEncode(pBits, peerTempPublickey.getY());

                data=new byte[ZA.length+ZB.length+xU.length+x1Data.length+x2Data.length+y1Data.length+y2Data.length];
                System.arraycopy(xU, 0, data, 0, xU.length);
                System.arraycopy(ZA, 0, data, xU.length, ZA.length);
                System.arraycopy(ZB, 0, data, xU.length+ZA.length, ZB.length);
                System.arraycopy(x1Data, 0, data, xU.length+ZA.length+ZB.length,x1Data.length);
                System.arraycopy(y1Data, 0, data, xU.length+ZA.length+ZB.length+x1Data.length, y1Data.length);
                System.arraycopy(x2Data, 0, data, xU.length+ZA.length+ZB.length+x1Data.length+y1Data.length, x2Data.length);
                System.arraycopy(y2Data, 0, data, xU.length+ZA.length+ZB.length+x1Data.length+y1Data.length+x2Data.length, y2Data.length);

                hashObj.reset();
                hashObj.update(data, 0, data.length);
                byte[] hashValue=hashObj.doFinal();

                data=new byte[1+yU.length+hashValue.length];
                data[0]=(byte)0x02;
                System.arraycopy(yU, 0, data, 1, yU.length);
                System.arraycopy(hashValue, 0, data, 1+yU.length, hashValue.length);

                hashObj.reset();
                hashObj.update(data, 0, data.length);
                hashValue=hashObj.doFinal();

                boolean match=true;
                // Every byte of Sb is compared without stopping early; setSb has already made Sb
                // one hash long.
                for( int i=0;i<Sb.length;i++ ){
                    if( hashValue[i]!=Sb[i] ){
                        match=false;
                    }
                }
                if( match==false ) throw new PkiException("Sb mismatch");

                // Only the tag byte changes, yU and the inner hash stay in the buffer, so Sa is
                // the hash of 0x03 || yU || inner hash.
                data[0]=(byte)0x03;
                hashObj.reset();
                hashObj.update(data, 0, data.length);
                Sa=hashObj.doFinal();
            }
            else{
                // On the receiver its own temporary key is x2,y2 and the peer's is x1,y1, giving
                // the same layout the sender hashes.
                byte[] x2Data = Point.unsignedBigIntegerEncode(pBits, tempKeypair.getPublicKey().getX());
                byte[] y2Data = Point.unsignedBigIntegerEncode(pBits, tempKeypair.getPublicKey().getY());
                byte[] x1Data = Point.unsignedBigIntegerEncode(pBits, peerTempPublickey.getX());
                byte[] y1Data = Point.unsignedBigIntegerEncode(pBits, peerTempPublickey.getY());

                data=new byte[ZA.length+ZB.length+xU.length+x1Data.length+x2Data.length+y1Data.length+y2Data.length];
                System.arraycopy(xU, 0, data, 0, xU.length);
                System.arraycopy(ZA, 0, data, xU.length, ZA.length);
                System.arraycopy(ZB, 0, data, xU.length+ZA.length, ZB.length);
                System.arraycopy(x1Data, 0, data, xU.length+ZA.length+ZB.length,x1Data.length);
                System.arraycopy(y1Data, 0, data, xU.length+ZA.length+ZB.length+x1Data.length, y1Data.length);
                System.arraycopy(x2Data, 0, data, xU.length+ZA.length+ZB.length+x1Data.length+y1Data.length, x2Data.length);
                System.arraycopy(y2Data, 0, data, xU.length+ZA.length+ZB.length+x1Data.length+y1Data.length+x2Data.length, y2Data.length);

                hashObj.reset();
                hashObj.update(data, 0, data.length);
                byte[] hashValue=hashObj.doFinal();

                data=new byte[1+yU.length+hashValue.length];
                data[0]=(byte)0x02;
                System.arraycopy(yU, 0, data, 1, yU.length);
                System.arraycopy(hashValue, 0, data, 1+yU.length, hashValue.length);

                hashObj.reset();
                hashObj.update(data, 0, data.length);
                // Sb uses tag 0x02; xU and yU are saved because receiverConfirm needs the shared
                // point, which is not kept anywhere else.
                Sb=hashObj.doFinal();
                xV=xU;
                yV=yU;
            }
        }
        return z;
    }

    /**
     * Checks the sender's Sa by rebuilding the inner hash from the saved point and stored keys and
     * hashing it under tag 0x03, matching how the sender built Sa. It needs a prior
     * receiverKeyagreement with confirmation on, and the ids and keys must not change in between.
     */
    public void receiverConfirm(byte[] Sa) throws PkiException{
        if( sender==true ) throw new PkiException("not receiver");
        if( confirm==false ) throw new PkiException("no confirm");
        if( xV==null ) throw new PkiException("keygreement fail");
        int hashLen=hashObj.getHashLength();
        if( hashLen!=Sa.length ) throw new PkiException("bad Sa length");
        int pBits=keypair.getPublicKey().getCurve().getBits();

        // Z values are recomputed from the current ids, so changing an id after keyagreement makes
        // the check fail.
        byte[] ZA=peerPublickey.computeZ(hashObj, peerId);
        byte[] ZB=keypair.getPublicKey().computeZ(hashObj, id);
        byte[] xU=xV;
        byte[] yU=yV;
        byte[] x2Data = Point.unsignedBigIntegerEncode(pBits, tempKeypair.getPublicKey().getX());
        byte[] y2Data = Point.unsignedBigIntegerEncode(pBits, tempKeypair.getPublicKey().getY());
        byte[] x1Data = Point.unsignedBigIntegerEncode(pBits, peerTempPublickey.getX());
        byte[] y1Data = Point.unsignedBigIntegerEncode(pBits, peerTempPublickey.getY());

        byte[] data=new byte[ZA.length+ZB.length+xU.length+x1Data.length+x2Data.length+y1Data.length+y2Data.length];
        System.arraycopy(xU, 0, data, 0, xU.length);
        System.arraycopy(ZA, 0, data, xU.length, ZA.length);
        System.arraycopy(ZB, 0, data, xU.length+ZA.length, ZB.length);
        System.arraycopy(x1Data, 0, data, xU.length+ZA.length+ZB.length,x1Data.length);
        System.arraycopy(y1Data, 0, data, xU.length+ZA.length+ZB.length+x1Data.length, y1Data.length);
        System.arraycopy(x2Data, 0, data, xU.length+ZA.length+ZB.length+x1Data.length+y1Data.length, x2Data.length);
        System.arraycopy(y2Data, 0, data, xU.length+ZA.length+ZB.length+x1Data.length+y1Data.length+x2Data.length, y2Data.length);

        hashObj.reset();
        hashObj.update(data, 0, data.length);
        byte[] hashValue=hashObj.doFinal();

        data=new byte[1+yU.length+hashValue.length];
        data[0]=(byte)0x03;
        System.arraycopy(yU, 0, data, 1, yU.length);
        System.arraycopy(hashValue, 0, data, 1+yU.length, hashValue.length);

        hashObj.reset();
        hashObj.update(data, 0, data.length);
        byte[] S2=hashObj.doFinal();

        boolean match=true;
        // S2 and Sa are both one hash long here, so the loop covers every byte of each.
        for( int i=0;i<S2.length;i++ ){
            if( Sa[i]!=S2[i] ){
                match=false;
            }
        }
        if( match==false ) throw new PkiException("Sa mismatch");
    }

    /**
     * 
     * 发送方
     * 第一步计算得到临时公钥
     * 对于SM2需先导入对方公钥
     * @return
     */
    public byte[] senderStep1(SecureRandomGenerator rand) throws PkiException{
        if( sender==false ) throw new PkiException("not sender");

        if( this.keypair==null ) throw new PkiException("no keypair");
        if( this.peerPublickey==null ) throw new PkiException("no receiver public key");
        
        // With no generator given, the JCE-backed one is used.
        if( rand==null ) rand=JCESecureRandomGenerator.getInstance();
        
        // The temporary pair is made on the same curve as the long-term key, so the receiver can
        // parse its public key on its own curve.
        ECCKeyPair tempKeypair=ECCKeyPair.generateKeyPair(keypair.getPublicKey().getCurve(), rand);
        if( tempKeypair==null ){
            throw new PkiException("generate temp KeyPair fail");
        }
        setTempKeyPair(tempKeypair);

        // The encoded temporary public key is what the sender passes to the receiver.
        return this.tempKeypair.getPublicKey().encode();
    }
    /**
     * Same as above with the default random generator.
     */
    public byte[] senderStep1() throws PkiException{
        return senderStep1(null);
    }

    /**
     * 发送方
     * 得到对称密钥
     * @param receiverTempPublicKey
     * @param Sb
     * @param kLen
     * @return
     * @throws PkiException
     */
    public byte[] senderKeyagreement(byte[] receiverTempPublicKey,byte[] Sb,int kLen) throws PkiException{
        if( sender==false ) throw new PkiException("not sender");
        
        if( keypair==null ) throw new PkiException("no keypair");
        if( peerPublickey==null ) throw new PkiException("no receiver public key");
        if( tempKeypair==null ) throw new PkiException("no tempKeypair");
        
        // The receiver's temporary key is parsed on the sender's own curve; a parse result of null
        // becomes PkiException.
        ECCPublicKey receiverTempPublicKeyObject=ECCPublicKey.Parse(this.keypair.getPublicKey().getCurve(), receiverTempPublicKey);
        if( receiverTempPublicKeyObject==null ){
            throw new PkiException("bad receiver temp public key");
        }
        
        setPeerTempPublickey(receiverTempPublicKeyObject);
        // A null Sb leaves confirmation as it was, so after setConfirm(true) with no Sb, check()
        // fails with "no Sb".
        if( Sb!=null ) setSb(Sb);

        return keyagreement(kLen);
    }
    /**
     * Agreement without a received Sb.
     */
    public byte[] senderKeyagreement(byte[] receiverTempPublicKey,int kLen) throws PkiException{
        return senderKeyagreement(receiverTempPublicKey,null,kLen);
    }
    
    /**
     * 接收方
     * 得到对称密钥
     * @param senderTempPublicKey
     * @param kLen
     * @return
     * @throws PkiException
     */
    public byte[] receiverKeyagreement(boolean confirm,byte[] senderTempPublicKey,int kLen,SecureRandomGenerator rand) throws PkiException{
        // Receiver side in one call: parse the sender's temporary key, make its own temporary
        // pair, then run keyagreement. Its temporary public key and, with confirmation, Sb are
        // read afterwards through getReceiverTempPublicKeyEncode and getSb.
        if( sender==true ) throw new PkiException("not receiver");
        
        if( keypair==null ) throw new PkiException("no keypair");
        if( peerPublickey==null ) throw new PkiException("no sender public key");
        
        ECCPublicKey senderTempPublicKeyObject=ECCPublicKey.Parse(this.keypair.getPublicKey().getCurve(), senderTempPublicKey);
        if( senderTempPublicKeyObject==null ){
            throw new PkiException("bad sender temp public key");
        }
        
        setPeerTempPublickey(senderTempPublicKeyObject);
        
        if( rand==null ) rand=JCESecureRandomGenerator.getInstance();
        
        ECCKeyPair tempKeypair=ECCKeyPair.generateKeyPair(keypair.getPublicKey().getCurve(), rand);
        if( tempKeypair==null ){
            throw new PkiException("generate temp KeyPair fail");
        }
        setTempKeyPair(tempKeypair);
        // The argument overrides any earlier setConfirm on this object.
        this.setConfirm(confirm);
        return keyagreement(kLen);
    }
    /**
     * Overloads that omit confirm pass false, so no Sb is produced.
     */
    public byte[] receiverKeyagreement(boolean confirm,byte[] senderTempPublicKey,int kLen) throws PkiException{
        return receiverKeyagreement(confirm,senderTempPublicKey,kLen,null);
    }
    public byte[] receiverKeyagreement(byte[] senderTempPublicKey,int kLen,SecureRandomGenerator rand) throws PkiException{
        return receiverKeyagreement(false,senderTempPublicKey,kLen,rand);
    }
    public byte[] receiverKeyagreement(byte[] senderTempPublicKey,int kLen) throws PkiException{
        return receiverKeyagreement(false,senderTempPublicKey,kLen,null);
    }

    /**
     * Returns the receiver's temporary public key on either side: the stored peer key on the
     * sender, the own temporary key on the receiver, or null if it does not exist yet.
     */
    public byte[] getReceiverTempPublicKeyEncode(){
        if( sender==true ){
            if( this.peerTempPublickey==null ) return null;
            return this.peerTempPublickey.encode();
        }
        else{
            if( this.tempKeypair==null ) return null;
            return this.tempKeypair.getPublicKey().encode();
        }
    }
}
