/*
 * Adapts a Hash object to the JCA MessageDigestSpi contract, and each nested subclass passes one
 * fixed algorithm code to the Hash constructor. Both update methods feed bytes into the current
 * Hash. If the field is null, they first create a new Hash from the stored algorithm code.
 * engineDigest finishes the Hash and then engineReset puts a fresh one in its place, so the same
 * object can start another digest. PkiException from the Hash layer becomes RuntimeException, or
 * CloneNotSupportedException in clone.
 */
package net.belrerix.pki.jce;

import java.security.MessageDigestSpi;

import net.belrerix.pki.Hash;
import net.belrerix.pki.Logger;
import net.belrerix.pki.LoggerFactory;
import net.belrerix.pki.PkiException;

class DigestBase extends MessageDigestSpi implements Cloneable{

	private Hash hash;
	
	/**
	 * Algorithm code read from the first Hash. Reset, clone and the lazy re-creation in the update
	 * methods all build new Hash objects from it, so it stays fixed for the object's life.
	 */
	private int algo;
	
	/**
	 * Captured once from the first Hash and reported by engineGetDigestLength without asking the
	 * current Hash again.
	 */
	private int hashLen;
	
	private final Logger logger = LoggerFactory.getLogger(DigestBase.class);
	
	/**
	 * 构造函数
	 */ 
	protected DigestBase(Hash hash){
		this.hash = hash;
		this.algo = hash.getAlgorithm();
		this.hashLen = hash.getHashLength();
		
		logger.debug("new Hash,algo={},length={}", this.algo,this.hashLen);
	}
	
	
	/**
	 * 添加一个字节
	 * @param input
	 */ 
	@Override
	protected final void engineUpdate(byte input){
		// The single byte goes into a one-element array so it passes through the same array-based
		// Hash update.
		byte tmp[] = new byte[1];
		tmp[0] = input;
		logger.debug("in engineUpdate(byte input),input={}",input);
		try{
			// Recreates the Hash from the stored algorithm code when the field is null; the array
			// update uses the same guard.
			if(hash == null){
				hash = new Hash(algo);
			}
			hash.update(tmp);
		}catch(PkiException e){
			logger.error("hash update fail",e);
			
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * 添加多个字节
	 * @param input
	 * @param offset
	 * @param len
	 */ 
	protected final void engineUpdate(byte input[],int offset,int len){

		
		try{
			logger.debug("in engineUpdate(byte[] input, int offset, int len),offset={},len={}",offset,len);
			if(hash == null){
				hash = new Hash(algo);
			}
			hash.update(input, offset, len);
		}catch(PkiException e){
			logger.error("hash update fail",e);
			
			throw new RuntimeException(e);
		}
	}


	/**
	 * 完成杂凑计算
	 * @return 杂凑值
	 */
	@Override
	protected final byte[] engineDigest(){
		
		logger.debug("in engineDigest()");

		byte[] hashValue;
		try{
			hashValue = hash.doFinal();
		}catch(PkiException e){
			logger.error("hash final fail",e);
			throw new RuntimeException(e);
		}

		// Resetting after doFinal leaves a fresh Hash in place, so the next update starts a new
		// digest instead of feeding the finished one.
		engineReset();
		
		return hashValue;
	}
	

	/**
	 * 重置杂凑运算
	 */
	@Override
	protected final void engineReset(){
		
		Hash newHash = null;
		logger.debug("in engineReset()");
		
		try{
			// The new Hash is built before the old one is freed, so if construction fails the
			// current Hash stays in place and the exception propagates.
			newHash = new Hash(algo);
		}catch(PkiException e){
			logger.warn("new hash fail",e);
			
			throw new RuntimeException(e);
		}
		
		if(hash != null){
			hash.free();
			hash = null;
		}
		
		hash = newHash;
	}


	@Override
	protected final int engineGetDigestLength(){
		logger.debug("engineGetDigestLength,return {}",hashLen);
		return hashLen;
	}
	
	/**
	 * 复制杂凑对象
	 */
	@Override
	public final Object clone() throws CloneNotSupportedException{
		logger.debug("clone()");
		Hash newHash = null;
		try{
			// With a null Hash the copy gets a fresh Hash for the same algorithm; otherwise it
			// gets the current Hash's own clone.
			if(hash == null){
				newHash = new Hash(algo);
			}else{
				newHash = (Hash)hash.clone();
			}
			// The copy is a plain DigestBase around the new Hash, so its algorithm code and length
			// come from that Hash.
			return new DigestBase(newHash);
		}catch(PkiException e){
			logger.error("hash clone fail",e);
			throw new CloneNotSupportedException("hash clone fail");
		}
	}
	

	
	/**
	 * Each nested class binds one fixed algorithm code; its constructor throws PkiException if the
	 * Hash cannot be created.
	 */
	public static final class MD5 extends DigestBase {
		public MD5() throws PkiException {
			super(new Hash(4096));
			
		}
	}
	
	public static final class SHA1 extends DigestBase {
		public SHA1() throws PkiException {
			super(new Hash(8192));
		}
	}
	
	public static final class SHA224 extends DigestBase {
		public SHA224() throws PkiException {
			super(new Hash(12288));
		}
	}
	
	public static final class SHA256 extends DigestBase {
		public SHA256() throws PkiException {
			super(new Hash(16384));
		}
	}
	
	public static final class SHA384 extends DigestBase {
		public SHA384() throws PkiException {
			super(new Hash(20480));
		}
	}
	
	public static final class SHA512 extends DigestBase {
		public SHA512() throws PkiException {
			super(new Hash(24576));
		}
	}
	
	public static final class SM3 extends DigestBase {
		public SM3() throws PkiException {
			super(new Hash(28672));
		}
	}
	
	public static final class SHA512_224 extends DigestBase {
		public SHA512_224() throws PkiException {
			super(new Hash(32768));
		}
	}
	
	public static final class SHA512_256 extends DigestBase {
		public SHA512_256() throws PkiException {
			super(new Hash(36864));
		}
	}
	
	public static final class SHA3_224 extends DigestBase {
		public SHA3_224() throws PkiException {
			super(new Hash(40960));
		}
	}
	
	public static final class SHA3_256 extends DigestBase {
		public SHA3_256() throws PkiException {
			super(new Hash(45056));
		}
	}
	
	public static final class SHA3_384 extends DigestBase {
		public SHA3_384() throws PkiException {
			super(new Hash(49152));
		}
	}
	
	public static final class SHA3_512 extends DigestBase {
		public SHA3_512() throws PkiException {
			super(new Hash(53248));
		}
	}

}
