package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.ArrayList;
import java.util.Iterator;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.InstanceOfType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * 签名数据结构。
 */
public final class SignedData {
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("SignedData");
	private static final InstanceOfType contentInfoType = (InstanceOfType)ASN1TypeManager.getInstance().get("ContentInfo");
	private ASN1Data sign;
	private boolean isContentInfo;
	private ArrayList<SignerInfo> signerInfos = new ArrayList<SignerInfo>();
	private boolean isQ7 = false;
	public static final String OID = "1.2.840.113549.1.7.2";
	private static final String SM2_OID = "1.2.156.10197.6.1.4.2.2";

	/**
	 * 创建SignedData。
	 * @param sign sign
	 * @throws PkiException 如果sign的格式非法，则抛出异常
	 */
	public SignedData(Sequence sign) throws PkiException {
		// 尝试解析ContentInfo
		if (contentInfoType.match(sign)) {
			String oid = ((ObjectIdentifier)sign.get(0)).getString();
			if (oid.equals(OID)) {
				isQ7 = false;
			} else if (oid.equals(SM2_OID)) {
				isQ7 = true;
			} else {
				throw new PkiException("not SignedData");
			}

			// From here on only the inner SignedData is kept; isContentInfo records that a wrapper
			// was present.
			sign = (Sequence)sign.get("value");
			isContentInfo = true;
		} else if (type.match(sign)) {
			isContentInfo = false;
		} else {
			throw new PkiException("bad SignedData");
		}
		// The signer infos are parsed once here into a list. Later setters that rebuild sign do
		// not refresh that list.
		this.sign = new ASN1Data("SignedData", sign);
		initSignerInfos();
	}

	/**
	 * 创建SignedData，PKCS7标准。
	 * @param version version
	 * @param digestAlgorithms digestAlgorithms
	 * @param encapContentInfo encapContentInfo
	 * @param certificates certificates
	 * @param crls crls
	 * @param signerInfos signerInfos
	 * @throws PkiException 创建过程中出现错误，则抛出异常
	 */
	public SignedData(int version, AlgorithmIdentifiers digestAlgorithms,
			EncapsulatedContentInfo encapContentInfo,
			CertificateSet certificates,
			RevocationInfoChoices crls,
			SignerInfos signerInfos) throws PkiException {
		this(version, digestAlgorithms, encapContentInfo, certificates, crls, signerInfos, false);
	}

	/**
	 * 创建SignedData，支持国密标准。
	 * @param version version
	 * @param digestAlgorithms digestAlgorithms
	 * @param encapContentInfo encapContentInfo
	 * @param certificates certificates
	 * @param crls crls
	 * @param signerInfos signerInfos
	 * @param isSM2 是否为国密PKCS7标准
	 * @throws PkiException 创建过程中出现错误，则抛出异常
	 */
	public SignedData(int version, AlgorithmIdentifiers digestAlgorithms,
			EncapsulatedContentInfo encapContentInfo,
			CertificateSet certificates,
			RevocationInfoChoices crls,
			SignerInfos signerInfos, boolean isSM2) throws PkiException {
		if (digestAlgorithms == null) {
			throw new PkiException("no digestAlgorithms");
		}
		if (encapContentInfo == null) {
			throw new PkiException("no digestAlgorithms");
		}
		if (signerInfos == null) {
			throw new PkiException("no signerInfos");
		}
		// Fields are added in the order the SignedData type expects: version, digestAlgorithms,
		// encapContentInfo, optional [0] certificates, optional [1] crls, then signerInfos.
		Sequence signedData = new Sequence(type);
		signedData.add(new net.belrerix.pki.encoding.asn1.Integer(version));
		signedData.add(digestAlgorithms.getASN1Object());
		signedData.add(encapContentInfo.getASN1Object());
		if (certificates != null) {
			// Certificates and CRLs use context class 0x80 with implicit tags 0 and 1, matching
			// the "certificates.value" and "crls.value" paths the getters read.
			signedData.add(new TaggedValue(0x80, 0, true, certificates.getASN1Object()));
		}
		if (crls != null) {
			signedData.add(new TaggedValue(0x80, 1, true, crls.getASN1Object()));
		}
		signedData.add(signerInfos.getASN1Object());
		// A structure built from fields never has a ContentInfo wrapper, and the isSM2 argument
		// alone decides which OID getContentInfo uses.
		isContentInfo = false;
		this.isQ7 = isSM2;
		sign = new ASN1Data("SignedData", signedData);
		initSignerInfos();
	}

	/**
	 * 初始化SignerInfo列表。
	 */
	private void initSignerInfos() throws PkiException {
		// signerInfos
		ASN1Object obj = sign.getValue("signerInfos");
		if (obj == null) {
			throw new PkiException("get signerInfos fail");
		}
		SignerInfos signerInfos = new SignerInfos((SetOf)obj);
		int count = signerInfos.size();
		for (int i = 0; i < count; ++i) {
			this.signerInfos.add(signerInfos.get(i));
		}
	}

	/**
	 * 创建SignedData。
	 * @param data data
	 * @throws PkiException 传入参数非法或数据的格式非法，则抛出异常
	 */
	public SignedData(byte[] data) throws PkiException {
		init(data, 0, data.length);
	}

	/**
	 * 创建SignedData。
	 * @param data data
	 * @param off off
	 * @param len len
	 * @throws PkiException 传入参数非法或数据的格式非法，则抛出异常
	 */
	public SignedData(byte[] data, int off, int len) throws PkiException {
		init(data, off, len);
	}

	/**
	 * 解码SignedData或ContentInfo。
	 * @param data data
	 * @throws PkiException 传入参数非法或数据的格式非法，则抛出异常
	 * @return SignedData
	 */
	public static SignedData decode(byte[] data) throws PkiException {
		return new SignedData(data);
	}

	/**
	 * 初始化。
	 * @param data data
	 * @param off off
	 * @param len len
	 * @throws PkiException 传入参数非法或数据的格式非法，则抛出异常
	 */
	private void init(byte[] data, int off, int len) throws PkiException {
		// A zero length is rejected along with a null array and a negative offset, so empty input
		// never reaches the decoder.
		if (data == null || off < 0 || len <= 0) {
			throw new PkiException("bad input param");
		}
		// For example, off 10 and len 20 need at least 30 bytes in data.
		if (off + len > data.length) {
			throw new PkiException("bad input param");
		}

		// Decoding as ContentInfo is tried first. Any decode failure falls back to decoding the
		// same bytes as a bare SignedData.
		ASN1Object obj = decodeContentInfo(data, off, len);
		if (obj != null) {
			String oid = ((ObjectIdentifier)((Sequence)obj).get(0)).getString();
			if (oid.equals(OID)) {
				isQ7 = false;
			} else if (oid.equals(SM2_OID)) {
				isQ7 = true;
			} else {
				throw new PkiException("not SignedData");
			}

			sign = new ASN1Data("SignedData", (Sequence)((Sequence)obj).get("value"));
			isContentInfo = true;
		} else {
			// 解码SignedData
			obj = ASN1Object.decode(data, off, len, type);
			if (obj == null) {
				throw new PkiException("bad  SignedData encode");
			}
			sign = new ASN1Data("SignedData", (Sequence)obj);
			isContentInfo = false;
		}
		initSignerInfos();
	}

	/**
	 * 尝试解码ContentInfo结构的数据。
	 * @param data data
	 * @param off off
	 * @param len len
	 * @return 若成功则返回ContentInfo，否则返回null
	 */
	private Sequence decodeContentInfo(byte[] data, int off, int len) {
		// A PkiException is swallowed and mapped to null so the caller can try the bare SignedData
		// form; other exceptions are not caught.
		try {
			ASN1Object obj = ASN1Object.decode(data, off, len, contentInfoType);
			return (Sequence)obj;
		} catch (PkiException e) {
			return null;
		}
	}

	/**
	 * 获得版本。
	 * @return 版本
	 * @throws PkiException 如果获得失败则抛出异常
	 */
	public int getVersion() throws PkiException {
		// version
		ASN1Object obj = sign.getValue("version");
		if (obj == null) {
			throw new PkiException("get version fail");
		}
		return ((net.belrerix.pki.encoding.asn1.Integer)obj).getIntegerValue();
	}

	/**
	 * 设置版本。
	 * @param version version
	 * @throws PkiException 设置过程中出现错误，则抛出异常
	 */
	public void setVersion(int version) throws PkiException {
		// Only negative values are rejected here; no relation to the other fields is checked.
		if (version < 0) {
			throw new PkiException(new StringBuilder().append("bad version ").append(version).toString());
		}
		// The sequence is rebuilt rather than edited in place; the version is always field 0, and
		// every later field is copied in order.
		Sequence seq = (Sequence)sign.getValue();
		int count = seq.size();
		Sequence newSeq = new Sequence(type);
		newSeq.add(new net.belrerix.pki.encoding.asn1.Integer(version));
		for (int i = 1; i < count; ++i) {
			newSeq.add(seq.get(i));
		}
		sign = new ASN1Data("SignedData", newSeq);
	}

	/**
	 * 获得摘要算法列表。
	 * @return 摘要算法列表
	 * @throws PkiException 如果获得失败则抛出异常
	 */
	public AlgorithmIdentifiers getDigestAlgorithms() throws PkiException {
		ASN1Object obj = sign.getValue("digestAlgorithms");
		if (obj == null) {
			throw new PkiException("get digestAlgorithms fail");
		}
		return new AlgorithmIdentifiers((SetOf)obj);
	}

	/**
	 * 设置摘要算法列表。
	 * @param digestAlgorithms 摘要算法列表
	 * @throws PkiException 设置过程中出现错误，则抛出异常
	 */
	public void setDigestAlgorithms(AlgorithmIdentifiers digestAlgorithms)
		throws PkiException {
		// digestAlgorithms
		Sequence seq = (Sequence)sign.getValue();
		int count = seq.size();
		Sequence newSeq = new Sequence(type);
		newSeq.add(seq.get(0)); // version
		newSeq.add(digestAlgorithms.getASN1Object());
		// Field 1 is replaced; field 0 and fields 2 onward keep their positions.
		for (int i = 2; i < count; ++i) {
			newSeq.add(seq.get(i));
		}
		sign = new ASN1Data("SignedData", newSeq);
	}

	/**
	 * 获得EncapsulatedContentInfo。
	 * @return EncapsulatedContentInfo
	 * @throws PkiException 获得失败则抛出异常
	 */
	public EncapsulatedContentInfo getEncapContentInfo() throws
		PkiException {
		// encapContentInfo
		ASN1Object obj = sign.getValue("encapContentInfo");
		if (obj == null) {
			throw new PkiException("get encapContentInfo fail");
		}
		return new EncapsulatedContentInfo((Sequence)obj);
	}

	/**
	 * 获得证书列表。
	 * @return 证书列表
	 * @throws PkiException 获得失败则抛出异常
	 */
	public CertificateSet getCertificates() throws PkiException {
		// certificates
		ASN1Object obj = sign.getValue("certificates.value");
		if (obj == null) {
			return null;
		}
		return new CertificateSet((SetOf)obj);
	}

	/**
	 * 设置证书列表。
	 * @param certs 证书列表
	 * @throws PkiException 设置失败则抛出异常
	 */
	public void setCertificates(CertificateSet certs) throws
		PkiException {
		Sequence seq = (Sequence)sign.getValue();
		int count = seq.size();
		Sequence newSeq = new Sequence(type);
		// Version, digestAlgorithms and encapContentInfo are always the first three fields and are
		// copied unchanged.
		for (int i = 0; i < 3; ++i) {
			newSeq.add(seq.get(i));
		}
		// certificates
		ASN1Object obj = seq.get(3); // [0]certificates
		if (certs != null) {
			TaggedValue taggedValue = new TaggedValue(0x80, 0, true, certs.getASN1Object());
			newSeq.add(taggedValue);
		}
		// 原始的[0]certificates不再是newSeq的一部分
		int start = 3;
		if (obj instanceof TaggedValue &&
		    ((TaggedValue)obj).getTagNumber() == 0) {
			++start;
		}

		for (int i = start; i < count; ++i) {
			newSeq.add(seq.get(i));
		}
		sign = new ASN1Data("SignedData", newSeq);
	}

	/**
	 * 获得CRL列表。
	 * @return CRL列表
	 * @throws PkiException 获得失败则抛出异常
	 */
	public RevocationInfoChoices getCrls() throws PkiException {
		// crls
		ASN1Object obj = sign.getValue("crls.value");
		if (obj == null) {
			return null;
		}
		return new RevocationInfoChoices((SetOf)obj);
	}

	/**
	 * 设置CRL列表。
	 * @param crls CRL列表
	 * @throws PkiException 设置失败则抛出异常
	 */
	public void setCrls(RevocationInfoChoices crls) throws
		PkiException {
		Sequence seq = (Sequence)sign.getValue();
		int count = seq.size();
		Sequence newSeq = new Sequence(type);
		// The version is recomputed from the new CRL list and the current signer infos rather than
		// copied, so replacing the CRLs can change the encoded version as well as field 3 or 4.
		int version = getVersion(crls);
		newSeq.add(new net.belrerix.pki.encoding.asn1.Integer(version));
		for (int i = 1; i < 3; ++i) {
			newSeq.add(seq.get(i));
		}
		// After the three mandatory fields, index 3 is either the [0] certificates, the [1] crls,
		// or the signerInfos set; only a tag number of 0 is carried over here as certificates.
		ASN1Object obj = seq.get(3); // [0]certificates
		int start = 3;
		if (obj instanceof TaggedValue && ((TaggedValue)obj).getTagNumber() == 0) {
			newSeq.add(obj);
			++start;
		}
		if (crls != null) {
			obj = new TaggedValue(0x80, 1, true, crls.getASN1Object());
			newSeq.add(obj);
		}

		// start now points just past any certificates; an existing [1] crls element there is
		// skipped so the new list replaces it instead of sitting beside it.
		obj = seq.get(start);
		if (obj instanceof TaggedValue && ((TaggedValue)obj).getTagNumber() == 1) {
			++start;
		}
		for (int i = start; i < count; ++i) {
			newSeq.add(seq.get(i));
		}
		sign = new ASN1Data("SignedData", newSeq);
	}

	/**
	 * 获得修改后该SignedData的版本。
	 * @param crls crls
	 * @return 版本
	 */
	private int getVersion(RevocationInfoChoices crls) throws
		PkiException {
		int count;
		// v5
		if (crls != null) {
			count = crls.size();
			for (int i = 0; i < count; ++i) {
				RevocationInfoChoice rev = crls.get(i);
				if (rev.getType() == 2) {
					return 5;
				}
			}
		}
		// v3
		Iterator<SignerInfo> i = signerInfos.iterator();
		SignerInfo si;
		while (i.hasNext()) {
			// 如果有其中一个是v3，则是v3
			si = i.next();
			if (si.getVersion() == 3) {
				return 3;
			}
		}
		// 内容类型为id-data时是v1
		if (getEncapContentInfo().getContentType().equals("1.2.840.113549.1.7.1")) {
			return 1;
		}
		// This reads the version already stored in sign, so setCrls must call this before it
		// replaces sign with the new sequence.
		int version = getVersion();
		if (version == 1) {
			return 1;
		}
		// 否则都返回3
		return 3;
	}

	/**
	 * 获得SignerInfo列表。
	 * @return SignerInfo列表
	 * @throws PkiException 获得失败则抛出异常
	 */
	public ArrayList<SignerInfo> getSignerInfos() throws
		PkiException {
		// The internal list itself is returned, so changes made by the caller affect later verify
		// calls by index.
		return signerInfos;
	}

	/**
	 * 获得SignerInfo数量。
	 * @return SignerInfo数量
	 * @throws PkiException 获得失败则抛出异常
	 */
	public int getSignerInfoCount() throws PkiException {
		// signerInfos
		return signerInfos.size();
	}

	/**
	 * 获得SignedData的ASN1Object。
	 * @return ASN1Object
	 * @throws PkiException 获得失败则抛出异常
	 */
	public ASN1Object getASN1Object() throws PkiException {
		return sign.getValue();
	}

	/**
	 * 是否使用了ContentInfo结构。
	 * @return 是否使用了ContentInfo结构
	 */
	public boolean isContentInfo() {
		return isContentInfo;
	}

	/**
	 * 是否是独立签名。
	 * @return 是否是独立签名
	 */
	public boolean isDetached() {
		// A missing or unreadable encapContentInfo is reported as not detached rather than thrown.
		try {
			if (getEncapContentInfo().hasContent()) {
				return false;
			} else {
				return true;
			}
		} catch (PkiException e) {
			return false;
		}
	}

	/**
	 * 验证。
	 * @param index index
	 * @param tbs tbs
	 * @param off off
	 * @param len len
	 * @param verifier verifier
	 * @param hasher hasher
	 * @param signCert signCert
	 * @return true if verify success, otherwise false
	 * @throws PkiException if verify fail, throw exception
	 */
	public boolean verify(int index, byte[] tbs, int off, int len,
			      Verifible verifier, Hashable hasher, X509Certificate signCert) throws PkiException {
		// The index refers to the signerInfos list built at construction.
		if (index < 0 || index >= signerInfos.size()) {
			throw new PkiException("no such SignerInfo");
		}
		SignerInfo si = signerInfos.get(index);
		EncapsulatedContentInfo eci = getEncapContentInfo();
		String contentType = eci.getContentType();

		// The embedded certificates are passed along so the signer info can look up its
		// certificate when signCert is null.
		return si.verify(contentType, tbs, off, len, verifier, hasher, getCertificates(), signCert);
	}

	/**
	 * 验证。
	 * @param index index
	 * @param tbs tbs
	 * @param off off
	 * @param len len
	 * @param verifier verifier
	 * @param hasher hasher
	 * @return true if verify success, otherwise false
	 * @throws PkiException if verify fail, throw exception
	 */
	public boolean verify(
		int index,
		byte[] tbs,
		int off,
		int len,
		Verifible verifier,
		Hashable hasher)
		throws PkiException {
		return verify(index, tbs, off, len, verifier, hasher, (X509Certificate)null);
	}

	/**
	 * 验证。
	 * @param index index
	 * @param tbs tbs
	 * @param verifier verifier
	 * @param hasher hasher
	 * @param signCert signCert
	 * @return true if verify success, otherwise false
	 * @throws PkiException if verify fail, throw exception
	 */
	public boolean verify(
		int index,
		byte[] tbs,
		Verifible verifier,
		Hashable hasher,
		X509Certificate signCert)
		throws PkiException {
		return verify(index, tbs, 0, tbs.length, verifier, hasher, signCert);
	}

	/**
	 * 验证。
	 * @param index index
	 * @param tbs tbs
	 * @param verifier verifier
	 * @param hasher hasher
	 * @return true if verify success, otherwise false
	 * @throws PkiException if verify fail, throw exception
	 */
	public boolean verify(
		int index,
		byte[] tbs,
		Verifible verifier,
		Hashable hasher)
		throws PkiException {
		return verify(index, tbs, 0, tbs.length, verifier, hasher, (X509Certificate)null);
	}

	/**
	 * 验证。
	 * @param index index
	 * @param tbs tbs
	 * @param off off
	 * @param len len
	 * @param verifier verifier
	 * @param hasher hasher
	 * @param caCerts caCerts
	 * @return true if verify success, otherwise false
	 * @throws PkiException if verify fail, throw exception
	 */
	public boolean verify(
		int index,
		byte[] tbs,
		int off,
		int len,
		Verifible verifier,
		Hashable hasher, Iterator<X509Certificate> caCerts)
		throws PkiException {
		if (index < 0 || index >= signerInfos.size()) {
			throw new PkiException("no such SignerInfo");
		}
		SignerInfo si = signerInfos.get(index);
		EncapsulatedContentInfo eci = getEncapContentInfo();
		String contentType = eci.getContentType();

		return si.verify(
			       contentType,
			       tbs,
			       off,
			       len,
			       verifier,
			       hasher,
			       getCertificates(),
			       caCerts);
	}

	/**
	 * 验证。
	 * @param index index
	 * @param tbs tbs
	 * @param verifier verifier
	 * @param hasher hasher
	 * @param caCerts caCerts
	 * @return true if verify success, otherwise false
	 * @throws PkiException if verify fail, throw exception
	 */
	public boolean verify(
		int index,
		byte[] tbs,
		Verifible verifier,
		Hashable hasher, Iterator<X509Certificate> caCerts)
		throws PkiException {
		return verify(index, tbs, 0, tbs.length, verifier, hasher, caCerts);
	}

	/**
	 * 验证包含原文的签名。
	 * @param index index
	 * @param verifier verifier
	 * @param hasher hasher
	 * @param signCert signCert
	 * @return true if verify success, otherwise false
	 * @throws PkiException if verify fail, throw exception
	 */
	public boolean verify(int index, Verifible verifier,
			      Hashable hasher, X509Certificate signCert) throws PkiException {
		EncapsulatedContentInfo eci = getEncapContentInfo();
		// A null tbs means no embedded content, so a detached signature needs the overloads that
		// take the data.
		byte[] tbs = eci.getTbs();
		if (tbs == null) {
			throw new PkiException("Detached SignedData");
		}
		return verify(index, tbs, verifier, hasher, signCert);
	}

	/**
	 * 验证包含原文的签名。
	 * @param index index
	 * @param verifier verifier
	 * @param hasher hasher
	 * @return true if verify success, otherwise false
	 * @throws PkiException if verify fail, throw exception
	 */
	public boolean verify(int index, Verifible verifier,
			      Hashable hasher) throws PkiException {
		return verify(index, verifier, hasher, (X509Certificate)null);
	}

	/**
	 * 验证包含原文的签名。
	 * @param index index
	 * @param verifier verifier
	 * @param hasher hasher
	 * @param caCerts caCerts
	 * @return true if verify success, otherwise false
	 * @throws PkiException if verify fail, throw exception
	 */
	public boolean verify(int index, Verifible verifier,
			      Hashable hasher, Iterator<X509Certificate> caCerts) throws PkiException {
		EncapsulatedContentInfo eci = getEncapContentInfo();
		byte[] tbs = eci.getTbs();
		if (tbs == null) {
			throw new PkiException("Detached SignedData");
		}
		return verify(index, tbs, verifier, hasher, caCerts);
	}

	/**
	 * 验证摘要值。
	 * @param index index
	 * @param digest digest
	 * @param verifier verifier
	 * @param hasher hasher
	 * @param signCert signCert
	 * @return true if verify success, otherwise false
	 * @throws PkiException if verify fail, throw exception
	 */
	public boolean verifyHash(int index, byte[] digest,
				  Verifible verifier, Hashable hasher, X509Certificate signCert) throws
		PkiException {
		if (index < 0 || index >= signerInfos.size()) {
			throw new PkiException("no such SignerInfo");
		}
		SignerInfo si = signerInfos.get(index);
		EncapsulatedContentInfo eci = getEncapContentInfo();
		String contentType = eci.getContentType();

		return si.verifyHash(contentType, digest, verifier, hasher,
				     getCertificates(), signCert);
	}

	/**
	 * 验证摘要值。
	 * @param index index
	 * @param digest digest
	 * @param verifier verifier
	 * @param hasher hasher
	 * @return true if verify success, otherwise false
	 * @throws PkiException if verify fail, throw exception
	 */
	public boolean verifyHash(int index, byte[] digest,
				  Verifible verifier, Hashable hasher) throws PkiException {
		return verifyHash(index, digest, verifier, hasher, (X509Certificate)null);
	}

	/**
	 * 验证摘要值。
	 * @param index index
	 * @param digest digest
	 * @param verifier verifier
	 * @param hasher hasher
	 * @param caCerts caCerts
	 * @return true if verify success, otherwise false
	 * @throws PkiException if verify fail, throw exception
	 */
	public boolean verifyHash(int index, byte[] digest,
				  Verifible verifier, Hashable hasher, Iterator<X509Certificate> caCerts) throws
		PkiException {
		if (index < 0 || index >= signerInfos.size()) {
			throw new PkiException("no such SignerInfo");
		}
		SignerInfo si = signerInfos.get(index);
		EncapsulatedContentInfo eci = getEncapContentInfo();
		String contentType = eci.getContentType();

		return si.verifyHash(contentType, digest, verifier, hasher,
				     getCertificates(), caCerts);
	}

	/**
	 * 获得签名证书。
	 * @param index index
	 * @return 签名证书
	 */
	public X509Certificate getSignCert(int index) {
		// Unlike verify, an out-of-range index returns null instead of throwing.
		if (index < 0 || index >= signerInfos.size()) {
			return null;
		}
		SignerInfo si = signerInfos.get(index);
		return si.getSignCert();
	}

	/**
	 * 是否有SigningCertificateAttribute属性（v1）。
	 * @param index index
	 * @return 是否有SigningCertificateAttribute属性（v1）
	 * @throws PkiException if error occurred, throw exception
	 */
	public boolean hasSigningCertificateAttribute(int index) throws
		PkiException {
		if (index < 0 || index >= signerInfos.size()) {
			throw new PkiException("no such SignerInfo");
		}
		SignerInfo si = signerInfos.get(index);
		return si.hasSigningCertificateAttribute();
	}

	/**
	 * 是否有SigningCertificateV2Attribute属性（v2）。
	 * @param index index
	 * @return 是否有SigningCertificateV2Attribute属性（v2）
	 * @throws PkiException if error occurred, throw exception
	 */
	public boolean hasSigningCertificateV2Attribute(int index) throws
		PkiException {
		if (index < 0 || index >= signerInfos.size()) {
			throw new PkiException("no such SignerInfo");
		}
		SignerInfo si = signerInfos.get(index);
		return si.hasSigningCertificateV2Attribute();
	}

	/**
	 * 编码。
	 * @param isContentInfo 是否需要包含ContentInfo
	 * @return 编码值
	 * @throws PkiException if encode fail, throw exception
	 */
	public byte[] encode(boolean isContentInfo) throws PkiException {
		// This parameter shadows the field: the caller chooses the output form, whatever form was
		// decoded.
		if (!isContentInfo) {
			return sign.encode();
		} else {
			return getContentInfo().encode();
		}
	}

	/**
	 * 获得ContentInfo。
	 * @return ContentInfo
	 * @throws PkiException if error occurred, throw exception
	 */
	public Sequence getContentInfo() throws PkiException {
		Sequence signedData = new Sequence(contentInfoType);
		if (isQ7) {
			signedData.add(new ObjectIdentifier(SM2_OID));
		} else {
			signedData.add(new ObjectIdentifier(OID));
		}

		// The inner value is wrapped as explicit [0], unlike the implicit tags used for
		// certificates and crls.
		signedData.add(new TaggedValue(0x80, 0, false, sign.getValue()));
		return signedData;
	}

	/**
	 * 返回消息是否为国密PKCS7标准。
	 * @return true是国密
	 */
	public boolean isQ7() {
		return isQ7;
	}

	/**
	 * 获得SignedData的类型定义。
	 * @return SignedData的类型定义
	 */
	public static SequenceType getASN1Type() {
		return type;
	}
}
