/*
 * Runs the SM2 two-party key agreement for one side, the sender or the receiver, fixed in the
 * constructor, and optionally the Sb/Sa confirmation exchange. Callers fill in the long-term key
 * pair, the peer's public key and the ids, then use the convenience methods. The sender calls
 * senderStep1 and sends its temporary public key. The receiver calls receiverKeyagreement and
 * returns getReceiverTempPublicKeyEncode and getSb. The sender calls senderKeyagreement, which
 * checks Sb and fills Sa, and the receiver passes that Sa to receiverConfirm. All steps share the
 * object's key fields and a single SM3 instance.
 */
package net.belrerix.pki.algorithm.ecc;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.Hash;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;

public class SM2KeyAgreement {
	/**
	 * Fixes the role for the whole run: whichever side computes, t1, ZA and the first temporary
	 * point in the confirm hash always belong to the sender.
	 */
	private boolean sender;
	private ECCKeyPair keypair;
	private ECCKeyPair tempKeypair;
	private ECCPublicKey peerPublickey;
	private ECCPublicKey peerTempPublickey;
	
	/**
	 * One SM3 object is used for Z, the KDF and both confirm hashes; each direct use below starts
	 * with reset() so earlier state is not mixed in.
	 */
	private Hash hashObj = new SM3();
	
	// 是否确认生成双方（或单方）一致的密钥
	private boolean confirm = false;
	// 接收方计算的Sb，接收方将其发送给发送方
	private byte[] Sb;
	// 发送方计算的Sa，发送方将其发送给接收方
	private byte[] Sa;
	
	// 用于计算Sb或Sa
	private byte[] xV;
	/**
	 * Set together with xV only in the receiver's confirm branch of keyagreement; receiverConfirm
	 * treats a null xV as "keyagreement with confirm has not run".
	 */
	private byte[] yV;
	
	/**
	 * Both Z values are computed from these ids, so each party's id must equal the other party's
	 * peerId, or the two derived keys differ.
	 */
	private byte[] id = {0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,  //"12345678"
								   0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38};   //"12345678"
	private byte[] peerId = {0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,  //"12345678"
									   0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38};   //"12345678"
	
	/**
	 * 初始化SM2密钥协商
	 * @param sender true：发送方，false，接收方
	 */
	public SM2KeyAgreement(boolean sender) {
		this.sender = sender;
	}
	
	/**
	 * 设置密钥对
	 * @param keypair SM2密钥对
	 * @throws PkiException
	 */
	public void setKeyPair(ECCKeyPair keypair) throws PkiException {
		if (!keypair.isSM2()) throw new PkiException("not sm2 keypair");
		this.keypair = keypair;
	}
	
	/**
	 * Allows a caller-supplied temporary pair; senderStep1 and receiverKeyagreement generate a
	 * fresh one and overwrite it through this setter.
	 */
	public void setTempKeyPair(ECCKeyPair tempKeypair) throws PkiException {
		if (!tempKeypair.isSM2()) throw new PkiException("not sm2 keypair");
		this.tempKeypair = tempKeypair;
	}
	
	
	/**
	 * 设置对方公钥
	 * @param pk
	 * @throws PkiException
	 */
	public void setPeerPublickey(ECCPublicKey pk) throws PkiException {
		if (!pk.isSM2()) throw new PkiException("not sm2 public key");
		peerPublickey = pk;
	}
	 
	/**
	 * 设置对方临时公钥
	 * @param pk 临时公钥
	 * @throws PkiException
	 */
	public void setPeerTempPublickey(ECCPublicKey pk) throws PkiException {
		if (!pk.isSM2()) throw new PkiException("not sm2 public key");
		peerTempPublickey = pk;
	}
	
	/**
	 * 获取本方临时密钥对
	 * @return
	 */
	public ECCKeyPair getTempKeyPair() {
		return tempKeypair;
	}
	
	/**
	 * 设置本方ID
	 * @param id 本方ID (bytes)
	 * @throws PkiException
	 */
	public void setId(byte[] id) throws PkiException {
		// Any length from 0 to 31 bytes is accepted; 32 or more is rejected.
		if (id.length >= 32) throw new PkiException("id too long");
		this.id = id;
	}
	
	/**
	 * 设置对方ID
	 * @param peerId 对方ID (bytes)
	 * @throws PkiException
	 */
	public void setPeerId(byte[] peerId) throws PkiException {
		if (peerId.length >= 32) throw new PkiException("id too long");
		this.peerId = peerId;
	}
	
	/**
	 * 检查
	 * @throws PkiException
	 */
	private void check() throws PkiException {
		if (keypair == null) throw new PkiException("no keypair");
		if (tempKeypair == null) throw new PkiException("no tempKeypair");
		if (peerPublickey == null) throw new PkiException("no peerPublickey");
		if (peerTempPublickey == null) throw new PkiException("no peerTempPublickey");
		// Only the sender needs Sb beforehand, because it verifies Sb; the receiver produces Sb
		// itself.
		if (sender && confirm && (Sb == null)) throw new PkiException("no Sb");
	}
	
	public void setConfirm(boolean confirm) {
		this.confirm = confirm;
	}
	
	/**
	 * 包含Sb，Sb由接收方发送给发送方，密钥协商时要检测
	 * @param Sb 接收方发过来的Sb，发送方设置
	 * @throws PkiException
	 */
	public void setSb(byte[] Sb) throws PkiException {
		int hashLen = hashObj.getHashLength();
		if (Sb.length != hashLen) throw new PkiException("bad Sb length");
		// Supplying Sb switches confirmation on, so check() then requires it and keyagreement
		// verifies it.
		confirm = true;
		this.Sb = Sb;
	}
	
	public byte[] getSb() {
		return Sb;
	}
	
	public byte[] getSa() {
		return Sa;
	}
	
	/**
	 * SM2密钥协商
	 * @param kdfBytesLen 派生密钥的长度
	 * @return 密钥协商结果
	 * @throws PkiException
	 */
	public byte[] keyagreement(int kdfBytesLen) throws PkiException {
		check();
		//1、B1计算w = (ceil(log2(n) / 2) – 1
		BigInteger n = keypair.getPublicKey().getCurve().getN();
		int nBitLength = n.bitLength();
		// Integer form of ceil(bits/2)-1: for a 256-bit n, (257/2)-1 = 127, so w2 = 2^127 and the
		// mask keeps the low 127 bits.
		int w = ((nBitLength+1)/2) - 1;
		//2、B2计算w2 = 2w, w2是一个整型数(实际长度为w比特)
		BigInteger w2 = BigInteger.valueOf(2).modPow(BigInteger.valueOf(w), n);
		//B4(II)计算x2 = w2 + (x2 & (w2- 1))
		BigInteger w2_1 = w2.subtract(BigInteger.ONE);
		// Both values are encoded to the same fixed width, so the mask lines up with x byte for
		// byte.
		byte[] x2Data = Point.unsignedBigIntegerEncode(nBitLength, tempKeypair.getPublicKey().getX());
		byte[] mask = Point.unsignedBigIntegerEncode(nBitLength, w2_1);
		// ANDing keeps x mod 2^w; adding w2 below sets bit w, giving x̄ = 2^w + (x & (2^w - 1)).
		for (int i=0; i<x2Data.length; i++) {
			x2Data[i] &= mask[i];
		}
		BigInteger x2Int = new BigInteger(1, x2Data);
		
		BigInteger t1 = null;
		BigInteger t2 = null;
		// t1 always comes from the sender's temporary X and t2 from the receiver's, whichever side
		// is running.
		if (sender) t1=w2.add(x2Int);
		else t2=w2.add(x2Int);

		//5、B1计算R1x = 2w + (R1x& (2w – 1))
		byte[] R1xData = Point.unsignedBigIntegerEncode(nBitLength, peerTempPublickey.getX());
		for (int i = 0; i < R1xData.length; i++) {
			R1xData[i] &= mask[i];
		}
		BigInteger R1xInt = new BigInteger(1, R1xData);
		
		// The peer's x̄ goes into the slot the own value did not take, so both t1 and t2 are now
		// set.
		if (sender) t2 = w2.add(R1xInt);
		else t1 = w2.add(R1xInt);
		
		// h
		BigInteger h = keypair.getPublicKey().getCurve().getH();
		
		// u
		Point U;
		// The sender computes U = h·tA·(PB + t2·RB) and the receiver computes h·tB·(PA + t1·RA);
		// with matching keys both reach the same point.
		if (sender) {
			//6、A2计算tA = (dA + x1 * rA ) mod n		
			BigInteger tA = ((t1.multiply(tempKeypair.getPrivateKey())).mod(n).add(keypair.getPrivateKey())).mod(n).multiply(h);
				    
			//7、A3计算U = tA *(PB + R1x * R1) = (xU, yU)
			U = (peerTempPublickey.getPoint().multiplek(t2).add(peerPublickey.getPoint())).multiplek(tA);
		} else {
			//6、B5计算tB = (dB + x2 * rB ) mod n		
			BigInteger tB = ((t2.multiply(tempKeypair.getPrivateKey())).mod(n).add(keypair.getPrivateKey())).mod(n).multiply(h);
				    
			//7、B6计算U = tB *(PA +  R2x * R2) = (xU, yU)
			U = (peerTempPublickey.getPoint().multiplek(t1).add(peerPublickey.getPoint())).multiplek(tB);
		}
		// A point at infinity gives no usable coordinates, so the agreement is aborted.
		if (U.isInfinity()) throw new PkiException("keyagreement fail");
		
		// 计算Za和Zb
		byte[] ZA = null, ZB = null;
		// ZA is always the sender's Z and ZB the receiver's, so each side swaps which key and id
		// feed them.
		if (sender) {
			ZA = keypair.getPublicKey().computeZ(hashObj, id);
			ZB = peerPublickey.computeZ(hashObj, peerId);
		} else {
			ZA = peerPublickey.computeZ(hashObj, peerId);
			ZB = keypair.getPublicKey().computeZ(hashObj, id);
		}
				
		// 派生密钥
		int bits = keypair.getPublicKey().getCurve().getBits();
		// Coordinates are padded to the curve's bit size so both sides hash identical bytes.
		byte[] xUData = Point.unsignedBigIntegerEncode(bits, U.getX());
		byte[] yUData = Point.unsignedBigIntegerEncode(bits, U.getY());
		// The KDF input is xU || yU || ZA || ZB, and its output is kdfBytesLen bytes.
		byte[] kdfdata = new byte[xUData.length+yUData.length+ZA.length+ZB.length];
		System.arraycopy(xUData, 0, kdfdata, 0, xUData.length);
		System.arraycopy(yUData, 0, kdfdata, xUData.length, yUData.length);
		System.arraycopy(ZA, 0, kdfdata, xUData.length+yUData.length, ZA.length);
		System.arraycopy(ZB, 0, kdfdata, xUData.length+yUData.length+ZA.length, ZB.length);
		byte[] key = ECCPublicKey.KDF(hashObj, kdfdata, kdfBytesLen);
		
		if (confirm) {
			if (sender) {
				//1、A6计算Sb = Hash(0x02 || yU || Hash(x V|| ZA || ZB || x1 || y1 || x2 || y2)) 
				byte x1[] = Point.unsignedBigIntegerEncode(bits, tempKeypair.getPublicKey().getX());
				byte y1[] = Point.unsignedBigIntegerEncode(bits, tempKeypair.getPublicKey().getY());
				byte x2[] = Point.unsignedBigIntegerEncode(bits, peerTempPublickey.getX());
				byte y2[] = Point.unsignedBigIntegerEncode(bits, peerTempPublickey.getY());
				
				// Inner hash input is xU, ZA, ZB, then the sender's temporary x,y, then the
				// receiver's; the receiver branch keeps this order by copying the peer's point
				// first.
				byte[] innerData = new byte[xUData.length+ZA.length+ZB.length+x1.length+x2.length
				                            +y1.length+y2.length];
				System.arraycopy(xUData, 0, innerData, 0, xUData.length);
				System.arraycopy(ZA, 0, innerData, xUData.length, ZA.length);
				System.arraycopy(ZB, 0, innerData, xUData.length+ZA.length, ZB.length);
				System.arraycopy(x1, 0, innerData, xUData.length+ZA.length+ZB.length, x1.length);
				System.arraycopy(y1, 0, innerData, xUData.length+ZA.length+ZB.length+x1.length, y1.length);
				System.arraycopy(x2, 0, innerData, xUData.length+ZA.length+ZB.length+x1.length
						+y1.length, x2.length);
				System.arraycopy(y2, 0, innerData, xUData.length+ZA.length+ZB.length+x1.length
						+y1.length+x2.length, y2.length);
				
				hashObj.reset();
				hashObj.update(innerData, 0, innerData.length);
				innerData = hashObj.doFinal();
				
				// This local Sb shadows the field and holds the expected value, Hash(0x02 || yU ||
				// inner).
				byte[] Sb = new byte[1+yUData.length+innerData.length];
				Sb[0] = 0x02;
				System.arraycopy(yUData, 0, Sb, 1, yUData.length);
				System.arraycopy(innerData, 0, Sb, 1+yUData.length, innerData.length);
				hashObj.reset();
				hashObj.update(Sb, 0, Sb.length);
				Sb = hashObj.doFinal();
				
				boolean matched = true;
				// The loop compares every byte without stopping early; setSb guaranteed the stored
				// Sb has hash length, matching this digest.
				for (int i = 0; i < this.Sb.length; i++) {
					if (Sb[i] != this.Sb[i]) {
						matched = false;
					}
				}
				if (!matched) throw new PkiException("Sb mismatch");
				
				// Sa reuses the same inner hash with prefix 0x03, so the receiver can recompute it
				// from its saved xU and yU.
				Sa = new byte[1+yUData.length+innerData.length];
				Sa[0] = 0x03;
				System.arraycopy(yUData, 0, Sa, 1, yUData.length);
				System.arraycopy(innerData, 0, Sa, 1+yUData.length, innerData.length);
				hashObj.reset();
				hashObj.update(Sa, 0, Sa.length);
				Sa = hashObj.doFinal();
				
			} else {
				//1、B7计算Sb = Hash(0x02 || yU || Hash(x V|| ZA || ZB || R1x || R1y || R2x || R2y))
				byte R1x[] = Point.unsignedBigIntegerEncode(bits, tempKeypair.getPublicKey().getX());
				byte R1y[] = Point.unsignedBigIntegerEncode(bits, tempKeypair.getPublicKey().getY());
				byte R2x[] = Point.unsignedBigIntegerEncode(bits, peerTempPublickey.getX());
				byte R2y[] = Point.unsignedBigIntegerEncode(bits, peerTempPublickey.getY());
				
				byte[] innerData = new byte[xUData.length+ZA.length+ZB.length+R1x.length+R2x.length
				                            +R1y.length+R2y.length];
				System.arraycopy(xUData, 0, innerData, 0, xUData.length);
				System.arraycopy(ZA, 0, innerData, xUData.length, ZA.length);
				System.arraycopy(ZB, 0, innerData, xUData.length+ZA.length, ZB.length);
				// Own temporary key is R1 and the peer's is R2 here, but R2, the sender's point,
				// is written first to match the sender's layout.
				System.arraycopy(R2x, 0, innerData, xUData.length+ZA.length+ZB.length, R2x.length);
				System.arraycopy(R2y, 0, innerData, xUData.length+ZA.length+ZB.length+R2x.length, R2y.length);
				System.arraycopy(R1x, 0, innerData, xUData.length+ZA.length+ZB.length+R2x.length
						+R2y.length, R1x.length);
				System.arraycopy(R1y, 0, innerData, xUData.length+ZA.length+ZB.length+R2x.length
						+R2y.length+R1x.length, R1y.length);
				
				hashObj.reset();
				hashObj.update(innerData, 0, innerData.length);
				innerData = hashObj.doFinal();
				
				// Unlike the sender branch, this assigns the field, so getSb returns it for
				// sending to the sender.
				Sb = new byte[1+yUData.length+innerData.length];
				Sb[0] = 0x02;
				System.arraycopy(yUData, 0, Sb, 1, yUData.length);
				System.arraycopy(innerData, 0, Sb, 1+yUData.length, innerData.length);
				hashObj.reset();
				hashObj.update(Sb, 0, Sb.length);
				Sb = hashObj.doFinal();
				
				// Stored for receiverConfirm, which needs xU and yU without running the point
				// arithmetic again.
				xV = xUData;
				yV = yUData;
			}
		}

		return key;
	}
	
	
	/**
	 * 接收方设置发送方发过来的Sa来检测
	 * @param Sa 发送方发过来的Sa
	 * @throws PkiException
	 */
	public void receiverConfirm(byte[] Sa) throws PkiException {
		if (sender) throw new PkiException("not receiver");
		if (!confirm) throw new PkiException("no confirm");
		// A null xV means keyagreement with confirm has not completed on this object.
		if (xV == null) throw new PkiException("keygreement fail");
		
		int hashLen = hashObj.getHashLength();
		// The length check also keeps the comparison loop below within Sa's bounds.
		if (hashLen != Sa.length) throw new PkiException("bad Sa length");
		
		int bits = keypair.getPublicKey().getCurve().getBits();
		
		// 计算Za和Zb
		byte[] ZA = peerPublickey.computeZ(hashObj, peerId);
		byte[] ZB = keypair.getPublicKey().computeZ(hashObj, id);
			
		// These are the coordinates saved by keyagreement, so the same object must be used for
		// both calls.
		byte[] xU = xV;
		byte[] yU = yV;
		
		byte x1[] = Point.unsignedBigIntegerEncode(bits, tempKeypair.getPublicKey().getX());
		byte y1[] = Point.unsignedBigIntegerEncode(bits, tempKeypair.getPublicKey().getY());
		byte x2[] = Point.unsignedBigIntegerEncode(bits, peerTempPublickey.getX());
		byte y2[] = Point.unsignedBigIntegerEncode(bits, peerTempPublickey.getY());
					
		byte[] innerData = new byte[xU.length+ZA.length+ZB.length+x1.length+x2.length
			                            +y1.length+y2.length];
			System.arraycopy(xU, 0, innerData, 0, xU.length);
			System.arraycopy(ZA, 0, innerData, xU.length, ZA.length);
			System.arraycopy(ZB, 0, innerData, xU.length+ZA.length, ZB.length);
			// Peer (sender) temporary point first, then the own one, the same order the sender
			// hashed.
			System.arraycopy(x2, 0, innerData, xU.length+ZA.length+ZB.length, x2.length);
			System.arraycopy(y2, 0, innerData, xU.length+ZA.length+ZB.length+x2.length, y2.length);
			System.arraycopy(x1, 0, innerData, xU.length+ZA.length+ZB.length+x2.length
					+y2.length, x1.length);
			System.arraycopy(y1, 0, innerData, xU.length+ZA.length+ZB.length+x2.length
					+y2.length+x1.length, y1.length);
					
		hashObj.reset();
		hashObj.update(innerData, 0, innerData.length);
		innerData = hashObj.doFinal();
					
		byte[] SaCheck = new byte[1+yU.length+innerData.length];
		// Prefix 0x03 marks Sa; 0x02 was used for Sb, so the two values differ even over the same
		// data.
		SaCheck[0] = 0x03;
		System.arraycopy(yU, 0, SaCheck, 1, yU.length);
		System.arraycopy(innerData, 0, SaCheck, 1+yU.length, innerData.length);
		hashObj.reset();
		hashObj.update(SaCheck, 0, SaCheck.length);
		SaCheck = hashObj.doFinal();
					
		boolean matched = true;
		// All bytes are compared before deciding; any difference raises "Sa mismatch".
		for (int i = 0; i < SaCheck.length; i++) {
			if (SaCheck[i] != Sa[i]) matched = false;
		}
		if (!matched) throw new PkiException("Sa mismatch");
	}
	
	/////////////////////////////////////////////////////////////
	// 下面的方法是简化操作形式
	/////////////////////////////////////////////////////////////
	/**
	 * 发送方第一步，获取本方临时公钥
	 * @return 临时公钥
	 * @throws PkiException
	 */
	public byte[] senderStep1(SecureRandomGenerator random) throws PkiException {
		if (!sender) throw new PkiException("not sender");
		if (keypair == null) throw new PkiException("no keypair");
		if (peerPublickey == null) throw new PkiException("no receiver public key");
		if (random == null) random = JCESecureRandomGenerator.getInstance();
		// The temporary pair is generated on the same curve as the long-term key; a null random
		// falls back to the JCE-based generator.
		ECCKeyPair tempKeypair = ECCKeyPair.generateKeyPair(keypair.getPublicKey().getCurve(), random);
		if (tempKeypair == null) throw new PkiException("generate temp KeyPair fail");
		// Going through the setter applies the SM2 check and stores the pair in the field read by
		// keyagreement.
		setTempKeyPair(tempKeypair);
		return this.tempKeypair.getPublicKey().encode();
	}
	
	/**
	 * 发送方第一步，获取本方临时公钥
	 * @return 临时公钥
	 * @throws PkiException
	 */
	public byte[] senderStep1() throws PkiException {
		return senderStep1(null);
	}
	
	/**
	 * 发送方计算密钥
	 * @param receiverTempPublicKeyData 接收方的临时公钥
	 * @param Sb 接收方计算的Sb
	 * @param kdfBytesLen 派生密钥的长度
	 * @return 密钥协商求得的密钥
	 * @throws PkiException
	 */
	public byte[] senderKeyagreement(byte[] receiverTempPublicKeyData, byte[] Sb, int kdfBytesLen) throws PkiException {
		if (!sender) throw new PkiException("not sender");
		if (keypair == null) throw new PkiException("no keypair");
		if (peerPublickey == null) throw new PkiException("no receiver public key");
		if (tempKeypair == null) throw new PkiException("no tempKeypair");
		// The peer's encoded point is parsed against our own curve; a null result is treated as
		// bad data.
		ECCPublicKey receiverTempPublicKey = ECCPublicKey.Parse(keypair.getPublicKey().getCurve(), receiverTempPublicKeyData);
		if (receiverTempPublicKey == null) throw new PkiException("bad receiver temp public key");
		setPeerTempPublickey(receiverTempPublicKey);
		// With a null Sb, confirm keeps its previous value, so earlier setSb or setConfirm calls
		// still apply.
		if (Sb != null) setSb(Sb);
		return keyagreement(kdfBytesLen);
	}

	public byte[] senderKeyagreement(byte[] receiverTempPublicKeyData, int kdfBytesLen) throws PkiException {
		return senderKeyagreement(receiverTempPublicKeyData, null, kdfBytesLen);
	}
	
	/**
	 * 接收方计算密钥
	 * @param confirm 密钥协商是否需要双协
	 * @param senderTempPublicKeyData 对方（发送方）的临时公钥
	 * @param kdfBytesLen 派生密钥的长度
	 * @return 密钥协商结果
	 * @throws PkiException
	 */
	public byte[] receiverKeyagreement(boolean confirm, byte[] senderTempPublicKeyData, int kdfBytesLen, SecureRandomGenerator random) throws PkiException {
		if (sender) throw new PkiException("not receiver");
		if (keypair == null) throw new PkiException("no keypair");
		if (peerPublickey == null) throw new PkiException("no sender public key");
		// Parsing happens before generating a temporary pair, so bad sender data fails without
		// consuming randomness.
		ECCPublicKey senderTempPublicKey = ECCPublicKey.Parse(keypair.getPublicKey().getCurve(), senderTempPublicKeyData);
		if (senderTempPublicKey == null) throw new PkiException("bad sender temp public key");
		setPeerTempPublickey(senderTempPublicKey);
		
		if (random == null) random = JCESecureRandomGenerator.getInstance();
		ECCKeyPair tempKeypair = ECCKeyPair.generateKeyPair(keypair.getPublicKey().getCurve(), random);
		if (tempKeypair == null) throw new PkiException("generate temp KeyPair fail");
		setTempKeyPair(tempKeypair);
		
		// Confirm is set just before keyagreement, which with confirm also fills Sb and saves xU
		// and yU for receiverConfirm.
		setConfirm(confirm);
		return keyagreement(kdfBytesLen);
	}
	
	public byte[] receiverKeyagreement(boolean confirm, byte[] senderTempPublicKeyData, int kdfBytesLen) throws PkiException {
		return receiverKeyagreement(confirm, senderTempPublicKeyData, kdfBytesLen, null);
	}
	
	public byte[] receiverKeyagreement(byte[] senderTempPublicKeyData, int kdfBytesLen, SecureRandomGenerator random) throws PkiException {
		// These overloads run without confirmation, so no Sb is produced and receiverConfirm will
		// refuse.
		return receiverKeyagreement(false, senderTempPublicKeyData, kdfBytesLen, random);
	}
	
	public byte[] receiverKeyagreement(byte[] senderTempPublicKeyData, int kdfBytesLen) throws PkiException {
		return receiverKeyagreement(false, senderTempPublicKeyData, kdfBytesLen, null);
	}

	/**
	 * 获取接收方的临时公钥
	 * 发送方返回的是对方的临时公钥，接收方返回的是本方临时公钥
	 * @return 临时公钥
	 */
	public byte[] getReceiverTempPublicKeyEncode() {
		// Both roles return the receiver's temporary public key: the sender holds it as the peer
		// key, the receiver as its own.
		if (sender) {
			if (peerTempPublickey == null) return null;
			return peerTempPublickey.encode();
		} else {
			if (tempKeypair == null) return null;
			return tempKeypair.getPublicKey().encode();
		}
	}

}
