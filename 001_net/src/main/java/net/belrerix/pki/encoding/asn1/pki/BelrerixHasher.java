/*
 * Computes digests through a Device's hash objects in two ways: a one-shot hash over a byte range,
 * or an incremental init, update and digest sequence kept in hashObj. Both map the digest OID to
 * the device's algorithm constant and throw on any OID not in the table. Incremental calls must
 * start with init; digest releases the hash object, so a new init is needed before the next
 * update. free releases any unfinished hash and the device held by this instance.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.Device;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.Hash;
import net.belrerix.pki.PkiException;

/**
 * Hashable接口的NETCA实现,使用封装库进行摘要运算
 */
public final class BelrerixHasher implements Hashable,Freeable {

	private Device device;
	/**
	 * 构造函数，创建默认NetcaHasher对象
	 * @throws PkiException PkiException
	 */
	public BelrerixHasher() throws PkiException{
		// This instance owns the pseudo device and frees it in free().
		device = Device.getPseudoDevice();
		if(device==null)throw new PkiException("get software device fail");
		
	}
	/**
	 * 构造函数，创建NetcaHasher对象
	 * @param device 使用的设备对象
	 * @throws PkiException PkiException
	 */
	public BelrerixHasher(Device device) throws PkiException{
		// The hasher keeps the result of dup, not the argument, and free() releases that result;
		// the caller's device is never freed here.
		this.device = device.dup();
		if(this.device==null)throw new PkiException("device dup fail");
	}
    @Override
	public byte[] hash(AlgorithmIdentifier hashAlgo, byte[] data, int start, int len)
			throws PkiException {

		//get algorithm
		String hashAlgoOid = hashAlgo.getOid();
		int algo = getBelrerixHashAlgorithm(hashAlgoOid);
		if(algo<0)throw new PkiException("unknown signature algorithm "+hashAlgoOid);

		Hash hash = null;
		try {
			hash = device.newHash(algo);
			hash.update(data,start,len);
			return hash.doFinal();
		} finally{
			// Runs in finally, so the per-call hash is freed even when update or doFinal throws;
			// this path never touches hashObj.
			if(hash!=null){
				hash.free();
				hash =null;
			}
		}
	}
	
	/**
	 * Compares exact OID strings and returns the device constant unchanged for newHash; any other
	 * string gives -1, and callers treat every negative value as unsupported.
	 */
	private int getBelrerixHashAlgorithm(String oid){
		//get algorithm
		if(oid.equals("1.3.14.3.2.26")){
			return 8192;
		} else if(oid.equals("1.2.156.10197.1.401")) {
			return 28672;
		} else if(oid.equals("1.2.840.113549.2.5")) {
			return 4096;
		} else
		if(oid.equals("2.16.840.1.101.3.4.2.4")){
			return 12288;
		}
		else
		if(oid.equals("2.16.840.1.101.3.4.2.1")){
			return 16384;
		}
		else
		if(oid.equals("2.16.840.1.101.3.4.2.2")){
			return 20480;
		}
		else
		if(oid.equals("2.16.840.1.101.3.4.2.3")){
			return 24576;
		}
		else
		if(oid.equals("2.16.840.1.101.3.4.2.5")){
			return 32768;
		}
		else
		if(oid.equals("2.16.840.1.101.3.4.2.6")){
			return 36864;
		}

		/*==========SHA-3========================*/
		else
		if(oid.equals("2.16.840.1.101.3.4.2.7")){
			return 40960;
		}
		else
		if(oid.equals("2.16.840.1.101.3.4.2.8")){
			return 45056;
		}
		else
		if(oid.equals("2.16.840.1.101.3.4.2.9")){
			return 49152;
		}
		else
		if(oid.equals("2.16.840.1.101.3.4.2.10")){
			return 53248;
		}
		return -1;
	}

   @Override
	public void free() {
		if(hashObj != null) {
			hashObj.free();
		}
		device.free();
	}
	
	/**
	 * Null whenever no incremental hash is in progress; update and digest check this.
	 */
	private Hash hashObj = null;
   @Override
	public void init(AlgorithmIdentifier hashAlgo) throws PkiException {
		//get algorithm
		String hashAlgoOid = hashAlgo.getOid();
		int algo = getBelrerixHashAlgorithm(hashAlgoOid);
		if(algo<0)throw new PkiException("unknown signature algorithm "+hashAlgoOid);

		// A second init drops an unfinished hash, so a stream can restart without calling digest
		// first.
		if(hashObj != null) {
			hashObj.free();
			hashObj = null;
		}

		hashObj = device.newHash(algo);
	}

   @Override
	public void update(byte[] data, int start, int len) throws PkiException {
		if(hashObj==null)
			throw new PkiException("call init first");
		hashObj.update(data, start, len);
	}

   @Override
	public byte[] digest() throws PkiException {
		if(hashObj==null)
			throw new PkiException("call init first");
		// The hash object is freed and nulled after doFinal, so update and digest throw until init
		// is called again.
		byte[] data = hashObj.doFinal();
		hashObj.free();
		hashObj = null;
		return data;
	}
}
