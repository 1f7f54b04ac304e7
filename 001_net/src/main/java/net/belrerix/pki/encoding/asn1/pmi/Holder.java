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
 * X500的holder定义
 */
public class Holder {

	private static final SequenceType type = (SequenceType) ASN1TypeManager
			.getInstance().get("Holder");

	private static final TaggedType baseCertificateIDType = (TaggedType) ASN1TypeManager
			.getInstance().get("Holder.baseCertificateID");
	private static final TaggedType entityNameType = (TaggedType) ASN1TypeManager
			.getInstance().get("Holder.entityName");
	private static final TaggedType objectDigestInfoType = (TaggedType) ASN1TypeManager
			.getInstance().get("Holder.objectDigestInfo");

	// implicit
	private IssuerSerial baseCertificateID;
	// implicit
	private GeneralNames entityName;
	// implicit
	private ObjectDigestInfo objectDigestInfo;

	private Sequence value;

	/**
	 * 构造函数
	 * 
	 * @param baseCertificateID IssuerSerial
	 * @param entityName GeneralNames
	 * @param objectDigestInfo ObjectDigestInfo
	 * @throws PkiException 异常对象
	 */
	public Holder(IssuerSerial baseCertificateID, GeneralNames entityName,
			ObjectDigestInfo objectDigestInfo) throws PkiException {
		// All three parts are optional; passing all null gives an empty SEQUENCE.
		this.baseCertificateID = baseCertificateID;
		this.entityName = entityName;
		this.objectDigestInfo = objectDigestInfo;

		// Parts are added in tag order 0, 1, 2, matching the Holder definition.
		this.value = new Sequence(type);
		if (this.baseCertificateID != null)
			this.value.add(new TaggedValue(baseCertificateIDType,
					this.baseCertificateID.getASN1Object()));
		if (this.entityName != null)
			this.value.add(new TaggedValue(entityNameType, this.entityName
					.getASN1Object()));
		if (this.objectDigestInfo != null)
			this.value.add(new TaggedValue(objectDigestInfoType,
					this.objectDigestInfo.getASN1Object()));
	}

	/**
	 * 从值恢复Holder
	 * 
	 * @param value Sequence
	 * @throws PkiException 异常对象
	 */
	public Holder(Sequence value) throws PkiException {
		if (!type.match(value))
			throw new PkiException("not Holder");

		// Holder ::= SEQUENCE {
		// baseCertificateID [0] IMPLICIT IssuerSerial OPTIONAL,
		// -- The issuer and serial number of
		// -- the holder's Public Key Certificate
		// entityName [1] IMPLICIT GeneralNames OPTIONAL,
		// -- The name of the claimant or role
		// objectDigestInfo [2] IMPLICIT ObjectDigestInfo OPTIONAL
		// -- Used to directly authenticate the holder,
		// -- for example, an executable
		// }
		this.value = value;
		if (value == null)
			return;
		// Holder has at most three fields.
		if (value.size() > 3)
			throw new PkiException("Bad sequence size: " + value.size());

		TaggedValue tmp;
		for (int i = 0; i < value.size(); i++) {
			// Each element must be a TaggedValue. Elements are matched by tag number, not
			// position, and a repeated tag replaces the earlier one.
			tmp = (TaggedValue) value.get(i);
			switch (tmp.getTagNumber()) {
			case 0:
				this.baseCertificateID = new IssuerSerial((Sequence) tmp
						.getInnerValue());
				break;
			case 1:
				this.entityName = new GeneralNames((SequenceOf) tmp
						.getInnerValue());
				break;
			case 2:
				this.objectDigestInfo = new ObjectDigestInfo((Sequence) tmp
						.getInnerValue());
				break;
			default:
				// This is an IllegalArgumentException, not a PkiException, so callers that catch
				// only PkiException will not catch it.
				throw new IllegalArgumentException("unknown tag in Holder");
			}
		}
	}

	/**
	 * 从序列化数据恢复Holder
	 * 
	 * @param raw 序列化字串
	 * @return Holder
	 * @throws PkiException 异常对象
	 */
	public static Holder decode(byte[] raw) throws PkiException {
		ASN1Object obj = ASN1Object.decode(raw, type);
		if (!type.match(obj))
			throw new PkiException("not Holder");

		return new Holder((Sequence) obj);
	}

	/**
	 * 取得BaseCertificateID
	 * 
	 * @return IssuerSerial
	 */
	public IssuerSerial getBaseCertificateID() {
		return baseCertificateID;
	}

	/**
	 * 取得EntityName
	 * 
	 * @return GeneralNames
	 */
	public GeneralNames getEntityName() {
		return entityName;
	}

	/**
	 * 取得ObjectDigestInfo
	 * 
	 * @return ObjectDigestInfo
	 */
	public ObjectDigestInfo getObjectDigestInfo() {
		return objectDigestInfo;
	}

	/**
	 * 取得ASN1Object
	 * 
	 * @return ASN1Object
	 */
	public ASN1Object getASN1Object() {
		return this.value;
	}

	/**
	 * 取得ASN1类型
	 * 
	 * @return SequenceType
	 */
	public static SequenceType getASN1Type() {
		return type;
	}

}
