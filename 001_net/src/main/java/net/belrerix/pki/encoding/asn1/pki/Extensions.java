package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * Extensions类为数字证书等信息的的多个扩展描述项
 * 
 */
public final class Extensions {
	/**
	 * This list holds the wrapped Extension items in encounter order. size, get and the OID lookup
	 * read only this list.
	 */
	private ArrayList<Extension> list = new ArrayList<Extension>(); 

	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager
			.getInstance().get("Extensions");

	private SequenceOf seqOf;

	// 内部使用
	/**
	 * 根据数据构造Extensions对象
	 * 
	 * @param seqOf SequenceOf
	 * @throws PkiException bad SequenceOf
	 */
	public Extensions(SequenceOf seqOf) throws PkiException {
		// The whole SEQUENCE OF is checked before any element is wrapped. Each element is then
		// validated again by the Extension constructor.
		if (!type.match(seqOf))
			throw new PkiException("not Extensions");

		// 填充list对象
		for (int i = 0, size = seqOf.size(); i < size; i++) {
			ASN1Object asn1obj = seqOf.get(i);
			add(new Extension((Sequence) asn1obj));
		}

		// seqOf is stored after every element has been wrapped. If one element fails, the
		// constructor throws and no object results.
		this.seqOf = seqOf;
	}

	/**
	 * 根据编码数据构造Extensions对象
	 * 
	 * @param encoded 编码数据
	 * @see #decode
	 */
	private Extensions(byte[] encoded) throws PkiException {
		// Decoding against the Extensions schema rejects bytes that are not a SEQUENCE OF
		// Extension.
		SequenceOf seqOf = (SequenceOf) ASN1Object.decode(encoded, type);

		// 填充list对象
		for (int i = 0, size = seqOf.size(); i < size; i++) {
			ASN1Object asn1obj = seqOf.get(i);
			add(new Extension((Sequence) asn1obj));
		}

		this.seqOf = seqOf;
	}
	
	/**
	 * 根据编码数据构造Extensions对象
	 * @param encoded 编码数据
	 * @return Extensions 扩展项集
	 */
	public static Extensions decode(byte[] encoded) throws PkiException {
		return new Extensions(encoded);
	}

	/**
	 * 构造一个没有任何内容的对象，供添加扩展项用
	 */
	public Extensions() {
	}

	/**
	 * 增加一个扩展描述项
	 * 
	 * @param ext Extension 扩展描述项
	 */
	public void add(Extension ext) {
		list.add(ext);
		seqOf = null;
	}

	/**
	 * 返回Extensions中Extension的个数
	 * 
	 * @return 个数
	 */
	public int size() {
		return list.size();
	}

	/**
	 * 根据位置获得Extensions中的某个Extension项
	 * 
	 * @param index 位置，起始位置是0
	 * @return 该位置的Extension项
	 */
	public Extension get(int index) {
		return list.get(index);
	}

	/**
	 * 根据oid值获得Extensions中的某个Extension项
	 * 
	 * @param oid oid值
	 * @return oid值对应的Extension项；返回null，则表示没有找到合适的Extension项
	 */
	public Extension get(String oid) {
		// This is a linear scan that returns the first match. If the same OID appears twice, only
		// the earlier one is found.
		for (int i = 0, size = size(); i < size; i++) {
			Extension ext = get(i);
			try {
				// An extension whose OID cannot be read is skipped silently, so the search goes on
				// to the next one.
				if (ext.getOid().equals(oid))
					return ext;
			} catch (PkiException e) {
			}
		}

		return null;
	}

	/**
	 * 获得ExtensionS数据
	 * 
	 * @return SequenceOf数据
	 */
	public SequenceOf getASN1Object() throws PkiException {
		// An object built from data returns the sequence it came from until an extension is added.
		// Otherwise a new SequenceOf is assembled from the list on every call.
		if (seqOf != null)
			return seqOf;

		SequenceOf so = new SequenceOf(type);
		for (int i = 0, size = size(); i < size; i++)
			so.add(get(i).getASN1Object());

		return so;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}
}
