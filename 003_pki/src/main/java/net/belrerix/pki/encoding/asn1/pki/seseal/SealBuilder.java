/*
 * Builds and signs an electronic seal in one of two layouts chosen by sealType: 1 pairs with
 * Stamp.GMT_0031 and 2 with Stamp.GBT_38540. Fluent setters collect the version, stamp, time,
 * property info and extensions, and each setter rejects values that do not fit the chosen layout.
 * sign or signHash first runs check() to require every mandatory field. It then checks the signer
 * certificate's validity, its key usage and its presence in the stamp's certificate list. Finally
 * it builds the to-be-signed DER in getTbs, signs it with the supplied Signable and wraps the
 * result in a Seal. State persists across calls, and check() may overwrite timeInfo from time.
 */
package net.belrerix.pki.encoding.asn1.pki.seseal;

import java.util.ArrayList;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.IA5String;
import net.belrerix.pki.encoding.asn1.Integer;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.UTCTime;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.Signable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * 生成电子印章
 */
public final class SealBuilder {
	/**
	 * -1 marks the version as unset, so check() rejects signing until setVersion runs or, for type
	 * 2, setStamp copies the version from the stamp header.
	 */
	private int version = -1;
	private Stamp stamp;
	/**
	 * For type 1 this holds the raw bytes placed in the time bit string. It can be set directly or
	 * derived from time by check(). Type 2 never sets it.
	 */
	private byte[] timeInfo;
	private Date time;
	private String propertyInfo;
	private ArrayList<ExtData> exts = new ArrayList<ExtData>();
	private final int sealType;
	/**
	 * Only read by getExtensionDatas. It decides whether an empty extension list still produces a
	 * present but empty extension field.
	 */
	private boolean permitEmptyExtension = false;
	
	
	public SealBuilder(int sealType) throws PkiException {
		// Any other value is rejected here, so every later branch on sealType only has to handle 1
		// and 2.
		if ((sealType != 2) && (sealType != 1)) {
			throw new PkiException("bad sealType");
		}
		this.sealType = sealType;
	}
	/**
	 * @param sealType 1 (GM/T 0031) or 2 (GB/T 38540)
	 * @return 对象
	 * @throws PkiException
	 */
	public static SealBuilder getInstance(int sealType) throws PkiException {
		return new SealBuilder(sealType);
	}

	/**
	 * 设置印章图像
	 * @param stamp
	 * @throws PkiException stamp不是印章图像(SEStamp)
	 */
	public SealBuilder setStamp(Stamp stamp) throws PkiException {
		// The stamp's own layout type must equal the builder's sealType. A GB/T 38540 builder
		// cannot sign over a GM/T 0031 stamp, and a GM/T 0031 builder cannot sign over a GB/T
		// 38540 stamp.
		if (!stamp.isSEStamp()) throw new PkiException("not SEStamp");
		int stampType = stamp.getStampType();
		
		if (sealType == 2) {
			if (stampType != Stamp.GBT_38540) {
				throw new PkiException("not GB/T 38540 SEStamp");
			}
			// For type 2 the seal version is copied from the stamp header. This overwrites any
			// version set earlier through setVersion.
			this.version = stamp.getEstampInfo().getHeader().getVersion();

		} else if (sealType == 1) {
			if (stampType != Stamp.GMT_0031) {
				throw new PkiException("not GM/T 0031 SEStamp");
			}
		}
		this.stamp = stamp;
		return this;
	}
	/**
	 * 设置版本
	 * @param version
	 * @return
	 * @throws PkiException GB/T 38540时，version与印章图像中的头数据不一致
	 */
	public SealBuilder setVersion(int version) throws PkiException {
		
		// The check runs only when a stamp is already set. If setVersion comes first, a later
		// setStamp replaces the value with the header version anyway.
		if (sealType == 2 && stamp != null) {
			if (version != stamp.getEstampInfo().getHeader().getVersion()) {
				throw new PkiException("GB/T 38540 SESeal version must be SEStamp version");
			}
		}
		
		this.version = version;
		return this;
	}
	
	/**
	 * 设置时间信息
	 * @param timeInfo
	 * @return
	 * @throws PkiException GB/T 38540时不使用该方法，使用setTime(Date time)
	 */
	public SealBuilder setTimeInfo(byte[] timeInfo) throws PkiException {
		if (sealType == 2) {
			throw new PkiException("GB/T 38540 unsupport setTimeInfo(byte[] timeInfo),use setTime(Date time)");
		}
		
		this.timeInfo = timeInfo;
		return this;
	}
	/**
	 * 设置时间信息
	 * @param time
	 * @return
	 * @throws PkiException 参数不符合指定时间规范
	 */
	public SealBuilder setTime(Date time) throws PkiException {
		// The time object is built only as validation and then discarded. Its constructor throws
		// PkiException if the date cannot be encoded as GeneralizedTime (type 2) or UTCTime (type
		// 1).
		if (sealType == 2) {
			new GeneralizedTime(time);
		} else {
			new UTCTime(time);
		}
		this.time = time;
		return this;
	}
	/**
	 * 设置电子印章属性信息
	 * @param propertyInfo
	 * @return
	 * @throws PkiException propertyInfo不是IA5String字符串
	 */
	public SealBuilder setPropertyInfo(String propertyInfo) throws PkiException {
		// The object is built only to make the IA5String constructor validate the characters.
		// Invalid text fails here rather than later in getTbs.
		new IA5String(propertyInfo);
		this.propertyInfo = propertyInfo;
		return this;
	}
	
	/**
	 * 添加扩展信息
	 * @param ext
	 * @return
	 * @throws PkiException GM/T 0031时不使用该方法
	 */
	public SealBuilder addExtension(ExtData ext) throws PkiException {
		if (sealType != 2) throw new PkiException("GM/T 0031 no extension");
		exts.add(ext);
		return this;
	}

    /**
     * 是否允许空扩展域
     * 空扩展域指扩展信息域存在，但扩展信息为空
     */
	public SealBuilder setPermitEmptyExtension(boolean permitEmptyExtension) throws PkiException {
		// For example, with type 2, no added extensions and this flag set to true, the signed data
		// carries a [0] field that holds an empty ExtensionDatas.
		this.permitEmptyExtension = permitEmptyExtension;
		return this;
	}
	
	/**
	 * 生成电子印章
	 * @param data 印章数据(明文)
	 * @param offset data偏移量
	 * @param length data数据长度
	 * @param signCert 电子签章人证书
	 * @param signer 签名提供者
	 * @param hasher 摘要提供者
	 * @param signAlgo 签名算法OID
	 * @return 电子印章对象
	 * @throws PkiException
	 */
	public Seal sign(byte[] data, int offset, int length, X509Certificate signCert,
			Signable signer, Hashable hasher, String signAlgo) throws PkiException {
		// check() must run before getTbs. For type 1 it converts time into timeInfo, which getTbs
		// encodes.
		check();
		checkCert(signCert);
		if (!stamp.hasCert(signCert, hasher)) {
			throw new PkiException("sign cert not in stamp");
		}
		// The digest algorithm comes from the signing algorithm OID, so the hash matches what the
		// signature scheme expects.
		AlgorithmIdentifier hashAlgo = Seal.getHashAlgoFromSignAlgo(signAlgo);
		byte[] hashValue = hasher.hash(hashAlgo, data, offset, length);
		ExtensionDatas extDatas = getExtensionDatas();
		byte[] tbs = getTbs(hashValue, signCert, signAlgo, extDatas);
		AlgorithmIdentifier algo = AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(signAlgo);
		byte[] signature = signer.sign(algo, tbs, 0, tbs.length);
		// A type 1 seal with time set uses the Date constructor and null extensions. Otherwise it
		// uses the raw timeInfo bytes.
		if (sealType == 1) {
			if (time != null) {
				return new Seal(version, stamp, time, hashValue, propertyInfo,
						signCert, signAlgo, signature, null);
			} else {
				return new Seal(version, stamp, timeInfo, hashValue, propertyInfo,
						signCert, signAlgo, signature);
			}
		} else {
			return new Seal(version, stamp, time, hashValue, propertyInfo,
					signCert, signAlgo, signature, extDatas);
		}
	}
	/**
	 * 生成电子印章
	 * @param data 印章数据(明文)
	 * @param signCert 电子签章人证书
	 * @param signer 签名提供者
	 * @param hasher 摘要提供者
	 * @param signAlgo 签名算法OID
	 * @return 电子印章对象
	 * @throws PkiException
	 */
	public Seal sign(byte[] data, X509Certificate signCert, Signable signer,
			Hashable hasher, String signAlgo) throws PkiException {
		return sign(data, 0, data.length, signCert, signer, hasher, signAlgo);
	}

	/**
	 * 生成电子印章
	 * @param hashValue 摘要
	 * @param signCert 电子签章人证书
	 * @param signer 签名提供者
	 * @param hasher 摘要提供者
	 * @param signAlgo 签名算法OID
	 * @return 电子印章对象
	 * @throws PkiException
	 */
	public Seal signHash(byte[] hashValue, X509Certificate signCert,
			Signable signer, String signAlgo, Hashable hasher) throws PkiException {
		check();
		checkCert(signCert);
		if (!stamp.hasCert(signCert, hasher)) {
			throw new PkiException("sign cert not in stamp");
		}
		// The caller's precomputed digest must match the digest size of the signing algorithm. For
		// example, a 20-byte value given with an algorithm that maps to 32 throws "bad hash
		// length".
		int hashLen = getHashLengthFromSignAlgo(signAlgo);
		if (hashLen != hashValue.length) {
			throw new PkiException("bad hash length");
		}
		ExtensionDatas extDatas = getExtensionDatas();
		byte[] tbs = getTbs(hashValue, signCert, signAlgo, extDatas);
		
		AlgorithmIdentifier algo = AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(signAlgo);
		byte[] signature = signer.sign(algo, tbs, 0, tbs.length);
		
		// Unlike sign, type 1 always passes timeInfo here. check() has already filled timeInfo
		// from time when time was set.
		if (sealType == 1) {
			return new Seal(version, stamp, timeInfo, hashValue, propertyInfo,
					signCert, signAlgo, signature);
		} else {
			return new Seal(version, stamp, time, hashValue, propertyInfo,
					signCert, signAlgo, signature, extDatas);
		}
	}
	

	/**
	 * Returns null when the list is empty and empty extensions are not permitted, so getTbs leaves
	 * out the [0] field entirely. The items are copied in insertion order.
	 */
	private ExtensionDatas getExtensionDatas() {
		if (!permitEmptyExtension) {
			if (exts.size() <= 0) {
				return null;
			}
		}
		 ExtensionDatas extDatas = new ExtensionDatas();
		 for (int i = 0; i < exts.size(); i++) {
			 extDatas.add(exts.get(i));
		 }
		 return extDatas;
	}
	
	/**
	 * Maps a signing algorithm OID to its digest length in bytes, grouped by the hash families
	 * named in the comments. Any OID outside the table throws "unsupport sign algo".
	 */
	private static int getHashLengthFromSignAlgo(String oid) throws PkiException {
		// SHA-256
		if (oid.equals("1.2.840.113549.1.1.11")
				|| oid.equals("1.2.840.10045.4.3.2")
				|| oid.equals("2.16.840.1.101.3.4.3.2")) {
			return 32;
		// SM3
		} else if (oid.equals("1.2.156.10197.1.501")
				|| oid.equals("1.2.156.10197.1.504")) {
			return 32;
		// SHA-1
		} else if (oid.equals("1.2.840.113549.1.1.5")
				|| oid.equals("1.2.840.10045.4.1")
				|| oid.equals("1.2.840.10040.4.3")) {
			return 20;
		// SHA-224
		} else if (oid.equals("1.2.840.113549.1.1.14")
				|| oid.equals("1.2.840.10045.4.3.1")
				|| oid.equals("2.16.840.1.101.3.4.3.1")) {
			return 28;
		// SHA-384
		} else if (oid.equals("1.2.840.113549.1.1.12")
				|| oid.equals("1.2.840.10045.4.3.3")) {
			return 48;
		// SHA-512
		} else if (oid.equals("1.2.840.113549.1.1.13")
				|| oid.equals("1.2.840.10045.4.3.4")) {
			return 64;
		// SHA-512/224
		} else if (oid.equals("1.2.840.113549.1.1.15")) {
			return 28;
		// SHA-512/256
		} else if (oid.equals("1.2.840.113549.1.1.16")) {
			return 32;
		// SHA3-224
		} else if (oid.equals("2.16.840.1.101.3.4.3.13")
				|| oid.equals("2.16.840.1.101.3.4.3.9")) {
			return 28;
		// SHA3-256
		} else if (oid.equals("2.16.840.1.101.3.4.3.14")
				|| oid.equals("2.16.840.1.101.3.4.3.10")) {
			return 32;
		// SHA3-384
		} else if (oid.equals("2.16.840.1.101.3.4.3.15")
				|| oid.equals("2.16.840.1.101.3.4.3.11")) {
			return 48;
		// SHA3-512
		} else if (oid.equals("2.16.840.1.101.3.4.3.16")
				|| oid.equals("2.16.840.1.101.3.4.3.12")) {
			return 64;
		} else {
			throw new PkiException("unsupport sign algo:" + oid);
		}
	}

	/**
	 * Type 1 signs version, stamp, timeInfo, hash, property, certificate DER and algorithm OID.
	 * Type 2 signs version, stamp, time, hash, property and optional extensions, with no
	 * certificate or algorithm field. The field order must match Seal.tbsType or Seal.gbTbsType.
	 */
	private byte[] getTbs(byte[] hashValue, X509Certificate signCert, String signAlgo, ExtensionDatas extDatas) throws PkiException {
		if (this.sealType == 1) {
			Sequence seq = new Sequence(Seal.tbsType);
			seq.add(new Integer(version));
			seq.add(stamp.getASN1Object());
			// timeInfo is wrapped as a bit string with zero unused bits. When check() derived it
			// from time, the bits are the DER encoding of a UTCTime.
			seq.add(new BitString(0, timeInfo));
			seq.add(new BitString(0, hashValue));
			seq.add(new IA5String(propertyInfo));
			seq.add(new OctetString(signCert.derEncode()));
			seq.add(new ObjectIdentifier(signAlgo));
			return seq.encode();
		} else {
			Sequence seq = new Sequence(Seal.gbTbsType);
			seq.add(new Integer(version));
			seq.add(stamp.getASN1Object());
			// time is never null here. setTimeInfo throws for type 2, so check() can only pass
			// when time was set.
			seq.add(new GeneralizedTime(this.time));
			seq.add(new BitString(0, hashValue));
			seq.add(new IA5String(propertyInfo));
			if (extDatas != null) {
				// context-specific [0]
				seq.add(new TaggedValue(128, 0, false, extDatas.getASN1Object()));
			}
			return seq.encode();
		}
	}
	
	private void check() throws PkiException {
		if (this.version < 0) {
			throw new PkiException("bad version");
		}
		if (this.stamp == null) {
			throw new PkiException("no stamp");
		}
		if (this.timeInfo == null && this.time == null) {
			throw new PkiException("no timeInfo");
		}
		
		// The conversion reruns on every sign call, so a later setTime replaces any timeInfo that
		// was set earlier.
		if (sealType == 1 && this.time != null) {
			this.timeInfo = new UTCTime(this.time).encode();
		}
		if (this.propertyInfo == null) {
			throw new PkiException("no propertyInfo");
		}
	}
	/**
	 * isInValidity() is called with no time argument, unlike the verifyTime variant in
	 * Stamp.verify. Key usage is checked with the same rule that Stamp applies to the stamp
	 * certificate.
	 */
	private void checkCert(X509Certificate signCert) throws PkiException {
		if (!signCert.isInValidity()) {
			throw new PkiException("sign cert is not in validty");
		}
		Stamp.checkKeyUsage(signCert);
	}
}
