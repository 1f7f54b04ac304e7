/*
 * Wraps an electronic stamp ASN.1 sequence in one of two layouts. In GM/T 0031 the certificate,
 * algorithm OID and signature sit in a nested sign-info sequence at index 1. In GB/T 38540 they
 * are direct fields 1 to 3. Constructors detect or build the layout and record it in stampType,
 * which every accessor branches on. verify checks property dates, picture size, certificate
 * validity and key usage. It then calls verifySignature, which rebuilds the signed bytes with
 * getTbs and passes them to a Verifible. SealBuilder relies on hasCert, checkKeyUsage and
 * getEstampInfo.
 */
package net.belrerix.pki.encoding.asn1.pki.seseal;

import java.util.Arrays;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.NamedBitStringExtension;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * 印章图像
 */
public final class Stamp {
	private static final ASN1TypeManager manager = ASN1TypeManager.getInstance();
	/**
	 * The type registered as "SESeal" is the GM/T 0031 layout. tbsType below is its signed
	 * portion, which getTbs rebuilds.
	 */
	private static final SequenceType type = (SequenceType) manager.get("SESeal");
	private static final SequenceType tbsType = (SequenceType) manager.get("SESeal_TBS");
	
	private Sequence seq;

	
	
	/**
	 * The GB/T 38540 layout. signInfoType is the nested sign-info sequence used only by the GM/T
	 * 0031 layout.
	 */
	private static final SequenceType gbType = (SequenceType) manager.get("GBSESeal");
	private static final SequenceType signInfoType = (SequenceType) manager.get("SES_SignInfo");
	private final int stampType;
	public static final int GMT_0031 = 1;
	public static final int GBT_38540 = 2;

	public Stamp(Sequence seq) throws PkiException {
		// The GB layout is tested first, so a sequence that matches both types is classified as
		// GBT_38540.
		if (gbType.match(seq)) {
			stampType = GBT_38540;
			this.seq = seq;
		} else if (type.match(seq)) {
			stampType = GMT_0031;
			this.seq = seq;
		} else {
			throw new PkiException("not SESeal");
		}
	}
	
	/**
	 * 解析编码
	 * @param data 编码
	 * @throws PkiException
	 */
	private Stamp(byte[] data) throws PkiException {
		// Decoding as GB is tried first. Any PkiException triggers a retry as GM, and a failure of
		// that second decode propagates to the caller.
		boolean isGBT38540;
		try {
			seq = (Sequence) ASN1Object.decode(data, gbType);
			isGBT38540 = true;
		} catch (PkiException e) {
			seq = (Sequence) ASN1Object.decode(data, type);
			isGBT38540 = false;
		}
		if (isGBT38540) {
			stampType = GBT_38540;
		} else {
			stampType = GMT_0031;
		}
	}
	
	/**
	 * 解析编码生成对象
	 * @param data 编码
	 * @return Stamp 对象
	 * @throws PkiException
	 */
	public static Stamp decode(byte[] data) throws PkiException {
		return new Stamp(data);
	}
	
	/**
	 * @param estampInfo 图像信息
	 * @param cert 签章人证书
	 * @param signAlgID 签名算法
	 * @param signedValue 签名值
	 * @throws PkiException
	 */
	public Stamp(StampInfo estampInfo, X509Certificate cert, String signAlgID,
			byte[] signedValue) throws PkiException {
		if (!estampInfo.isSEStamp()) throw new PkiException("not SEStamp");
		// The layout is taken from the StampInfo, so the info and the wrapper always use the same
		// type.
		stampType = estampInfo.getStampType();
		if (stampType == GMT_0031) {
			seq = new Sequence(type);
			seq.add(estampInfo.getASN1Object());
			// GM nests certificate, algorithm and signature in one sign-info sequence. The GB
			// branch below adds the same three values as flat fields.
			Sequence signInfo = new Sequence(signInfoType);
			signInfo.add(new OctetString(cert.derEncode()));
			signInfo.add(new ObjectIdentifier(signAlgID));
			signInfo.add(new BitString(0, signedValue));
			seq.add(signInfo);
			
		} else {
			seq = new Sequence(gbType);
			seq.add(estampInfo.getASN1Object());
			seq.add(new OctetString(cert.derEncode()));
			seq.add(new ObjectIdentifier(signAlgID));
			seq.add(new BitString(0, signedValue));
		}
	}
	
	/**
	 * @return Stamp.GMT_0031 or Stamp.GBT_38540
	 */
	public int getStampType() {
		return stampType;
	}
	
	/**
	 * @return 图像信息
	 * @throws PkiException
	 */
	public StampInfo getEstampInfo() throws PkiException {
		// Each call wraps element 0 in a new StampInfo. The StampInfo constructor does the type
		// matching.
		return new StampInfo((Sequence)seq.get(0));
	}
	/**
	 * 检查图像是否符合电子印章规范
	 * @return Stamp对象是否符合电子印章规范
	 */
	public boolean isSEStamp() {
		try {
			return getEstampInfo().isSEStamp();
		} catch (PkiException e) {
			return false;
		}
	}
	/**
	 * @return 签章人证书
	 * @throws PkiException
	 */
	public X509Certificate getCert() throws PkiException {
		if (stampType == GMT_0031) {
			Sequence signInfo = (Sequence) seq.get(1);
			return new X509Certificate(((OctetString)signInfo.get(0)).getValue());
		} else {
			return new X509Certificate(((OctetString)seq.get(1)).getValue());
		}
	}
	/** 
	 * 签名算法
	 * @return ObjectIdentifier 字符串
	 * @throws PkiException
	 */
	public String getSignatureAlgorithm() throws PkiException {
		if (stampType == GMT_0031) {
			Sequence signInfo = (Sequence) seq.get(1);
			return ((ObjectIdentifier)signInfo.get(1)).getString();
		} else {
			return ((ObjectIdentifier)seq.get(2)).getString();
		}
	}
	/**
	 * 签名值
	 * @return 签名值（内容）
	 * @throws PkiException
	 */
	public byte[] getSignedValue() throws PkiException {
		BitString signValue = null;
		if (stampType == GMT_0031) {
			Sequence signInfo = (Sequence) seq.get(1);
			signValue = (BitString)signInfo.get(2);
		} else {
			signValue = (BitString)seq.get(3);
		}
		// The signature must occupy whole bytes. A bit string with any unused bits is rejected
		// instead of being returned.
		if (signValue.getUnusedBits() != 0) {
			throw new PkiException("signedValue unusedBits is not zeor:" + signValue.getUnusedBits());
		}
		return signValue.getValue();
	}
	
	public Sequence getASN1Object() throws PkiException {
		return seq;
	}
	public SequenceType getASN1Type() {
		if (stampType == GMT_0031) {
			return type;
		} else {
			return gbType;
		}
	}
	/**
	 * @param cert 证书
	 * @param hasher 摘要接口实现
	 * @return cert对应签章人证书，是否在印章图像指定的签章人证书列表中
	 */
	public boolean hasCert(X509Certificate cert, Hashable hasher) {
		// List type 1 compares full certificate DER encodings byte for byte. Any other type asks
		// each digest list entry to match the certificate using hasher. Any PkiException, such as
		// a missing property, yields false.
		try {
			ESPropertyInfo property = getEstampInfo().getProperty();
			int certListType = property.getCertListType();
			if (certListType == 1) {
				X509Certificate[] certs = property.getCertList();
				byte[] encode = cert.derEncode();
				for (int i = 0; i < certs.length; i++) {
					if (Arrays.equals(certs[i].derEncode(), encode)) {
						return true;
					}
				}
				return false;
			} else {
				CertDigestList certDigestList = property.getCertDigestList();
				for (int i = 0; i < certDigestList.size(); i++) {
					if (certDigestList.get(i).match(hasher, cert)) {
						return true;
					}
				}
				return false;
			}
		} catch (PkiException e) {
			return false;
		}
		
	}
	/**
	 * 验证签名
	 * @param verifier 签名验签实现
	 * @return {@code true}-验签成功/{@code false}-验签失败
	 * @throws PkiException
	 */
	public boolean verifySignature(Verifible verifier) throws PkiException {
		X509Certificate cert = getCert();
		String signAlgoId = getSignatureAlgorithm();
		byte[] signature = getSignedValue();
		byte[] tbs = null;
		
		// The certificate and algorithm are read from this stamp and fed back in, so for GM the
		// rebuilt signed data repeats the stored fields.
		tbs = getTbs(stampType,getEstampInfo(), cert, signAlgoId);
		
		AlgorithmIdentifier signAlgo = AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(signAlgoId);
		return verifier.verify(cert.getSubjectPublicKeyInfo().getPublicKey(), signAlgo, tbs, 0, tbs.length, signature);
	}
	/**
	 * GM signs a sequence of info, certificate DER and algorithm OID. GB signs only the DER of the
	 * stamp info.
	 */
	static byte[] getTbs(int stampType, StampInfo stampInfo, X509Certificate cert, String signAlgo) throws PkiException {
		if (stampType == GMT_0031) {
			Sequence seq = new Sequence(tbsType);
			seq.add(stampInfo.getASN1Object());
			seq.add(new OctetString(cert.derEncode()));
			seq.add(new ObjectIdentifier(signAlgo));
			return seq.encode();
		} else {
			return stampInfo.getASN1Object().encode();
		}
	}
	/**
	 * 印章有效性验证
	 * <li>检查印章图像时间、属性、签章人证书有效性
	 * <li>验证印章图像签名
	 * @param verifyTime 验证时间
	 * @param verifier 验签接口
	 * @return {@code true}-验证成功/{@code false}-验证失败
	 * @throws PkiException
	 */
	public boolean verify(Date verifyTime, Verifible verifier) throws PkiException {
		if (!isSEStamp()) throw new PkiException("not SEStamp");
		
		StampInfo info = getEstampInfo();
		ESPropertyInfo property = info.getProperty();
		int certListType = property.getCertListType();

		// An empty certificate list or digest list means no signer could match, so verification
		// stops here.
		if (certListType == 1) {
			if (property.getCertList().length == 0) {
				throw new PkiException("no seal signer cert");
			}
		} else {
			if (property.getCertDigestList().size() == 0) {
				throw new PkiException("no seal signer cert");
			}
		}
		// Both comparisons are strict, so a verifyTime exactly equal to the start or end date
		// passes.
		if (verifyTime.before(property.getValidStart())) {
			throw new PkiException("stamp is not reached validity period");
		}
		if (verifyTime.after(property.getValidEnd())) {
			throw new PkiException("stamp is expired");
		}
		
		ESPictureInfo picture = info.getPicture();
		// Only negative dimensions are rejected, and zero height or width is accepted.
		if (picture.getHeight() < 0) {
			throw new PkiException("the height of picture is less than zero");
		}
		
		if (picture.getWidth() < 0) {
			throw new PkiException("the width of picture is less than zero");
		}
		
		X509Certificate cert = getCert();
		// The stamp certificate is checked at verifyTime, not at the current time.
		if (!cert.isInValidity(verifyTime)) {
			throw new PkiException("cert is not in validity");
		}
		checkKeyUsage(cert);
		return verifySignature(verifier);
	}
	/**
	 * Passes when the certificate has no extensions or no keyUsage extension. Otherwise bit 0 or
	 * bit 1 (digitalSignature or nonRepudiation in X.509 keyUsage) must be set.
	 */
	static void checkKeyUsage(X509Certificate cert) throws PkiException {
		Extensions exts = cert.getExtensions();
		if (exts == null) {
			return;
		}
		// keyUsage
		Extension ext = exts.get("2.5.29.15");
		if (ext == null) return;
		NamedBitStringExtension bits = (NamedBitStringExtension) ext.getExtensionObject();
		if (!(bits.isSet(0) || bits.isSet(1))) {
			throw new PkiException("not sign cert");
		}
	}
}
