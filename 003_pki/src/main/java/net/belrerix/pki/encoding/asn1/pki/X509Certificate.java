/*
 * Holds one parsed X.509 certificate together with its encoded bytes, and reads fields from the
 * parsed tree by dotted paths such as "tbsCertificate.subject". Construction goes either through
 * the Sequence constructor or through init, which turns DER, bare Base64 or PEM input into DER for
 * initDer. Both paths fill cert, encode and publicKeyAlgoOid. Most getters wrap the node they find
 * in the package's typed classes and throw PkiException when it is missing. verifySignature passes
 * the tbs encoding and the signature bits to a caller's Verifible, and equality depends only on
 * the stored encoding.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.belrerix.pki.NonExistentException;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Base64;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1Type;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * 证书类
 */
public final class X509Certificate {
    /**
     * Parsed certificate tree; every getter queries it with a path string.
     */
    private ASN1Data cert;
    /**
     * DER bytes of the certificate, used by derEncode, pemEncode, equals and hashCode. The
     * Sequence constructor re-encodes the object; initDer copies the input slice.
     */
    private byte[] encode;
    /**
     * Cached at construction. Because getSubjectPublicKeyInfo runs in both construction paths, a
     * certificate without that field fails to construct.
     */
    private String publicKeyAlgoOid;
    // Certificate  ::=  SEQUENCE  {
    //     tbsCertificate       TBSCertificate,
    //     signatureAlgorithm   AlgorithmIdentifier,
    //     signature            BIT STRING  }
    //
    // TBSCertificate  ::=  SEQUENCE  {
    //     version         [0]  EXPLICIT Version DEFAULT v1,
    //     serialNumber         CertificateSerialNumber,
    //     signature            AlgorithmIdentifier,
    //     issuer               Name,
    //     validity             Validity,
    //     subject              Name,
    //     subjectPublicKeyInfo SubjectPublicKeyInfo,
    //     issuerUniqueID  [1]  IMPLICIT UniqueIdentifier OPTIONAL,
    //     subjectUniqueID [2]  IMPLICIT UniqueIdentifier OPTIONAL,
    //     extensions      [3]  EXPLICIT Extensions OPTIONAL
    //     }
    private static final ASN1Type type = ASN1TypeManager.getInstance().get("Certificate");

    /** 证书版本1常量标识 */
	public static final int V1 = 0;
	/** 证书版本2常量标识 */
	public static final int V2 = 1;
	/** 证书版本3常量标识 */
	public static final int V3 = 2;

    /**
     * 基本构造函数
     *
     * @param cert 未验证的证书对象
     *
     * @throws PkiException 解析错误会抛出异常
     */
    public X509Certificate(Sequence cert) throws PkiException {
        // 检查格式
        if (!type.match(cert)) {
            // Rejects any sequence that does not fit the Certificate schema before any field is
            // set.
            throw new PkiException("bad cert");
        }
        this.cert = new ASN1Data("Certificate", cert);
        // The stored encoding is produced from the object, not taken from any bytes it was decoded
        // from.
        this.encode = cert.encode();
        // 保存公钥算法的oid
        publicKeyAlgoOid = getSubjectPublicKeyInfo().getAlgorithm().getOid();
    }

    /**
     * 从证书der/pem编码数据构造证书对象
     *
     * @param data 证书的der编码或pem编码数据
     *
     * @throws PkiException 解析错误会抛出异常
     */
    public X509Certificate(byte[] data) throws PkiException {
        // The whole array is used; init picks the format from its first byte.
        init(data, 0, data.length);
    }

    /**
     * 从证书der/pem编码数据构造证书对象
     *
     * @param data 证书的der数据
     * @param offset 偏移
     * @param length 长度
     *
     * @throws PkiException 解析错误会抛出异常
     */
    public X509Certificate(byte[] data, int offset, int length) throws PkiException {
        init(data, offset, length);
    }

    /**
     * 从证书der/pem编码数据构造证书对象
     *
     * @param data 证书的pem编码字符串
     *
     * @throws PkiException 解析错误会抛出异常
     */
    public X509Certificate(String data) throws PkiException {
    	// Only Base64 or PEM text is accepted here; there is no DER branch for strings.
    	init(data);
    }

    /**
     * 从证书der编码解析出证书对象
     *
     * @param data 完全的der格式
     *
     * @return X509Certificate的实例对象
     *
     * @throws PkiException 解析错误会抛出异常
     */
    public static X509Certificate decode(byte [] data) throws PkiException {
    	// Delegates to the byte-array constructor, so Base64 and PEM input are accepted as well as
    	// DER.
    	return new X509Certificate(data);
    }

    private void init(byte [] data, int offset, int length) throws PkiException {
        // The slice must be non-empty and lie inside the array. Example: for a 10-byte array,
        // offset 4 with length 6 passes, and length 7 fails the next test.
        if (data == null || offset < 0 || length <= 0 ) {
            throw new PkiException("bad input param");
        }
        if (offset + length > data.length) {
        	throw new PkiException("bad input param");
        }

        // 可能是der格式（SEQUENCE标记0x30）
        if (data[offset] == 48) {
            initDer(data, offset, length);
        }
        // base64格式
        else if (data[offset] == 'M') {
            String text = null;
            try {
				// Only the given slice is turned into text, so bytes outside it are ignored.
				text = new String(data, offset, length, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// 不可能发生的意外
				throw new PkiException("bad cert encode");
			}
            // The decoded bytes replace data, so initDer receives the whole decoded array.
            data = Base64.decode(true, text);
            initDer(data, 0, data.length);
        }
        // pem格式
        else if (data[offset] == '-') {
            String text = null;
            try {
				text = new String(data, offset, length, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// 不可能发生的意外
				throw new PkiException("bad cert encode");
			}
            data = Base64.pemDecode("CERTIFICATE", text);
            initDer(data, 0, data.length);
        }
        else {
            // Any other first byte is rejected, including leading whitespace.
            throw new PkiException("bad cert encode");
        }
    }

    private void init(String text) throws PkiException {
        if (text == null || text.length() == 0) {
            throw new PkiException("bad input param");
        }

		char ch = text.charAt(0);

        // base64格式
        if (ch == 'M') {
            byte[] data = Base64.decode(true, text);
            initDer(data, 0, data.length);
        }
        // pem格式
        else if (ch == '-') {
            byte[] data = Base64.pemDecode("CERTIFICATE", text);
            initDer(data, 0, data.length);
        }
        else {
            throw new PkiException("bad cert encode");
        }
    }

    private void initDer(byte [] data, int offset, int length) throws PkiException {
    	// Decodes against the Certificate type, so structure is checked during parsing; null means
    	// the bytes did not fit.
    	ASN1Object obj = ASN1Object.decode(data, offset, length, type);
        if(obj == null) {
            throw new PkiException("bad cert der encode");
        }

        this.cert = new ASN1Data("Certificate", obj);
        // The slice is copied, so encode holds only the certificate bytes and not the rest of the
        // caller's buffer.
        this.encode = new byte[length];
        System.arraycopy(data, offset, encode, 0, length);
        // 保存公钥算法的oid
        publicKeyAlgoOid = getSubjectPublicKeyInfo().getAlgorithm().getOid();
    }

    /**
     * 获取证书的二进制编码
     *
     * @return 证书der编码
     */
    public byte[] derEncode() {
    	return encode;
    }

    /**
     * 获取证书的pem编码
     *
     * @return 证书pem编码
     */
    public String pemEncode() {
    	return Base64.pemEncode("CERTIFICATE", encode);
    }

    /**
     * 获取解析后的证书asn.1对象
     *
     * @return 解析后的Sequence对象
     */
    public Sequence getCertObject() {
        return (Sequence) this.cert.getValue();
    }

    /**
     * 获取解析后的证书asn.1对象
     *
     * @return 解析后的Sequence对象
     */
    public Sequence getASN1Object() {
        return (Sequence) this.cert.getValue();
    }

    /**
     * 获得证书的版本
     *
     * @return 证书的版本
     *
     * @throws PkiException 获取错误会抛出异常
     * @see #V1
     * @see #V2
     * @see #V3
     */
    public int getVersion() throws PkiException {
        // Reads the value inside the explicit [0] wrapper and returns the raw number, so a v3
        // certificate yields 2, which equals V3.
        ASN1Object obj = cert.getValue("tbsCertificate.version.value");
        if (obj == null) {
            throw new PkiException("get version fail");
        }
        return ((net.belrerix.pki.encoding.asn1.Integer)obj).getIntegerValue();
    }

    /**
     * 获得证书的唯一标识(即证书序列号)
     *
     * @return 证书唯一标识数据
     *
     * @throws PkiException 获取错误会抛出异常
     */
    public byte[] getSerialNumber() throws PkiException {
        ASN1Object obj = cert.getValue("tbsCertificate.serialNumber");
        if (obj == null) {
            throw new PkiException("get serialNumber fail");
        }
        // Returns the INTEGER's content octets rather than a number, so serials of any length fit.
        return ((net.belrerix.pki.encoding.asn1.Integer)obj).getContentEncode();
    }

    /**
     * 获取证书签名算法标识符
     * 其中tbsCertificate的signature域的值和外层signatureAlgorithm域的值必须要相同
     *
     * @return 相同的签名算法标识。
     *
     * @throws PkiException 获取错误会抛出异常
     */
    public AlgorithmIdentifier getSignatureAlgorithmIdentifier() throws PkiException {
        ASN1Object innerObj = cert.getValue("tbsCertificate.signature");
        if (innerObj == null) {
            throw new PkiException("get inner signature algorithm fail");
        }
        ASN1Object outterObj = cert.getValue("signatureAlgorithm");
        if (outterObj == null) {
            throw new PkiException("get outter signature algorithm fail");
        }
        // Both copies of the algorithm must be equal as ASN.1 objects; a mismatch throws instead
        // of picking one.
        if (!innerObj.equals(outterObj)) {
            throw new PkiException("inner and outter signature algorithm differ");
        }
        return new AlgorithmIdentifier((Sequence)innerObj);
    }

    /**
     * 获取证书签名算法标识符
     *
     * @return 内部的签名算法标识符。
     *
     * @throws PkiException 获取错误会抛出异常
     */
    public AlgorithmIdentifier getInnerSignatureAlgorithmIdentifier() throws PkiException {
        ASN1Object innerObj = cert.getValue("tbsCertificate.signature");
        if (innerObj == null) {
            throw new PkiException("get inner signature algorithm fail");
        }
        // Unlike getSignatureAlgorithmIdentifier, this does not compare against the outer field.
        return new AlgorithmIdentifier((Sequence)innerObj);
    }

    /**
     * 获取证书签名算法标识符
     *
     * @return 外部的签名算法标识符。
     *
     * @throws PkiException 获取错误会抛出异常
     */
    public AlgorithmIdentifier getOutterSignatureAlgorithmIdentifier() throws PkiException {
        ASN1Object outterObj = cert.getValue("signatureAlgorithm");
        if (outterObj == null) {
            throw new PkiException("get outter signature algorithm fail");
        }
        // Also returned without comparing against the tbs copy.
        return new AlgorithmIdentifier((Sequence)outterObj);
    }

    /**
     * 获取签发者标识
     *
     * @return X500Name的签发者标识
     *
     * @throws PkiException 获取错误会抛出异常
     */
    public X500Name getIssuer() throws PkiException {
        ASN1Object name = cert.getValue("tbsCertificate.issuer");
        if (name == null) {
            throw new PkiException("get issuer fail");
        }
        return new X500Name((SequenceOf)name);
    }

    /**
     * 获取证书开始时间
     *
     * @return 证书开始生效时间
     *
     * @throws PkiException 获取错误会抛出异常
     */
    public java.util.Date getNotBefore() throws PkiException {
        ASN1Object time = cert.getValue("tbsCertificate.validity.notBefore");
        if (time == null) {
            throw new PkiException("get notBefore fail");
        }
        // Time turns the ASN.1 time node into a Date.
        return new Time(time).getTime();
    }

    /**
     * 获取证书结束时间
     *
     * @return 证书结束生效时间
     *
     * @throws PkiException 获取错误会抛出异常
     */
    public java.util.Date getNotAfter() throws PkiException {
        ASN1Object time = cert.getValue("tbsCertificate.validity.notAfter");
        if (time == null) {
            throw new PkiException("get notAfter fail");
        }
        return new Time(time).getTime();
    }


    /**
     * 表示是否在当前系统时间处于证书有效期内
     *
     * @return true 在有效期内，false：无效期外
     *
     * @throws PkiException 判断错误会抛出异常
     *
     * @see #getNotBefore()
     * @see #getNotAfter()
     */
    public boolean isInValidity() throws PkiException {
    	return isInValidity(new Date());
    }

    /**
     * 表示当前时间是否是在证书有效期内
     *
     * @param now 要判断的时间
     * @return true 在有效期内，false：无效期外
     *
     * @throws PkiException 判断错误会抛出异常
     * @see #getNotBefore()
     * @see #getNotAfter()
     */
    public boolean isInValidity(Date now) throws PkiException {
        // Both bounds are inclusive, because before and after are strict: a now equal to notBefore
        // or notAfter returns true.
        if (now.before(getNotBefore())) {
        	return false;
        }
        if (now.after(getNotAfter())) {
        	return false;
        }
        return true;
    }

    /**
     * 获取证书的主体
     *
     * @return X500Name的主体对象
     *
     * @throws PkiException 获取错误会抛出异常
     */
    public X500Name getSubject() throws PkiException {
        ASN1Object name = cert.getValue("tbsCertificate.subject");
        if (name == null) {
            throw new PkiException("get subject fail");
        }
        return new X500Name((SequenceOf)name);
    }

    /**
     * 获取证书中主体公钥信息
     *
     * @return SubjectPublicKeyInfo的主体公钥信息对象
     *
     * @throws PkiException 获取错误会抛出异常
     */
    public SubjectPublicKeyInfo getSubjectPublicKeyInfo() throws PkiException {
        ASN1Object pubkey = cert.getValue("tbsCertificate.subjectPublicKeyInfo");
        if (pubkey == null) {
            throw new PkiException("get subjectPublicKeyInfo fail");
        }
        return new SubjectPublicKeyInfo((Sequence)pubkey);
    }

    /**
     * 获取证书中签发者唯一标识信息
     *
     * @return 签发者唯一标识信息不存在时为null。
     *
     * @throws PkiException 获取错误会抛出异常
     */
    public BitString getIssuerUniqueID() throws PkiException {
        // Returns null when the optional field is absent instead of throwing.
        return (BitString)cert.getValue("tbsCertificate.issuerUniqueID.value");
    }

    /**
     * 获取证书中主体唯一标识信息
     *
     * @return 主体唯一标识信息不存在时为null。
     *
     * @throws PkiException 获取错误会抛出异常
     */
    public BitString getSubjectUniqueID() throws PkiException {
        return (BitString)cert.getValue("tbsCertificate.subjectUniqueID.value");
    }

    /**
     * 获取扩展项信息
     *
     * @return 扩展信息对象
     *
     * @throws PkiException 获取错误会抛出异常
     */
    public Extensions getExtensions() throws PkiException {
		// Missing extensions give null rather than an exception; the URL getters below test for
		// it.
		ASN1Object exts = cert.getValue("tbsCertificate.extensions.value");
		if (exts == null) {
			return null;
		}
		return new Extensions((SequenceOf)exts);
    }

    /**
     * 获取tbsCertificate本身编码数据
     *
     * @return 解析后的DER编码Sequence原数据
     *
     * @throws PkiException 获取错误会抛出异常
     */
    public byte[] getTbs() throws PkiException {
        ASN1Object tbs =  cert.getValue("tbsCertificate");
        if (tbs == null) {
            throw new PkiException("get tbsCertificate fail");
        }
        // Re-encodes the tbsCertificate node; these are the bytes the issuer's signature covers.
        return tbs.encode();
    }

    /**
     * 获取证书签名值数据部分
     *
     * @return 签名值的byte数组
     *
     * @throws PkiException 获取错误会抛出异常
     */
    public byte[] getSignature() throws PkiException {
        ASN1Object signature =  cert.getValue("signature");
        if (signature == null) {
            throw new PkiException("get signature fail");
        }
        BitString bits = (BitString)signature;
        // The signature must fill whole bytes; for example, 3 unused bits throws.
        if (bits.getUnusedBits() != 0) {
            throw new PkiException("signature's unusedBits is not zeor " + bits.getUnusedBits());
        }
        return bits.getValue();
    }

    /**
     * 使用Verifible验证证书本身的签名部分
     *
     * @param verifier 使用的验证器
     * @param pubkey 签发者公钥
     *
     * @return true证书合法，false证书不合法
     *
     * @throws PkiException 验证过程会抛出异常
     * @see Verifible
     */
    public boolean verifySignature(Verifible verifier, PublicKey pubkey) throws PkiException {
        // getSignatureAlgorithmIdentifier also requires the inner and outer algorithms to match,
        // so a mismatch throws before the verifier runs.
        byte[] tbs = getTbs();
        byte[] signature = getSignature();
        return verifier.verify(
        		pubkey,
                getSignatureAlgorithmIdentifier(),
                tbs, 0, tbs.length,
                signature);
    }

    // 只比较编码数据 其它不比较
    @Override
	public boolean equals(Object obj) {
		if (!(obj instanceof X509Certificate)) {
			return false;
		}
		X509Certificate cert = (X509Certificate)obj;
		// Only encodings are compared, so the same certificate loaded once from DER and once from
		// PEM is equal, because both store DER.
		return Arrays.equals(this.encode, cert.encode);
	}

    @Override
	public int hashCode() {
		// Hashes the same bytes that equals compares, keeping the two consistent.
		return Arrays.hashCode(this.encode);
	}

    /**
     * 证书是否是国密证书
     *
     * @return true是国密证书，false不是
     */
	public boolean isSM2() {
		// Any failure while reading the key info is reported as false.
		try {
			return getSubjectPublicKeyInfo().isSM2();
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
     * 证书是否是RSA证书
     *
     * @return true是RSA证书，false不是
     */
	public boolean isRSA() {
		try {
			AlgorithmIdentifier algo =  getSubjectPublicKeyInfo().getAlgorithm();
			String oidString = algo.getOid();
			// Any of these three key-algorithm OIDs counts as RSA; every other OID gives false.
			if (oidString.equals("1.2.840.113549.1.1.1")
					||oidString.equals("1.2.840.113549.1.1.7")
					||oidString.equals("1.2.840.113549.1.1.10")
					) {
				return true;
			}
			return false;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * 获取证书的asn.1 type
	 * @return Certificate的SequenceType
	 */
	public static SequenceType getASN1Type() {
		// Assumes the registered Certificate type is a SequenceType.
		return (SequenceType)type;
	}

	/**
	 * 从证书的crl扩展获取crl下载地址
	 *
	 * @return 下载地址
	 *
	 * @throws PkiException 如果本证书没有crldp扩展，或也没有uri名，就会抛出非法异常
	 */
	public String[] getCRLUrl() throws PkiException {
		ArrayList<String> list = new ArrayList<String>();

		// 获取扩展
		Extensions exts = getExtensions();
		if (exts == null) {
			throw new NonExistentException("no extensions");
		}
		// Looks up the CRL distribution points extension by its OID.
		Extension ext = exts.get("2.5.29.31");
		if (ext == null) {
			throw new NonExistentException("no crldp extension");
		}
		CRLDistributionPointsExtension crldps = (CRLDistributionPointsExtension)ext.getExtensionObject();
		int count = crldps.size();
		for (int i=0; i<count; i++) {
			DistributionPoint dp = crldps.get(i);
			DistributionPointName dpName = dp.getDistributionPoint();
			if (dpName != null) {
				// Only the fullName form (type 0) is read; distribution points in other forms are
				// skipped.
				if (dpName.getType() == 0) {
					GeneralNames gns = dpName.getFullName();
					int gnCount = gns.size();
					for (int j=0; j<gnCount; j++) {
						// Only URI names (type 6) are collected, in extension order; other general
						// names are ignored.
						GeneralName gn = gns.get(j);
						// 6: uniformResourceIdentifier
						if (gn.getType() == 6) {
							list.add(gn.getURI());
						}
					}
				}
			}
		}
		// Throws rather than returning an empty array when no URI is found.
		if (list.size() == 0) {
			throw new NonExistentException("no crl url in crldp extension");
		}
		return list.toArray(new String[0]);
	}
	/**
	 * 从证书的aia扩展获取OCSP地址
	 *
	 * @return 下载地址
	 *
	 * @throws PkiException 如果本证书没有aia扩展，或也没有ocsp的uri，就会抛出非法异常
	 */
	public String getOcspUrl() throws PkiException {
		// 获取扩展
		Extensions exts = getExtensions();
		if (exts == null) {
			throw new NonExistentException("no extensions");
		}
		Extension ext = exts.get("1.3.6.1.5.5.7.1.1");
		if (ext == null) {
			throw new NonExistentException("no aia extension");
		}
		InfoAccessExtension aia = (InfoAccessExtension)ext.getExtensionObject();
		int count = aia.size();
		for (int i=0; i<count; i++) {
			AccessDescription ad = aia.get(i);
			// Returns the first URI from an OCSP access description; later ones are never reached.
			if (ad.getAccessMethod().equals("1.3.6.1.5.5.7.48.1")) {
				GeneralName gn = ad.getAccessLocation();
				if (gn.getType() == 6) {
					return gn.getURI();
				}
			}
		}
		throw new NonExistentException("no ocsp url in aia extension");
	}

	/**
	 * 从证书的aia扩展获取CA证书地址
	 *
	 * @return 下载地址
	 *
	 * @throws PkiException 如果本证书没有aia扩展，或也没有caIssuer的uri，就会抛出非法异常
	 */
	public String[] getCACertUrl() throws PkiException {
		// 获取扩展
		Extensions exts = getExtensions();
		if (exts == null) {
			throw new NonExistentException("no extensions");
		}
		Extension ext = exts.get("1.3.6.1.5.5.7.1.1");
		if (ext == null) {
			throw new NonExistentException("no aia extension");
		}
		InfoAccessExtension aia = (InfoAccessExtension)ext.getExtensionObject();
		int count = aia.size();
		ArrayList<String> list = new ArrayList<String>();
		for (int i=0; i<count; i++) {
			AccessDescription ad = aia.get(i);
			// Collects every caIssuers URI in order, unlike getOcspUrl, which stops at the first.
			if (ad.getAccessMethod().equals("1.3.6.1.5.5.7.48.2")) {
				GeneralName gn = ad.getAccessLocation();
				if (gn.getType() == 6) {
					list.add(gn.getURI());
				}
			}
		}
		if (list.size() == 0) {
			throw new NonExistentException("no ca issuer url in aia extension");
		}
		return list.toArray(new String[0]);
	}

	/**
	 * Package-private; returns the OID cached at construction without parsing again.
	 */
	String getPublicKeyAlgorithmOid() {
		return publicKeyAlgoOid;
	}
}
