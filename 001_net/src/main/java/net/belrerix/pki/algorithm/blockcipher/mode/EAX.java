package net.belrerix.pki.algorithm.blockcipher.mode;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.Cmac;
import net.belrerix.pki.algorithm.blockcipher.ICipher;

/**
 * EAX模式
 *
 */
public class EAX {
	/**
	 * EAX over the given block cipher. It uses CMAC with a one-block domain prefix of 0, 1 or 2
	 * for nonce, AAD and ciphertext, and CTR for the data.
	 */
	private ICipher cipherObject;
	private byte[] nonce;
	private byte[] aad;
	
	private byte[] e0;
	private byte[] e1;
	private byte[] tag;
	private int tagLength;
	
	/**
	 * 构造函数
	 * @param cipherObject 分组加密算法
	 * @param nonce nonce
	 * @param tLen tag的长度
	 * @param A 额外的将会被验证，但不加密的数据
	 * @throws PkiException
	 */
	public EAX(ICipher cipherObject,byte[] nonce,int tLen,byte A[]) throws PkiException{
		this.cipherObject=cipherObject;
		// A null nonce is treated as an empty one.
		if(nonce==null){
			this.nonce=new byte[0];
		}else{
			this.nonce=nonce;
		}
		// The tag length must be 1..blockSize bytes, because it is cut from one CMAC output.
		if(tLen<=0){
			throw new PkiException("bad tLen");
		}
		if(tLen>cipherObject.getBlockSize()){
			throw new PkiException("tLen too long:"+tLen);
		}
		this.tagLength=tLen;
		setAad(A);
	}
	
	/**
	 * 构造函数
	 * @param cipherObject 分组加密算法
	 * @param nonce nonce
	 * @param tLen tag的长度
	 * @throws PkiException
	 */
	public EAX(ICipher cipherObject,byte[] nonce,int tLen) throws PkiException{
		this(cipherObject, nonce, tLen, null);
	}
	
	/**
	 * 设置额外的将会被验证，但不加密的数据
	 * @param A 额外的将会被验证，但不加密的数据
	 */
	public void setAad(byte[] A){
		if(A==null){
			this.aad=new byte[0];
		}else{
			this.aad=A;
		}
	}
	
	/**
	 * 初始化
	 * @throws PkiException
	 */
	private void init() throws PkiException{
		// Recomputed on every encrypt and decrypt, so setAad or a new nonce between calls takes
		// effect. The zero block is the 0 prefix; the block ending in 1 is the AAD prefix.
		Cmac cmac=new Cmac(cipherObject);
		int blockSize=cipherObject.getBlockSize();
		byte[] block=new byte[blockSize];
		cmac.update(block);
		cmac.update(nonce);
		block=cmac.doFinal();
		e0=block;
		
		block=new byte[blockSize];
		block[blockSize-1]=1;
		cmac=new Cmac(cipherObject);
		cmac.update(block);
		cmac.update(aad);
		e1=cmac.doFinal();
	}
	
	private void xor(byte[] data,int offset,byte[] mask,int maskOffset,int length){
		for(int i=0;i<length;i++){
			data[i+offset]^=mask[i+maskOffset];
		}
	}
	
	/**
	 * 加密
	 * @param m 要加密的数据
	 * @return 加密后的结果
	 * @throws PkiException
	 */
	public byte[] encrypt(byte[] m) throws PkiException{
		return encrypt(m,0,m.length);
	}
	
	/**
	 * 加密
	 * @param m 要加密的数据
	 * @param offset m中待加密数据的起始位置
	 * @param length m中待加密数据的长度
	 * @return 加密后的结果
	 * @throws PkiException
	 */
	public byte[] encrypt(byte[] m,int offset,int length) throws PkiException{
		init();
		int blockSize=cipherObject.getBlockSize();
		
		// The counter spans the whole block, starting from the nonce MAC e0.
		CTR ctr=new CTR(cipherObject, e0, blockSize*8);
		byte[] c=ctr.encrypt(m,offset,length);

		
		byte[] t;
		byte[] block;
		Cmac cmac;
		
		block=new byte[blockSize];
		// The block ending in 2 is the ciphertext prefix; the MAC is over c, not the plaintext.
		block[blockSize-1]=2;
		cmac=new Cmac(cipherObject);
		cmac.update(block);
		cmac.update(c);
		
		t=cmac.doFinal();
		// tag = first tagLength bytes of the ciphertext MAC XOR e0 XOR e1. getTag returns null
		// until encrypt or decrypt has run.
		this.tag=new byte[tagLength];
		System.arraycopy(t, 0, this.tag, 0, tagLength);
		xor(this.tag, 0, e0, 0, tagLength);
		xor(this.tag, 0, e1, 0, tagLength);
		return c;
	}
	
	/**
	 * 获取tag
	 * @return tag
	 */
	public byte[] getTag(){
		return this.tag;
	}
	
	/**
	 * 解密
	 * @param c 要解密的数据
	 * @param T 对应的tag
	 * @return 解密后的数据
	 * @throws PkiException
	 */
	public byte[] decrypt(byte[] c,byte[] T) throws PkiException{
		return decrypt(c,0,c.length,T);
	}
	
	/**
	 * 解密
	 * @param c 要解密的数据
	 * @param offset c中待解密数据的起始位置
	 * @param length c中待解密数据的长度
	 * @param T 对应的tag
	 * @return 解密后的数据
	 * @throws PkiException
	 */
	public byte[] decrypt(byte[] c,int offset,int length,byte[] T) throws PkiException{
		// The tag is fully checked before CTR runs, so a mismatch produces no plaintext.
		if(T.length!=tagLength){
			throw new PkiException("bad tag length");
		}
		init();
		int blockSize=cipherObject.getBlockSize();
		byte[] t,m;
		byte[] block;
		Cmac cmac;
		block=new byte[blockSize];
		block[blockSize-1]=2;

		
		cmac=new Cmac(cipherObject);
		cmac.update(block);
		cmac.update(c,offset,length);
		t=cmac.doFinal();
		byte[] tmpTag=new byte[tagLength];
		System.arraycopy(t, 0, tmpTag, 0, tagLength);
		xor(tmpTag, 0, e0, 0, tagLength);
		xor(tmpTag, 0, e1, 0, tagLength);
		int diff=0;
		for(int i=0;i<tagLength;i++){
			diff|=tmpTag[i]^T[i];
		}
		if(diff!=0){
			throw new PkiException("tag mismatch");
		}
		CTR ctr=new CTR(cipherObject, e0, blockSize*8);
		m=ctr.decrypt(c,offset,length);

		// After a successful decrypt, getTag returns a copy of T.
		this.tag=new byte[tagLength];
		System.arraycopy(T, 0, tag, 0, tagLength);
		return m;
	}
}
