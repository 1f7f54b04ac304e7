package net.belrerix.pki.encoding.asn1.pki.cmp;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * CertConfirmContent 消息载荷域
 */
public final class CertConfirmContent {

	private ArrayList<CertStatus> list = new ArrayList<CertStatus>();
	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("CertConfirmContent");
	private SequenceOf seqOf;

	/**
	 * 根据已编码数据构造CertConfirmContent对象
	 * @param seqOf SequenceOf 抽象语法对象
	 * @throws PkiException 无效的SequenceOf对象
	 */
	public CertConfirmContent(SequenceOf seqOf) throws PkiException {
		// Each CertStatus is parsed immediately, so one invalid element makes construction fail.
		if(!type.match(seqOf)) {
			throw new PkiException("not CertConfirmContent");
		}
		int size = seqOf.size();
		for(int i = 0; i < size; i++) {
			ASN1Object status = seqOf.get(i);
			add(new CertStatus((Sequence)status));
		}
		// The decoded object is cached, so getASN1Object returns it as is.
		this.seqOf = seqOf;
	}
	
	/**
	 * Starts with no entries.
	 */
	public CertConfirmContent() {
	}
	
	/**
	 * 解码
	 * @param data 编码数据
	 * @return CertConfirmContent 对象
	 * @throws PkiException 无效的编码数据
	 */
	public static CertConfirmContent decode(byte[] data) throws PkiException {
		SequenceOf seqOf = (SequenceOf)ASN1Object.decode(data, type);
		return new CertConfirmContent(seqOf);
	}

	/**
	 * 添加一个元素
	 * @param status CertStatus 对象
	 */
	public void add(CertStatus status) {
		// Has no effect on a SequenceOf that has already been cached by decoding or by
		// getASN1Object.
		list.add(status);
	}
	
	/**
	 * 获得元素个数
	 * @return 元素个数
	 */
	public int size() {
		return list.size();
	}
	
	/**
	 * 获取指定元素
	 * @param index 索引
	 * @return CertStatus对象
	 */
	public CertStatus get(int index) {
		return list.get(index);
	}
	
	/**
	 * 获取抽象语法对象
	 * @return SequenceOf对象
	 * @throws PkiException 编码错误
	 */
	public SequenceOf getASN1Object() throws PkiException {
		// The result is built once from the current list and cached for later calls.
		if(seqOf != null) {
			return seqOf;
		}
		SequenceOf seqOf = new SequenceOf(type);
		int size = size();
		for(int i = 0; i < size; i++) {
			seqOf.add(get(i).getASN1Object());
		}
		this.seqOf = seqOf;
		return seqOf;
	}
	
	/**
	 * 获得SequenceOf类型解释器对象
	 * @return SequenceOfType解释器对象
	 */
	public static SequenceOfType getASN1Type() {
		return type;
	}
}
