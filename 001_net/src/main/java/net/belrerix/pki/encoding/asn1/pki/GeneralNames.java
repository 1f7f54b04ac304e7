package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * GeneralNames ::= SEQUENCE SIZE (1..MAX) OF GeneralName
 */
public final class GeneralNames {
	private ArrayList<GeneralName> list = new ArrayList<GeneralName>();

	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager
			.getInstance().get("GeneralNames");

	/**
	 * 构造一个没有任何内容的对象，供添加GeneralName用
	 */
	public GeneralNames() {
	}

	/**
	 * 根据数据构造GeneralNames对象
	 * 
	 * @param seqOf SequenceOf
	 * @throws PkiException bad SequenceOf
	 */
	public GeneralNames(SequenceOf seqOf) throws PkiException {
		if (!type.match(seqOf))
			throw new PkiException("not GeneralNames");
		for (int i = 0, size = seqOf.size(); i < size; i++)
			add(new GeneralName((TaggedValue) seqOf.get(i)));
	}

	/**
	 * 根据编码数据构造GeneralNames对象
	 * @param encoded 编码数据
	 * @return GeneralNames
	 */
	public static GeneralNames decode(byte[] encoded) throws PkiException {
		return new GeneralNames((SequenceOf) ASN1Object.decode(encoded, type));
	}

	public void add(GeneralName name) {
		list.add(name);
	}

	public int size() {
		return list.size();
	}

	public GeneralName get(int index) throws PkiException {
		return list.get(index);
	}

	/**
	 * 获得GeneralNames数据，每次按当前的列表生成
	 * 
	 * @return SequenceOf数据
	 */
	public SequenceOf getASN1Object() throws PkiException {
		SequenceOf so = new SequenceOf(type);
		for (int i = 0, size = size(); i < size; i++)
			so.add(get(i).getASN1Object());
		return so;
	}
}
