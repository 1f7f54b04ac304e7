/*
 * Implements CCM authenticated encryption by joining a CTR object for the data with a CBCMac
 * object over a header block, the additional data and the data. Each encrypt or decrypt call first
 * records the data length. init then builds the header block B0 from flags, nonce and length, sets
 * up the counter block, and runs one all-zero block through the CTR object to get S0. It also
 * feeds the length-prefixed additional data into the MAC. Encryption MACs the plaintext and
 * CTR-encrypts it, while decryption CTR-decrypts first and MACs the recovered plaintext. The tag
 * is the first tLen bytes of the MAC XORed with S0.
 */
package net.belrerix.pki.algorithm.blockcipher.mode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.CBCMac;
import net.belrerix.pki.algorithm.blockcipher.ICipher;

/**
 * Counter with Cipher Block Chaining-Message Authentication Code，计数器与密码块链消息认证码模式，为分组密码算法的常用模式之一。CCM模式中，计数器模式CTR（Counter）模式和密码块链消息鉴别码CBC-MAC（Cipher Block Chaining-Message Authentication Code）。加密和鉴别都采用同一个分组密码对象来进行。使用CTR计算密文，而使用CBC-MAC生成验证标签（tag)。
 */
public class CCM {
	private ICipher cipherObject;
	private byte[] aad;
	/**
	 * Tag length in bytes; it is also encoded into the B0 flags.
	 */
	private int tLen;
	private byte[] nonce;
	private byte[] tag;
	/**
	 * -1 means no length is recorded yet, and init refuses to run in that state.
	 */
	private long pLen = -1;
	private CBCMac mac;
	private CTR ctr;
	/**
	 * Encryption of the first counter block, used to mask the tag.
	 */
	private byte[] s0;

	/**
	 * CCM加密
	 * @param cipherObject 加密算法
	 * @param nonce NONCE值
	 * @param tLen TAG长度
	 * @throws PkiException
	 */
	public CCM(ICipher cipherObject, byte[] nonce, int tLen) throws PkiException {
		this(cipherObject,nonce,tLen,null);
	}

	/**
	 * CCM加密
	 * @param cipherObject 加密算法
	 * @param nonce NONCE值
	 * @param tLen TAG长度
	 * @param aad 附加数据
	 * @throws PkiException
	 */
	public CCM(ICipher cipherObject, byte[] nonce, int tLen,byte[] aad) throws PkiException {
		// Only these tag lengths are accepted; each maps to a 3-bit value (tLen-2)/2 in the flags.
		if(tLen!=4 && tLen!=6 && tLen!=8 && tLen!=12 && tLen!=14 && tLen!=16){
			throw new PkiException("bad tLen:"+tLen);
		}
		int nonceLen=nonce.length;
		// A nonce of 7 to 13 bytes leaves lLen = 15 - nonce length, from 2 to 8 bytes, for the
		// length field.
		if(nonceLen>=7 && nonceLen<=13){
			this.tLen=tLen;
			this.nonce=nonce;
			this.cipherObject=cipherObject;
			setAad(aad);
			return;
		}
		throw new PkiException("bad nonceLen:"+nonceLen);
	}

	private void setClearLength(long pLen) throws PkiException {
		if(pLen<0 ){
			throw new PkiException("bad pLen:"+pLen);
		}
		int lLen=15-nonce.length;
		// The length must fit the lLen-byte field; it is rejected only when it exceeds 2^(8*lLen).
		if(BigInteger.valueOf(2).pow(8*lLen).compareTo(BigInteger.valueOf(pLen))<0){
			throw new PkiException("pLen too long:"+pLen);
		}
		this.pLen =pLen;
	}

	/**
	 * Writes the low llen bytes of v, most significant first; v=0x0102 with llen 2 gives 01 02.
	 */
	private void bigendianEncode(byte[] out,int outOffset,int llen,long v){
		for(int i=0;i<llen;i++){
			out[llen-i-1+outOffset]=(byte)(v&0xff);
			v>>>=8;
		}
	}

	/**
	 * Lengths below 0xFF00 take two bytes; larger ones take FF FE followed by a four-byte length.
	 */
	private byte[] encodeADataLen(int alen){
		if(alen<0xFF00){
			byte[] out=new byte[2];
			bigendianEncode(out,0,2,alen);
			return out;
		}else{
			byte[] out=new byte[6];
			out[0]=(byte)0xff;
			out[1]=(byte)0xfe;
			bigendianEncode(out,2,4,alen);
			return out;
		}
	}

	private void init(boolean enc) throws PkiException {
		if(pLen<0){
			throw new PkiException("not set clear data length");
		}
		int lLen=15-nonce.length;
		int blockSize=cipherObject.getBlockSize();
		byte[] b0=new byte[blockSize];

		// Flags: bit 6 marks non-empty aad, bits 3-5 hold (tLen-2)/2 and bits 0-2 hold lLen-1. For
		// example, with aad, tLen 8 and a 12-byte nonce (lLen 3), this is 0x40|0x18|0x02 = 0x5A.
		b0[0]=(byte)((( (aad.length==0) ? 0 : 1 ) <<6) | ((tLen-2)/2<<3) | (lLen-1));
		System.arraycopy(nonce,0,b0,1,nonce.length);
		bigendianEncode(b0,1+nonce.length,lLen,pLen);

		//0．产生B0，并用CBC-MAC计算其CBC-MAC值X1（i）
		mac=new CBCMac(cipherObject);
		mac.update(b0);

		int ic_len=lLen*8;
		byte[] ivtmp=new byte[blockSize];
		// The counter block holds lLen-1, the nonce, and a zero counter in the last lLen bytes,
		// which is ic_len bits wide.
		ivtmp[0]=(byte)((lLen-1));
		System.arraycopy(nonce,0,ivtmp,1,nonce.length);
		ctr=new CTR(cipherObject,ivtmp,ic_len);

		//初始化计数器模式，加密一个全零分组得到S0
		ByteArrayOutputStream output=new ByteArrayOutputStream();
		byte[] zero=new byte[blockSize];

		try{
			// The zero block is the first data the CTR object processes, so the message that
			// follows continues from the state it is left in.
			if(enc){
				ctr.encryptInit();
				ctr.encryptUpdate(zero,output);
			}else{
				ctr.decryptInit();
				ctr.decryptUpdate(zero,output);
			}
		}catch(IOException ee){
			throw new PkiException("ctr fail",ee);
		}

		//设置S0为CTR的加密结果
		s0=output.toByteArray();
		if(s0.length!=blockSize){
			throw new PkiException("ctr fail");
		}

		//1．用CBC-MAC对Adata进行鉴别：若Adata非空，则对其编码，
		//产生X1＝CBC－MAC（X1）
		if(aad.length>0){
			byte[] b=encodeADataLen(aad.length);
			mac.update(b);
			mac.update(aad);
			// The encoded additional data is padded with zeros to a block boundary. For example, 2
			// length bytes plus 20 aad bytes leave 6, so 10 zero bytes are added.
			int remLength=(b.length+aad.length) % blockSize;
			if(remLength>0){
				mac.update(zero,0,blockSize-remLength);
			}
		}
	}

	private void xor(byte[] data0,int data0Pos,byte[] data1,int data1Pos,int length){//data0[i+data0Pos]^=data1[i+data1Pos]
		for(int i=0;i<length;i++){
			data0[i+data0Pos]^=data1[i+data1Pos];
		}
	}


	/**
	 * 加密
	 * @param clearData 明文
	 * @return 密文
	 * @throws PkiException
	 */
	public byte[] encrypt(byte[] clearData) throws PkiException {
		return encrypt(clearData,0,clearData.length);
	}


	/**
	 * 加密
	 * @param clearData 明文
	 * @param clearDataOffset 数据偏移
	 * @param clearDataLen 数据长度
	 * @return 密文
	 * @throws PkiException
	 */
	public byte[] encrypt(byte[] clearData,int clearDataOffset,int clearDataLen) throws PkiException {
		// The length must be recorded before init, because B0 contains it.
		setClearLength(clearDataLen);
		init(true);
		mac.update(clearData,clearDataOffset,clearDataLen);
		ByteArrayOutputStream cipherData=new ByteArrayOutputStream();
		try{
			ctr.encryptUpdate(clearData, clearDataOffset, clearDataLen, cipherData);
			ctr.encryptFinal(cipherData);
		}catch(IOException ee){
			throw new PkiException("ctr fail",ee);
		}

		int blockSize=cipherObject.getBlockSize();
		// The MAC input is padded with zeros to a whole block after the message.
		if(clearDataLen %blockSize!=0){
			byte[] buf=new byte[blockSize-clearDataLen %blockSize];
			mac.update(buf);
		}
		byte[] rawTag=mac.doFinal();

		tag=new byte[tLen];
		System.arraycopy(rawTag,0,tag,0,tLen);
		xor(tag,0,s0,0,tLen);//用S0对X（M）加密，得到CM：CM＝S0^X（M）
		return cipherData.toByteArray();
	}

	/**
	 * 解密
	 * @param cipherData 密文
	 * @param tag TAG
	 * @return 明文
	 * @throws PkiException
	 */
	public byte[] decrypt(byte[] cipherData,byte[] tag) throws PkiException {
		return decrypt(cipherData,0,cipherData.length,tag);
	}


	/**
	 * 解密
	 * @param cipherData 密文
	 * @param cipherDataOffset 数据偏移
	 * @param cipherDataLen 数据长度
	 * @param tag TAG数据
	 * @return 明文
	 * @throws PkiException
	 */
	public byte[] decrypt(byte[] cipherData,int cipherDataOffset,int cipherDataLen,byte[] tag) throws PkiException {
		// The supplied tag must match the configured length before any work is done.
		if(tag.length!=tLen){
			throw new PkiException("bad tag length");
		}
		// CTR keeps the length unchanged, so the ciphertext length is the plaintext length placed
		// in B0.
		setClearLength(cipherDataLen);
		init(false);

		ByteArrayOutputStream clearData=new ByteArrayOutputStream();
		try{
			ctr.decryptUpdate(cipherData, cipherDataOffset, cipherDataLen, clearData);
			ctr.decryptFinal(clearData);
		}catch(IOException ee){
			throw new PkiException("ctr fail",ee);
		}

		byte[] pData=clearData.toByteArray();

		mac.update(pData);
		int blockSize=cipherObject.getBlockSize();
		if(cipherDataLen %blockSize!=0){
			byte[] buf=new byte[blockSize-cipherDataLen %blockSize];
			mac.update(buf);
		}
		byte[] rawTag=mac.doFinal();

		xor(rawTag,0,tag,0,tLen);//X（M）^CM，正确时应等于S0

		// All tLen bytes are compared before the result is used.
		boolean same=true;
		for(int i=0;i<tLen;i++){
			if(s0[i]!=rawTag[i]){
				same=false;
			}
		}
		
		if(!same){
			throw new PkiException("tag mismatch");
		}
		// The caller's tag is copied only after it has matched.
		this.tag=new byte[tLen];
		System.arraycopy(tag,0,this.tag,0,tLen);
		return pData;
	}

	/**
	 * Returns null until an encrypt or a matching decrypt has run; it returns the stored array
	 * itself.
	 */
	public byte[] getTag(){
		return tag;
	}

	/**
	 * 设置附加数据
	 * @param aad 附加数据，即不需要加密但需要完整性认证的数据
	 */
	public void setAad(byte[] aad){
		// A null value becomes an empty array, which clears the aad flag bit and skips the
		// additional-data step in init.
		if(aad==null){
			this.aad=new byte[0];
		}else{
			this.aad=aad;
		}
	}

}
