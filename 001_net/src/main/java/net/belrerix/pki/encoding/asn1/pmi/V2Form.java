/*
 * Converts the V2Form ASN.1 SEQUENCE from attribute certificates in both directions. One
 * constructor parses an existing Sequence into optional issuer names, base certificate ID and
 * object digest info, and another builds the Sequence from those parts. A static block looks up
 * the ASN.1 type descriptors once, by name, from ASN1TypeManager. decode turns bytes into a
 * Sequence and hands it to the parsing constructor, and getASN1Object returns the Sequence kept in
 * value.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.GeneralNames;

/**
 * V2Form结构
 * 
 * <pre>
 * 
 * V2Form ::= SEQUENCE {
 *      issuerName      GeneralNames  OPTIONAL,
 *      baseCertificateID   [0] IssuerSerial  OPTIONAL,
 *      objectDigestInfo    [1] ObjectDigestInfo OPTIONAL
 *        -- issuerName MUST be present in this profile
 *        -- baseCertificateID and objectDigestInfo must not
 *        -- both be present
 * }
 * </pre>
 * 
 * 
 */
public final class V2Form {
	
	private static final SequenceType type; // V2Form的类型信息
	private static final TaggedType baseCertificateIDType;
	private static final TaggedType objectDigestInfoType;
	
	static {
		// The two tagged types supply the [0] and [1] context tags used when building. All three
		// are shared by every instance.
		type = (SequenceType) ASN1TypeManager.getInstance().get("V2Form");
		baseCertificateIDType = (TaggedType) ASN1TypeManager.getInstance().get(
				"V2Form.baseCertificateID");
		objectDigestInfoType = (TaggedType) ASN1TypeManager.getInstance().get(
				"V2Form.objectDigestInfo");
		
	}
	
	/**
	 * Each component is null when absent. Both constructors keep value in step with these fields.
	 */
	private GeneralNames issuerName;
	private IssuerSerial baseCertificateID;
	private ObjectDigestInfo objectDigestInfo;
	
	private Sequence value;
	
	/**
	 * 根据ASN.1结构创建一个对象
	 * 
	 * @param value
	 *            ASN.1结构
	 */
	public V2Form(Sequence value) throws PkiException {
		// Rejects any structure the registered V2Form type does not accept, before any element is
		// read.
		if (!type.match(value)) {
			throw new PkiException("not V2Form");
		}
		this.value = value;
		if (value != null) {
			ASN1Object object;
			int index;
			index = 0;
			
			// issuerName is the only untagged component, so a first element that is not a
			// TaggedValue must be it. index then skips it, so the loop sees only tagged elements.
			object = value.get(0);
			if (!(object instanceof TaggedValue)) {
				index++;
				issuerName = new GeneralNames((SequenceOf) object);
			}
			
			// Tag 0 yields baseCertificateID and tag 1 yields objectDigestInfo. Elements with any
			// other tag number are passed over.
			for (int i = index; i < value.size(); i++) {
				TaggedValue tag = (TaggedValue) value.get(i);
				
				if (tag.getTagNumber() == 0) {
					baseCertificateID = new IssuerSerial((Sequence) tag.getInnerValue());
				}
				
				if (tag.getTagNumber() == 1) {
					objectDigestInfo = new ObjectDigestInfo((Sequence) tag.getInnerValue());
				}
			}
		}
	}
	
	/**
	 * 解码
	 * @param data ASN.1编码的V2Form数据
	 * @return 新的V2Form对象
	 * @throws PkiException 解码失败抛出异常
	 */
	public static V2Form decode(byte[] data) throws PkiException {
		ASN1Object obj;
		// The V2Form type guides decoding, and the match check runs before the parsing constructor
		// repeats it.
		obj = ASN1Object.decode(data, type);
		if (!type.match(obj)) {
			throw new PkiException("not V2Form");
		}
		return new V2Form((Sequence) obj);
	}
	
	public V2Form(GeneralNames issuerName, IssuerSerial baseCertificateID,
			ObjectDigestInfo objectDigestInfo) throws PkiException {
		this.issuerName = issuerName;
		this.baseCertificateID = baseCertificateID;
		this.objectDigestInfo = objectDigestInfo;
		// Components are appended in schema order (issuerName, [0], [1]) and null ones are left
		// out. For example, passing only issuerName yields a one-element sequence.
		value = new Sequence(type);
		if (issuerName != null) {
			value.add(issuerName.getASN1Object());
		}
		
		if(baseCertificateID!=null) {
			value.add(new TaggedValue(baseCertificateIDType,baseCertificateID.getASN1Object()));
		
		}
		
		if(objectDigestInfo!=null) {
			value.add(new TaggedValue(objectDigestInfoType,objectDigestInfo.getASN1Object()));
			
		}
		
	}

	/**
	 * Convenience form that sets only the issuer names, the one component the profile requires.
	 */
	public V2Form(GeneralNames issuerName) throws PkiException {
		this(issuerName,null,null);
	}
	
	/**
	 * 返回ASN.1编码的结构
	 * 
	 * @return ASN.1编码的结构
	 */
	public ASN1Object getASN1Object() {
		return value;
	}
	
	/**
	 * 返回ASN.1类型
	 * 
	 * @return ASN.1类型
	 */
	public static SequenceType getASN1Type() {
		return type;
	}
	
	
	public GeneralNames getIssuerName() {
		return issuerName;
	}
	
	public IssuerSerial getBaseCertificateID() {
		return baseCertificateID;
	}
	
	public ObjectDigestInfo getObjectDigestInfo() {
		return objectDigestInfo;
	}

	
	
	

}
