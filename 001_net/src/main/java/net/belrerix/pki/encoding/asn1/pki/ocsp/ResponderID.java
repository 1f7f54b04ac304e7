/*
 * Identifies an OCSP responder as one of two tagged choices: its subject name, or a SHA-1 hash of
 * its public key bits. A ResponderID is parsed from bytes, or wrapped from a tagged value after a
 * schema check. It can also be made from a name or hash, or derived from a certificate. match
 * checks a certificate by recomputing the same name encoding or key hash and comparing the bytes.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.X500Name;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * <p>
 * OCSP响应者标识，为CHOICE类型：byName或byKey
 *
 */
public final class ResponderID {

	private static final ChoiceType type = (ChoiceType)ASN1TypeManager.getInstance().
			get("OCSPResponderID");

	private static final TaggedType byNameType = (TaggedType)ASN1TypeManager.
												getInstance().get("OCSPResponderID.byName");
	private static final TaggedType byKeyType = (TaggedType)ASN1TypeManager.
												getInstance().get("OCSPResponderID.byKey");
	
	/**
	 * The tag number shows which choice is held; getType reads it.
	 */
	private TaggedValue value;
	
	/**
	 * <p>
	 * 通过已有的tagged值构造
	 */
	public ResponderID(TaggedValue value) throws PkiException {
		if (!type.match(value)) throw new PkiException("not ResponderID");
		this.value = value;
	}
	
	/**
	 * <p>
	 * 很简单，解析
	 * @param data 要解析的数据
	 * @return 成员是tagged
	 * @throws PkiException 解析失败或类型不匹配时
	 */
	public static ResponderID decode(byte[] data) throws PkiException {
		TaggedValue value = (TaggedValue)ASN1Object.decode(data, type);
		return new ResponderID(value);
	}

	/**
	 * <p>
	 * 按名称构造
	 * @param name
	 * @throws PkiException
	 */
	private ResponderID(X500Name name)throws PkiException {
		// Tags the name's own ASN.1 object under the byName type.
		value = new TaggedValue(byNameType,name.getASN1Object());
	}

	/**
	 * 按公钥摘要构造
	 * @param keyHash
	 * @throws PkiException
	 */
	private ResponderID(byte[] keyHash) throws PkiException {
		// The hash is stored as given, with no check of its length.
		value = new TaggedValue(byKeyType,new OctetString(keyHash));
	}
	
	/**
	 * 根据证书构造，type只能是BYNAME_TYPE或BYKEY_TYPE
	 * @param type
	 * @param cert
	 * @param hasher
	 * @throws PkiException
	 */
	public ResponderID(int type,X509Certificate cert,Hashable hasher) throws PkiException {
		// Only 1 or 2 is accepted; 3, for example, throws before the certificate is read.
		if (type!=BYNAME_TYPE && type!=BYKEY_TYPE)
			throw new PkiException("bad type "+type);
		
		if (type==BYNAME_TYPE) {
			value=new TaggedValue(byNameType,cert.getSubject().getASN1Object());
		} else {
			// The hash covers the contents of the subjectPublicKey bit string, not the whole
			// SubjectPublicKeyInfo.
			byte[] pubKey = cert.getSubjectPublicKeyInfo().getSubjectPublicKey().
																	getValue();
			// SHA-1
			AlgorithmIdentifier 
			algo=AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
			byte[] keyHash=hasher.hash(algo, pubKey, 0, pubKey.length);
			value=new TaggedValue(byKeyType,new OctetString(keyHash));
		}
	}
	
	/**
	 * getType's tag number is compared against these values by getName, getKeyHash and match.
	 */
	public static final int BYNAME_TYPE=1;
	public static final int BYKEY_TYPE=2;

	public static ResponderID NewName(X500Name name) throws PkiException {
		return new ResponderID(name);
	}
	
	public static ResponderID NewKeyHash(byte[] keyHash) throws PkiException {
		return new ResponderID(keyHash);
	}
	
	/**
	 * 获取tag的数值
	 * @return
	 */
	public int getType() {
		return value.getTagNumber();
	}
	
	public ASN1Object getValue() {
		return value.getInnerValue();
	}
	
	/**
	 * 获取名称，非byName时为null
	 * @return
	 * @throws PkiException
	 */
	public X500Name getName() throws PkiException {
		if (getType()!=BYNAME_TYPE) return null;
		// A byName value is read back as the name's SequenceOf.
		return new X500Name((SequenceOf)getValue());
	}
	
	/**
	 * 获取公钥摘要，非byKey时为null
	 * @return
	 * @throws PkiException
	 */
	public byte[] getKeyHash() throws PkiException {
		if (getType()!=BYKEY_TYPE) return null;
		// A byKey value is an OctetString, whose bytes are the stored hash.
		return ((OctetString)getValue()).getValue();
	}

	public ASN1Object getASN1Object() {
		return value;
	}

	/**
	 * <p>
	 * 它也是先行取得type，即tag。
	 * @param cert x509证书
	 * @param hasher 摘要计算器
	 * @return
	 * @throws PkiException
	 */
	public boolean match(X509Certificate cert, Hashable hasher) throws PkiException {
		// Any tag other than the two known types falls through to false.
		int type = getType();
		if (type==BYNAME_TYPE) {
			// Names match only when their DER encodings are identical byte for byte.
			byte[] name1 = getName().getASN1Object().encode();
			byte[] name2 = cert.getSubject().getASN1Object().encode();
			if (name1.length!=name2.length) return false;
			for (int i=0;i<name1.length;i++) {
				if (name1[i]!=name2[i]) return false;
			}
			return true;
		} else if (type==BYKEY_TYPE) {
			// Recomputes the hash exactly as the certificate constructor does, so a ResponderID
			// built from this cert with the same hasher matches it.
			byte[] hash1 = getKeyHash();
			byte[] pubKey = cert.getSubjectPublicKeyInfo().getSubjectPublicKey().
																	getValue();
			// SHA-1
			AlgorithmIdentifier 
			algo=AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
			byte[] hash2=hasher.hash(algo, pubKey, 0, pubKey.length);
			if (hash1.length!=hash2.length) return false;
			for (int i=0;i<hash1.length;i++) {
				if (hash1[i]!=hash2[i])return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * <p>
	 * 获取asn1类型
	 *
	 * @return
	 */
	public static ChoiceType getASN1Type() {
		return type;
	}
}
