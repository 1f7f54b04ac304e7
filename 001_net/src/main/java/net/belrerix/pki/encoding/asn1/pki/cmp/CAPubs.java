package net.belrerix.pki.encoding.asn1.pki.cmp;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * CA证书集片
 */
public final class CAPubs {

	private ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
	private static final SequenceOfType type = new SequenceOfType(
			ASN1TypeManager.getInstance().get("CMPCertificate"), 
			1);
	private SequenceOf seqOf;
	
	/**
	 * 根据抽象语法对象构造CA证书集片
	 * @param seqOf SequenceOf 抽象语法对象
	 * @throws PkiException 无效的SequenceOf 对象
	 */
	public CAPubs(SequenceOf seqOf) throws PkiException {
		// Every element is parsed into a certificate here, so one bad certificate makes the whole
		// construction fail.
		if(!type.match(seqOf)) {
			throw new PkiException("not CAPubs");
		}
		int size = seqOf.size();
		for(int i = 0; i < size; i++) {
			ASN1Object cert = seqOf.get(i);
			add(new X509Certificate((Sequence)cert));
		}
		// The decoded object is kept, so getASN1Object returns it unchanged instead of rebuilding
		// it.
		this.seqOf = seqOf;
	}
	
	/**
	 * Starts the list with one certificate; no ASN.1 object is built until getASN1Object is
	 * called.
	 */
	public CAPubs(X509Certificate cert){
		list.add(cert);
	}
	
	/**
	 * 根据已编码数据及指定编码规则构造对象
	 * @param data 编码数据
	 * @return CAPubs 对象
	 * @throws PkiException 无效的编码数据
	 */
	public static CAPubs decode(byte[] data) throws PkiException {
		SequenceOf seqOf = (SequenceOf)ASN1Object.decode(data, type);
		return new CAPubs(seqOf);
	}

	/**
	 * 添加一个元素
	 * @param cert X509Certificate 对象
	 */
	public void add(X509Certificate cert) {
		// Once a SequenceOf is cached it is returned as is, so certificates added after decoding,
		// or after the first getASN1Object call, do not appear in it.
		list.add(cert);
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
	 * @return X509Certificate 对象
	 */
	public X509Certificate get(int index) {
		return list.get(index);
	}
	
	/**
	 * 获取抽象语法对象
	 * @return SequenceOf 对象
	 * @throws PkiException 编码错误
	 */
	public SequenceOf getASN1Object() throws PkiException {
		// The result is built once from the current list and then cached.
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
	 * @return SequenceOfType解释器
	 */
	public static SequenceOfType getASN1Type() {
		return type;
	}
}
