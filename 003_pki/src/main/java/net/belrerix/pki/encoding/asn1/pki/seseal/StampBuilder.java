/*
 * Collects the fields of an electronic seal through chained setters and signs them into a `Stamp`.
 * Most setters validate their input at once, either by building the ASN.1 value it will later
 * become or by rejecting a bad value, so errors surface before signing. `sign()` checks that every
 * required field is present, checks the signing certificate, and assembles a `StampInfo`. It then
 * gets the to-be-signed bytes from `Stamp.getTbs`, has the `Signable` callback sign them, and
 * wraps the result in a `Stamp`. The certificate list holds either certificates or certificate
 * digests; the first add decides which.
 */
package net.belrerix.pki.encoding.asn1.pki.seseal;

import java.util.ArrayList;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.IA5String;
import net.belrerix.pki.encoding.asn1.UTCTime;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.Signable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
	印章的生成器<br/>
	stampType为2时生成GB/T 38540印章(版本固定为4),为1时生成另一种印章
*/
public final class StampBuilder {
	/**
	 * Copied into `ExtensionDatas` in insertion order, but only when non-empty or when
	 * `permitEmptyExtension` is true.
	 */
	private ArrayList<ExtData> exts = new ArrayList<ExtData>();
	private ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
	private CertDigestList certDigestList = new CertDigestList();
	/**
	 * -1 means unset, and `check()` rejects any negative value; the constructor presets 4 for
	 * `stampType` 2.
	 */
	private int version = -1;
	private String vid;
	private String id;
	/**
	 * -1 means unset; `check()` accepts any non-negative value.
	 */
	private int type = -1;
	private String name;
	private Date createDate;
	private Date validStart;
	private Date validEnd;
	private ESPictureInfo picture;
	private final int stampType;
	/**
	 * -1 means nothing added yet, 1 means certificates and 2 means certificate digests. It is
	 * fixed by the first successful `addCert` or `addCertDigest` call.
	 */
	private int certListType = -1;
	private boolean permitEmptyExtension = false;
	
	public StampBuilder(int stampType) throws PkiException {
		// Only 1 and 2 are accepted; any other value fails here.
		if(stampType != 2 && stampType != 1)
			throw new PkiException("bad stampType");
		this.stampType = stampType;
		if(stampType == 2)
			this.version = 4;
	}

	public static StampBuilder getInstance(int stampType) throws PkiException{
		return new StampBuilder(stampType);
	}
	
	public StampBuilder setVersion(int version) throws PkiException {
		// For `stampType` 1 any int is stored here, though a negative one still fails later in
		// `check()`.
		if(this.stampType == 2 && version != 4)
			throw new PkiException("bad version,not 4");
		this.version = version;
		return this;
	}

	/**
	 设置印章属主标识
	*/
	public StampBuilder setVid(String vid) throws PkiException {
		// The `IA5String` is built only to validate `vid` and is then discarded. If its
		// constructor throws, the field keeps its previous value.
		new IA5String(vid);
		this.vid = vid;
		return this;
	}

	/**
	 设置印章全局唯一标识
	 */
	public StampBuilder setId(String id) throws PkiException {
		new IA5String(id);
		this.id = id;
		return this;
	}

	/**
	 设置印章的类型
	 */
	public StampBuilder setType(int type) throws PkiException {
		this.type = type;
		return this;
	}

	/**
	 设置印章名称
	 */
	public StampBuilder setName(String name) throws PkiException {
		this.name = name;
		return this;
	}

	/**
	 添加一个证书,不能与证书摘要混用
	 */
	public StampBuilder addCert(X509Certificate cert) throws PkiException {
		// The first certificate locks the list to certificates; for example, `addCertDigest`
		// followed by `addCert` throws here.
		if(certListType == -1)
			certListType = 1;
		if(certListType != 1)
			throw new PkiException("cert list type not cert");
		certs.add(cert);
		return this;
	}
	
	public StampBuilder addCertDigest(CertDigestObj certDigest) throws PkiException{
		// Digest lists exist only for `stampType` 2, so `stampType` 1 rejects this even before the
		// list type is fixed.
		if(this.stampType != 2)
			throw new PkiException("not GB/T 38540 Stamp,unsupport certdigest list");
		if(certListType == -1)
			certListType = 2;
		if(certListType != 2)
			throw new PkiException("cert list type not cert digest");
		this.certDigestList.add(certDigest);
		return this;
	}
	
	public StampBuilder addCertDigest(AlgorithmIdentifier algo,Hashable hasher,X509Certificate cert) throws PkiException{
		// Builds the digest of `cert` with the given algorithm and hasher, then goes through the
		// same list-type checks.
		return addCertDigest(CertDigestObj.createCertDigest(algo, hasher, cert));
	}

	/**
	 设置印章的生成日期
	 */
	public StampBuilder setCreateDate(Date createDate) throws PkiException {
		// Validates that the date can be encoded in the time type this stamp uses
		// (`GeneralizedTime` for type 2, `UTCTime` for type 1); the built object is discarded.
		if(stampType == 2)
			new GeneralizedTime(createDate);
		else
			new UTCTime(createDate);
		this.createDate = createDate;
		return this;
	}

	/**
	 设置印章的生效日期
	 */
	public StampBuilder setValidStart(Date validStart) throws PkiException {
		if(stampType == 2)
			new GeneralizedTime(validStart);
		else
			new UTCTime(validStart);
		this.validStart = validStart;
		return this;
	}

	/**
	 设置印章的截至日期
	 */
	public StampBuilder setValidEnd(Date validEnd) throws PkiException {
		if(stampType == 2)
			new GeneralizedTime(validEnd);
		else
			new UTCTime(validEnd);
		this.validEnd = validEnd;
		return this;
	}

	/**
	 设置印章的图片信息
	 <li>type 图片格式
	 <li>data 图片数据
	 <li>width 图片的宽度
	 <li>higth 图片的高度
	 */
	public StampBuilder setPicture(String type, byte[] data, int width, int higth) throws PkiException {
		// The picture object is built now, so its constructor's checks run in the setter, not at
		// signing time.
		this.picture = new ESPictureInfo(type, data, width, higth);
		return this;
	}

	/**
	 添加一个扩展，可以重复添加扩展
	 */
	public StampBuilder addExtension(ExtData ext) throws PkiException {
		// Duplicates are kept; extensions are written in the order they were added.
		this.exts.add(ext);
		return this;
	}

	/**
	 允许空扩展属性
	 <p>
	 默认为false,没有扩展时不填写扩展信息;
	 为true时,即使没有扩展也会填写一个空的扩展信息
	 </p>
	 */
	public StampBuilder setPermitEmptyExtension(boolean permitEmptyExtension) throws PkiException {
		this.permitEmptyExtension = permitEmptyExtension;
		return this;
	}

	/**
	 签名生成印章
	 <li>signCert 签名证书,必须在有效期内
	 <li>signer 用来签名的回调类
	 <li>signAlgo 签名算法名称
	 */
	public Stamp sign(X509Certificate signCert, Signable signer, String signAlgo) throws PkiException {
		// Field and certificate checks run before anything is encoded, so `signer` is never called
		// for an incomplete builder.
		check();
		checkCert(signCert);
		StampInfo info = getStampInfo();
		// The same `info`, `signCert` and `signAlgo` passed here are also handed to the returned
		// `Stamp`.
		byte[] tbs = Stamp.getTbs(stampType,info, signCert, signAlgo);
		AlgorithmIdentifier algo = AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(signAlgo);
		// Signs the whole to-be-signed array, from offset 0 to its full length.
		byte[] sign = signer.sign(algo, tbs, 0, tbs.length);
		return new Stamp(info, signCert, signAlgo, sign);
	}

	/**
	 * Throws on the first missing or unset field, in this order.
	 */
	private void check() throws PkiException {
		if (this.version < 0)
			throw new PkiException("bad version");
		if(this.certListType == -1)
			throw new PkiException("no cert list");
		if (this.vid == null)
			throw new PkiException("no vid");
		if (this.id == null)
			throw new PkiException("no id");
		if (this.type < 0)
			throw new PkiException("bad type");
		if (this.name == null)
			throw new PkiException("no name");
		if (this.createDate == null)
			throw new PkiException("no createDate");
		if (this.validStart == null)
			throw new PkiException("no validStart");
		if (this.validEnd == null)
			throw new PkiException("no validEnd");
		if (this.picture == null)
			throw new PkiException("no picture");
	}

	/**
	 * The certificate must pass `isInValidity()` and `Stamp.checkKeyUsage`; either failure aborts
	 * signing.
	 */
	private void checkCert(X509Certificate signCert) throws PkiException {
		if (!signCert.isInValidity())
			throw new PkiException("sign cert is not in validty");
		Stamp.checkKeyUsage(signCert);
	}

	private StampInfo getStampInfo() throws PkiException {
		Header header = new Header(this.version, this.vid);
		if(certListType == -1)
			throw new PkiException("no cert list");
		
		ESPropertyInfo property = null;
		// Only the certificate form takes the GB/T 38540 flag; the digest form can only be reached
		// with `stampType` 2.
		if(certListType == 1)
			property = new ESPropertyInfo(stampType == 2, this.type, this.name, this.certs.toArray(new X509Certificate[0]),
				this.createDate, this.validStart, this.validEnd);
		else
			property = new ESPropertyInfo(this.type, this.name, this.certDigestList, this.createDate, this.validStart, this.validEnd);
		
		ExtensionDatas extDatas = null;
		int count = this.exts.size();
		// With no extensions and the flag false, `extDatas` stays null and the field is omitted.
		// With the flag true, an empty `ExtensionDatas` is written instead.
		if (this.permitEmptyExtension || count > 0) {
			extDatas = new ExtensionDatas();
			for (int i = 0; i < this.exts.size(); i++)
				extDatas.add(this.exts.get(i));
		}
		return new StampInfo(header, this.id, property, this.picture, extDatas);
	}
}
