/*
 * Wraps a hash context held by native code, whose handle is kept in hHash. The public constructor
 * asks the native layer for a context of the chosen algorithm, and init caches its digest length.
 * update calls feed byte ranges into the context, doFinal returns the digest bytes, and free
 * releases the handle and zeroes it. clone asks the native side to duplicate the current context,
 * so two objects can go on from one shared prefix of input. computeHash bundles create, update,
 * finish and free into one call, and main is a command-line tool that hashes a file or a UTF-8
 * string and prints the result as hex.
 */
package net.belrerix.pki;

import java.io.FileInputStream;

/**
 * 散列运算（MD5、SHA系列、SM3等），实现Cloneable接口，因此可以克隆（实例的快照）\n
 * Hash对象通常用法：\n
 * Hash hash=null;\n
 * try{ \n
 * hash=new Hash(Hash.SM3); \n
 * hash.update(orgData,0,orgData.length);\n
 * byte[] h=hash.doFinal();//计算散列值\n
 * }finally{\n
 * if(hash!=null)hash.free();//释放内存\n
 * }\n
 */
public final class Hash implements Cloneable,Freeable {
	static {Util.loadJNI();}
	/**
	 * Native handle; 0 means this object holds no context, either because it was freed or because
	 * wrapping a cloned handle failed, and free calls freeHash only when it is nonzero.
	 */
	long hHash;
	/**
	 * algo is the caller's identifier exactly as given; hashLen is read once from the native
	 * context by init and never refreshed.
	 */
	private int algo,hashLen;
	
	private static native long newHash(int algo);
	static native void freeHash(long hHash);
	private static native void update(long hHash,byte[] data,int offset,int len);
	private static native byte[] digest(long hHash);
	private static native int getHashLen(long hHash);
	private static native long dupHash(long hHash);
	
	/**
	 * Package-private wrapper for a handle already duplicated by clone; if init throws, hHash is
	 * reset to 0 so this object never owns the handle, leaving clone to free it.
	 */
	Hash(long hHash,int algo)throws PkiException{this.hHash=hHash;this.algo=algo;boolean ok=false;try{init();ok=true;}finally{if(!ok)this.hHash=0;}}
	private void init() throws PkiException{hashLen=getHashLen(hHash);}
	
	/**
	 * MD5散列
	 */
	public static final int MD5=0x1000;
	/**
	 * Sha-1散列
	 */
	public static final int SHA1=0x2000;
	/**
	 * Sha-224散列
	 */
	public static final int SHA224=0x3000;
	/**
	 * Sha-256散列
	 */
	public static final int SHA256=0x4000;
	/**
	 * Sha-384散列
	 */
	public static final int SHA384=0x5000;
	/**
	 * Sha-512散列
	 */
	public static final int SHA512=0x6000;
	/**
	 * Sm3散列
	 */
	public static final int SM3=0x7000;
	/**
	 * Sha-512/224散列
	 */
	public static final int SHA512_224=0x8000;
	/**
	 * Sha-512/256散列
	 */
	public static final int SHA512_256=0x9000;
	/**
	 * Sha3-224散列
	 */
	public static final int SHA3_224=0xA000;
	/**
	 * Sha3-256散列
	 */
	public static final int SHA3_256=0xB000;
	/**
	 * Sha3-384散列
	 */
	public static final int SHA3_384=0xC000;
	/**
	 * Sha3-512散列
	 */
	public static final int SHA3_512=0xD000;
	/**
	 * 创建Hash对象
	 * @param algo 散列算法，取值为Hash.SM3、Hash.SHA1等
	 */
	public Hash(int algo)throws PkiException{
		logger.debug("Enter Hash(int algo),algo={}",new Integer(algo));
		// A zero handle means the native side could not create a context, for example for an
		// identifier it does not know, and it is turned into JniException.
		hHash=newHash(algo);
		if(hHash==0){
			logger.debug("Leave Hash(int algo),newHash=0");
			throw new JniException("Create Hash Fail");
		}
		// Caches the digest length so getHashLength needs no native call.
		init();
		this.algo=algo;
		logger.debug("Leave Hash(int algo),hHash={}",new Long(hHash));
	}
	/**
	 * 释放对象，以后不能再使用对象
	 */
	public void free(){
		logger.debug("Enter free()");
		// The check plus the zeroing make free idempotent: a second call, or the finalizer running
		// after an explicit free, does nothing.
		if(hHash!=0){
			logger.debug("hHash={}",new Long(hHash));
			freeHash(hHash);
			hHash=0;
		}
		logger.debug("Leave free()");
	}
	protected void finalize()throws Throwable{
		// Runs free under the object's monitor during finalization so the check, release and
		// zeroing happen as one step.
		try{synchronized(this){free();}}
		finally{super.finalize();}
	}
	
	/**
	 * 返回算法标识
	 * @return 算法标识
	 */
	public int getAlgorithm(){
		logger.debug("Enter getAlgorithm(),hHash={}",new Long(hHash));
		logger.debug("Leave getAlgorithm(),return {}",new Integer(algo));
		return algo;
	}
	/**
	 * 返回摘要长度
	 * @return 摘要长度
	 */
	public int getHashLength(){
		logger.debug("Enter getHashLength(),hHash={}",new Long(hHash));
		logger.debug("Leave getHashLength(),return {}",new Integer(hashLen));
		return hashLen;
	}
	/**
	 * 运算原始数据
	 * @param data 原始数据
	 * @param offset 要运算数据的起始字节位置
	 * @param len 要运算的字节数
	 */
	public void update(byte[] data,int offset,int len) throws PkiException{
		logger.debug("Enter update(byte[]data,int offset,int length),hHash={},offset={},length={}",new Object[]{new Long(hHash),new Integer(offset),new Integer(len)});
		// The array and range go to native code as given; Java does no bounds check here.
		update(hHash,data,offset,len);
		logger.debug("Leave update(byte[]data,int offset,int length)");
	}
	/**
	 * 运算原始数据
	 * @param data 原始数据
	 */
	public void update(byte[] data) throws PkiException{
		// Hashes the whole array; a null array throws NullPointerException on data.length before
		// any native call.
		update(data,0,data.length);
	}
	/**
	 * 计算散列值
	 * @return 散列值
	 */
	public byte[] doFinal() throws PkiException{
		logger.debug("Enter doFinal(),hHash={}",new Long(hHash));
		byte[] hash=digest(hHash);
		logger.debug("Leave doFinal()");
		return hash;
	}
	
	/**
	 * 复制对象，返回对象的副本
	 */
	public Object clone() throws CloneNotSupportedException{
		logger.debug("Enter clone(),hHash={}",new Long(hHash));
		// The duplicate carries the current intermediate state, so the original and the clone can
		// each be fed different remaining input and finished separately.
		long hHash=dupHash(this.hHash);
		if(hHash==0){
			logger.error("Leave clone(),dupHash fail");
			throw new CloneNotSupportedException("dupHash fail");
		}else{
			try{
				Hash h=new Hash(hHash,this.algo);
				logger.debug("Leave clone(),new hHash={}",new Long(hHash));
				return h;
			}catch(Exception e){
				logger.error("Leave clone(),new Hash fail",e);
				freeHash(hHash);
				throw new CloneNotSupportedException("new Hash fail");
			}
		}
	}
	/**
	 * 计算信息摘要\n
	 * 这个方法只是一个便捷方法，不会对已创建的对象造成任何影响
	 * @param algo 摘要算法
	 * @param data 要摘要的信息
	 * @return 摘要值
	 */
	public static byte[] computeHash(int algo,byte[] data) throws PkiException{
		Hash hash=null;
		try{
			// A fresh object is used and freed in finally, so no existing Hash is touched and the
			// native context is released even if update or doFinal throws.
			hash=new Hash(algo);
			hash.update(data);
			return hash.doFinal();
		}finally{
			if(hash!=null)hash.free();
		}
	}
	/**
	 * Field initializers run before any constructor body, so the constructors can log even though
	 * this is declared last.
	 */
	private final Logger logger=LoggerFactory.getLogger(Hash.class);
	
	public static void main(String[] args)  throws Exception {
		if(args.length!=3){
			System.out.println("Usage: java net.belrerix.pki.Hash -file|-string SM3|SHA-1 fileName|string");
			return;
		}
		String opt=args[0],hashAlgo=args[1],data=args[2];
		int algo;
		// Names are matched case-insensitively; the SHA-1 and SHA-2 names accept both hyphenated
		// and plain forms, while the SHA3 names need the hyphen.
		if (hashAlgo.equalsIgnoreCase("SM3"))
			algo = Hash.SM3;
		else if (hashAlgo.equalsIgnoreCase("SHA-1") || hashAlgo.equalsIgnoreCase("SHA1"))
			algo = Hash.SHA1;
		else if (hashAlgo.equalsIgnoreCase("SHA-224") || hashAlgo.equalsIgnoreCase("SHA224"))
			algo = Hash.SHA224;
		else if (hashAlgo.equalsIgnoreCase("SHA-256") || hashAlgo.equalsIgnoreCase("SHA256"))
			algo = Hash.SHA256;
		else if (hashAlgo.equalsIgnoreCase("SHA-384") || hashAlgo.equalsIgnoreCase("SHA384"))
			algo = Hash.SHA384;
		else if (hashAlgo.equalsIgnoreCase("SHA-512") || hashAlgo.equalsIgnoreCase("SHA512"))
			algo = Hash.SHA512;
		else if (hashAlgo.equalsIgnoreCase("SHA-512/224") || hashAlgo.equalsIgnoreCase("SHA512/224"))
			algo = Hash.SHA512_224;
		else if (hashAlgo.equalsIgnoreCase("SHA-512/256") || hashAlgo.equalsIgnoreCase("SHA512/256"))
			algo = Hash.SHA512_256;
		else if (hashAlgo.equalsIgnoreCase("SHA3-224"))
			algo = Hash.SHA3_224;
		else if (hashAlgo.equalsIgnoreCase("SHA3-256"))
			algo = Hash.SHA3_256;
		else if (hashAlgo.equalsIgnoreCase("SHA3-384"))
			algo = Hash.SHA3_384;
		else if (hashAlgo.equalsIgnoreCase("SHA3-512"))
			algo = Hash.SHA3_512;
		else if (hashAlgo.equalsIgnoreCase("MD5"))
			algo = Hash.MD5;
		else {
			System.out.println(new StringBuilder("unsupport hash algo:")
					.append(hashAlgo).toString());
			return;
		}

		// The option is compared case-sensitively, unlike the algorithm name.
		if(opt.equals("-file")){
			Hash hash=null;
			FileInputStream fIn=null;
			try{
				hash=new Hash(algo);
				// Reads the file in 8192-byte chunks so memory use stays fixed whatever the file
				// size; read returns -1 at end of file, and only the len bytes actually read are
				// hashed.
				byte[] buf=new byte[8192];
				fIn=new FileInputStream(data);
				int len;
				while(true){
					len=fIn.read(buf);
					if(len==-1) break;
					hash.update(buf,0,len);
				}
				byte[] hashValue=hash.doFinal();
				// print adds no trailing newline.
				System.out.print(Util.HexEncode(true, hashValue));
			}finally{
				// The hash is freed before the stream is closed, so an exception from close comes
				// after the native context is already released.
				if(hash!=null) hash.free();
				if(fIn!=null) fIn.close();
			}
		}else if(opt.equals("-string")){
			// The string is hashed as its UTF-8 bytes; for example "abc" becomes the three bytes
			// 0x61 0x62 0x63.
			byte[] hashValue=computeHash(algo, data.getBytes("UTF-8"));
			System.out.print(Util.HexEncode(true, hashValue));
		}else{
			System.out.println("Usage: java net.belrerix.pki.Hash -file|-string SM3|SHA-1 fileName|string");
		}
	}
}
