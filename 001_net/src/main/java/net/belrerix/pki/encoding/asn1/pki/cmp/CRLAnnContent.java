package net.belrerix.pki.encoding.asn1.pki.cmp;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;

/**
 * CRLAnnContent 消息载荷域
 */
public final class CRLAnnContent {

	private ArrayList<X509CRL> list = new ArrayList<X509CRL>();
	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("CRLAnnContent");
	private SequenceOf seqOf;
	
	/**
	 * 根据抽象语法对象构造对象
	 * @param seqOf SequenceOf 对象
	 * @throws PkiException 无效的编码数据
	 */
	public CRLAnnContent(SequenceOf seqOf) throws PkiException {
		// Every CRL is parsed up front, so one malformed entry makes construction fail.
		if(!type.match(seqOf)) {
			throw new PkiException("not CRLAnnContent");
		}
		int size = seqOf.size();
		for(int i = 0; i < size; i++) {
			ASN1Object cert = seqOf.get(i);
			add(new X509CRL((Sequence)cert));
		}
		// The decoded object is kept, so getASN1Object returns the original structure.
		this.seqOf = seqOf;
	}
	
	/**
	 * Starts empty; entries are added with add.
	 */
	public CRLAnnContent() {
	}
	
	/**
	 * 从已编码数据构造对象
	 * @param data 编码数据
	 * @return CRLAnnContent 对象
	 * @throws PkiException 无效的编码数据
	 */
	public static CRLAnnContent decode(byte[] data) throws PkiException {
		SequenceOf seqOf = (SequenceOf)ASN1Object.decode(data, type);
		return new CRLAnnContent(seqOf);
	}

	/**
	 * 添加一个元素
	 * @param crl X509CRL对象
	 */
	public void add(X509CRL crl) {
		// Not reflected in an already cached SequenceOf, whether it came from decoding or from an
		// earlier getASN1Object call.
		list.add(crl);
	}
	
	/**
	 * 获取元素个数
	 * @return 元素个数
	 */
	public int size() {
		return list.size();
	}
	
	/**
	 * 获取指定元素
	 * @param index 下标
	 * @return X509CRL对象
	 */
	public X509CRL get(int index) {
		return list.get(index);
	}
	
	/**
	 * 获取抽象语法对象
	 * @return SequenceOf对象
	 * @throws PkiException 编码错误
	 */
	public SequenceOf getASN1Object() throws PkiException {
		// The result is built from the list on the first call and reused afterwards.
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
	 * 获取SequenceOf类型解释器
	 * @return SequenceOfType 解释器
	 */
	public static SequenceOfType getASN1Type() {
		return type;
	}

}
