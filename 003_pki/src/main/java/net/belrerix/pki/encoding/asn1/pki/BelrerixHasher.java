/*
 * Computes message digests through a native Device, either in one call or in steps. hash()
 * creates, uses and frees its own Hash object for each call. The stepwise path keeps one Hash in
 * hashObj: init() creates it, update() feeds data and digest() finishes and releases it. Each path
 * first maps the algorithm OID to a native constant. The object owns its Device from construction
 * until free(), which callers must invoke.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.Device;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.Hash;
import net.belrerix.pki.PkiException;

/**
 * 基于netca接口实现的数字摘要计算(调用了本地库,支持国密SM3等算法)
 * <br/>
 * 注意 ：该类要求开发者自己释放它 free() 
 *
 */
public final class BelrerixHasher implements Hashable,Freeable{
	/**
	 * Owned by this object, either the software pseudo device or a duplicate of the caller's
	 * device; free() releases it.
	 */
	private Device device;
	
	/**
	 * 该类在不需要的时候必须释放，否则将产生内存泄露
	 * @throws PkiException
	 */
	public BelrerixHasher() throws PkiException {
		device = Device.getPseudoDevice();
		if(device == null)
			throw new PkiException("get software device fail");
	}
	
	/**
	 * 该类在不需要的时候必须释放，否则将产生内存泄露
	 * @param device 提供此对象复制一个设备对象,而不是直接拿来用。(所以外部还是要维护这个device,必须要调用 device.free())
	 * @throws PkiException
	 */
	public BelrerixHasher(final Device device) throws PkiException {
		// The device is duplicated so this object and the caller each own and free their own
		// handle.
		this.device = device.dup();
		if(this.device == null)
			throw new PkiException("device dup fail");
	}
	
	@Override
	public byte[] hash(final AlgorithmIdentifier hashAlgo,final byte[] data, int dataOff, int dataLen) throws PkiException {
		String hashAlgoOid = hashAlgo.getOid();
		
		int belrerixAlgo = getBelrerixHashAlgorithm(hashAlgoOid);
		// An OID outside the table yields -1 and is rejected before any native object is created.
		if(belrerixAlgo < 0)
			throw new PkiException("unknown signature algorithm " + hashAlgoOid);
		
		Hash h = null;
		try {
			h = this.device.newHash(belrerixAlgo);
			h.update(data,dataOff,dataLen);
			return h.doFinal();
		}finally{
			if(h != null) {
				h.free();
				h = null;
			}
		}
	}
	
	/**
	 * Exact string match from hash OID to a native algorithm constant; the oid must be non-null,
	 * and any unmatched string returns -1, which callers treat as unsupported.
	 */
	static int getBelrerixHashAlgorithm(String oid) {
		if(oid.equals("1.3.14.3.2.26"))    		return 8192;
		if(oid.equals("1.2.156.10197.1.401")) 	return 28672;
		if(oid.equals("1.2.840.113549.2.5"))   	return 4096;
		if(oid.equals("2.16.840.1.101.3.4.2.4"))   return 12288;
		if(oid.equals("2.16.840.1.101.3.4.2.1"))   return 16384;
		if(oid.equals("2.16.840.1.101.3.4.2.2"))   return 20480;
		if(oid.equals("2.16.840.1.101.3.4.2.3"))   return 24576;
		
		if(oid.equals("2.16.840.1.101.3.4.2.5")) return 32768;
		if(oid.equals("2.16.840.1.101.3.4.2.6")) return 36864;
		if(oid.equals("2.16.840.1.101.3.4.2.7")) return 40960;
		if(oid.equals("2.16.840.1.101.3.4.2.8")) return 45056;
		if(oid.equals("2.16.840.1.101.3.4.2.9")) return 49152;
		if(oid.equals("2.16.840.1.101.3.4.2.10")) return 53248;
		
		return -1;
	}

	/**
	 * Holds the stepwise digest between init and digest; null means no digest is in progress, and
	 * update and digest then throw.
	 */
	private Hash hashObj = null;
	
	@Override
	public void free(){
		if(hashObj != null)
			hashObj.free();
		
		device.free();
	}

	@Override
	public void init(final AlgorithmIdentifier hashAlgo) throws PkiException {
		String hashAlgoOid = hashAlgo.getOid();
		
		int belrerixAlgo = getBelrerixHashAlgorithm(hashAlgoOid);
		if(belrerixAlgo < 0)
			throw new PkiException("unknown signature algorithm " + hashAlgoOid);
		
		// Calling init again discards an unfinished digest before starting a new one.
		if(hashObj != null){
			hashObj.free();
			hashObj = null;
		}
		
		this.hashObj = device.newHash(belrerixAlgo);
	}

	@Override
	public void update(byte[] data, int dataOff, int dataLen) throws PkiException {
		if(hashObj == null)
			throw new PkiException("call init first");
		
		hashObj.update(data,dataOff,dataLen);
	}

	@Override
	public byte[] digest() throws PkiException {
		if(hashObj == null)
			throw new PkiException("call init first");
		
		byte[] dig = hashObj.doFinal();
		// The Hash is released after finishing, so another update needs a fresh init.
		hashObj.free();
		hashObj = null;
		
		return dig;
	}
}
