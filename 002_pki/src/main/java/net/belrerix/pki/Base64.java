/*
 * Wraps a native Base64 codec, used either as a stateful streaming object or through static
 * one-shot helpers. A streaming instance holds a native handle made by the constructor; callers
 * feed data through update, finish with doFinal, and release the handle with free, which finalize
 * also calls as a fallback. The static encode and decode methods convert between strings and bytes
 * with the ASCII charset and make a single native call, so they need no instance or handle.
 */
package net.belrerix.pki;

import java.io.IOException;
import java.io.InputStream;

public final class Base64 implements Freeable{
	/**
	 * The flag constants are distinct bit values, so they can be OR-ed together into the flag
	 * argument passed to native code.
	 */
	public static final int ENCODE_NO_NL = 0x01;
	public static final int DECODE_STRICT=0x02;
	public static final int NOPADDING = 0x80;

	public static final int BASE64URL = 0x100;
	/**
	 * Native handle for the streaming context; zero means none was created or it has already been
	 * released.
	 */
	private long hBase64=0;
	private final Logger logger=LoggerFactory.getLogger(Base64.class);

	static{
		Util.loadJNI();
	}

	private static native long newBase64(boolean enc,int flag);
	private static native void freeBase64(long hBase64);
	private static native byte[] update(long hBase64,byte[] in,int offset,int length);
	private static native byte[] doFinal(long hBase64);
	private static native long decodeToStream(int flag,long hmBIO);
	private static native byte[] base64(boolean enc,int flag,byte[] in,int offset,int length);

	public Base64(boolean encode,int flag) throws PkiException{
		logger.debug("Enter Base64(boolean enc,int flag),enc={},flag={}",encode?"true":"false",flag);
		hBase64 = newBase64(encode,flag);
		
		// A zero handle means native creation failed, so the constructor throws rather than leave
		// an object with no handle.
		if(hBase64 == 0){
			logger.debug("Leave Base64(boolean enc,int flag),newBase64 return null");
			throw new PkiException("New Base64 Fail");
		}
		logger.debug("Leave Base64(boolean enc,int flag),hBase64={}",hBase64);
	}

	public void free(){
		logger.debug("Enter free()");
		if(hBase64!=0){
			logger.debug("hBase64={}",hBase64);
			freeBase64(hBase64);
			// Resetting to zero makes a second free, or the later finalize, skip the native
			// release.
			hBase64=0;
		}
		logger.debug("Leave free()");
	}

	public byte[] update(byte[] src,int offset,int length) throws PkiException{
		logger.debug("Enter update(byte[] data,int offset,int length),hBase64={},offest={},length={}",
				new Object[]{hBase64,offset,length});
		// The native result is returned as is, and nothing is buffered on the Java side.
		byte[] ret = update(hBase64,src,offset,length);
		logger.debug("Level update(byte[] data,int offset,int length)");
		return ret;

	}

	public byte[] update(byte[] src)throws PkiException{
		return update(src,0,src.length);
	}

	public byte[] doFinal()throws PkiException{
		logger.debug("Enter doFinal(),hBase64={}",hBase64);
		byte[] ret  = doFinal(hBase64);
		logger.debug("Level doFinal()");
		return ret;
	}

	public static String encode(int flag,byte[] src,int offset,int length)throws PkiException{
		final Logger logger=LoggerFactory.getLogger(Base64.class);
		logger.debug("Enter encode(int flag,byte[] data,int offset,int length),flag={},offset={},length={}",
				new Object[]{flag,offset,length});
		byte[] dst = base64(true,flag,src,offset,length);

		try{
			// The encoded bytes are turned into a String with the ASCII charset, and any failure
			// surfaces as a PkiException.
			String str = new String(dst,"ASCII");
			logger.debug("Level encode(int flag,byte[] data,int offset,int length)");
			return str;
		}catch(Exception e){
			logger.debug("Level encode(int flag,byte[] data,int offset,int length),fail");
			throw new PkiException("Base64 Encode Fail");
		}
	}

	public static String encode(int flag,byte[] src)throws PkiException{
		return encode(flag,src,0,src.length);
	}

	public static byte[] decode(int flag,String string)throws PkiException{
		final Logger logger=LoggerFactory.getLogger(Base64.class);
		logger.debug("Enter decode(int flag,String b64str),flag={}",flag);
		byte[] src = null;

		try{
			// The input string is first turned into ASCII bytes, and the whole array goes to the
			// one-shot native decoder.
			src = string.getBytes("ASCII");
		}catch(Exception e){
			logger.debug("Level decode(int flag,String b64str),fail，bad base64 string");
			throw new PkiException("Base64 Decode Fail");
		}
		byte[] dst = base64(false,flag,src,0,src.length);
		logger.debug("Level decode(int flag,String b64str)");
		return dst;
	}

	@Deprecated
	public static InputStream decodeToStream(int flag,InputStream input)throws PkiException,IOException{
		MemoryInputStream mi = new MemoryInputStream(input);
		long mem=0;
		try{
		  // mi.buffer() hands the in-memory copy of the input to native code, and the decoded
		  // result comes back as a new native buffer.
		  mem = decodeToStream(flag,mi.buffer());
		  return new MemoryInputStream(mem);
		}finally{
			// The finally block runs only after the return expression has built the result stream,
			// so mem is freed after that construction and the temporary input stream is always
			// closed.
			if(mem!=0)Util.freeBuffer(mem);
			mi.close();
		}
	}

	/**
	 * Releases the native handle when the object is collected, locking on the instance around
	 * free.
	 */
	protected void finalize()throws Throwable{
		try{
			synchronized(this){
				free();
			}
		}finally{
			super.finalize();
		}
	}
}
