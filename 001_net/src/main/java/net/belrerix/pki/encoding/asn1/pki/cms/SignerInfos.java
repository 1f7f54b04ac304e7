package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;

/**
 * SignerInfo的集合
 * 
 */
public final class SignerInfos {
	/**
	 * SET OF type looked up by name once; the SetOf constructor and decode both check values
	 * against it.
	 */
	private static final SetOfType type = (SetOfType) ASN1TypeManager
			.getInstance().get("SignerInfos");
	private SetOf infos;

	/**
	 * constructor
	 */
	public SignerInfos() {
		infos = new SetOf(type, true);
	}

	/**
	 * 
	 * @param value
	 * @throws PkiException
	 *             异常
	 */
	public SignerInfos(SetOf value) throws PkiException {
		if (!type.match(value))
			throw new PkiException("not SignerInfos");
		// Keeps the caller's SetOf itself, so a later add also changes the caller's object.
		infos = value;
	}

	private SignerInfos(byte[] p7Obj) throws PkiException {
		infos = (SetOf) ASN1Object.decode(p7Obj, type);
	}

	/**
	 * 
	 * @param p7Obj
	 *            value which callers want to decode
	 * @return SignerInfos Object
	 * @throws PkiException
	 */
	public static SignerInfos decode(byte[] p7Obj) throws PkiException {
		return new SignerInfos(p7Obj);
	}

	/**
	 * 将SignerInfo添加到签名信息集合中
	 * 
	 * @param value
	 * @throws PkiException
	 *             异常
	 */
	public void add(SignerInfo value) throws PkiException {
		infos.add(value.getASN1Object());
	}

	/**
	 * 
	 * @return 集合中的数量
	 */
	public int size() {
		return infos.size();

	}

	/**
	 * 
	 * @param idx
	 *            索引
	 * @return 单个的SignerInfo
	 * @throws PkiException
	 *             异常
	 */
	public SignerInfo get(int idx) throws PkiException {
		// Each element is assumed to be a Sequence, and a new SignerInfo wrapper is built on every
		// call.
		return new SignerInfo((Sequence) infos.get(idx));
	}

	/**
	 * 
	 * @return SignerInfos
	 */
	public SetOf getASN1Object() {
		// Returns the internal set, so changes made through it change this object.
		return this.infos;
	}

	/**
	 * Get SignerInfos ASN1Type
	 * 
	 * @return ASN1Type
	 */
	public static SetOfType getASN1Type() {
		return type;
	}
}
