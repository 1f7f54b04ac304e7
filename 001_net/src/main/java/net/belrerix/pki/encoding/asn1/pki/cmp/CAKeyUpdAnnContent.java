package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * CA密钥更新通告消息载荷域
 */
public final class CAKeyUpdAnnContent {

	/**
	 * The type is looked up by name once, when the class loads.
	 */
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("CAKeyUpdAnnContent");
	private Sequence seq;
	
	/**
	 * 根据已编码数据及指定编码规则构造对象
	 * @param seq Sequence 对象
	 * @throws PkiException 无效的编码数据
	 */
	public CAKeyUpdAnnContent(Sequence seq) throws PkiException {
		// The given sequence is stored by reference, not copied.
		if(!type.match(seq)) {
			throw new PkiException("bad CAKeyUpdAnnContent");
		}
		this.seq = seq;
	}
	
	/**
	 * 构造对象
	 * @param oldWithNew 旧证书，新公钥，旧私钥签名
	 * @param newWithOld 新证书，旧公钥，新私钥签名
	 * @param newWithNew 新证书，新公钥，新私钥签名
	 * @throws PkiException 参数不能为空
	 */
	public CAKeyUpdAnnContent(X509Certificate oldWithNew, X509Certificate newWithOld, 
			X509Certificate newWithNew) throws PkiException {
		if(oldWithNew == null) {
			throw new PkiException("oldWithNew is NULL");
		}
		if(newWithOld == null) {
			throw new PkiException("newWithOld is NULL");
		}
		if(newWithNew == null) {
			throw new PkiException("newWithNew is NULL");
		}
		// The order oldWithNew, newWithOld, newWithNew is fixed; the getters read indexes 0, 1 and
		// 2 and depend on it.
		seq = new Sequence(type);
		seq.add(oldWithNew.getASN1Object());
		seq.add(newWithOld.getASN1Object());
		seq.add(newWithNew.getASN1Object());
	}
	
	/**
	 * 根据已编码数据构造对象
	 * @param data 编码数据
	 * @throws PkiException 无效的编码数据
	 */
	private CAKeyUpdAnnContent(byte[] data) throws PkiException {
		// Decoding against type rejects data that does not match the CAKeyUpdAnnContent structure.
		seq = (Sequence)ASN1Object.decode(data, type);
	}
	
	/**
	 * 解码
	 * @param data 编码数据
	 * @return CAKeyUpdAnnContent 对象
	 * @throws PkiException 无效的编码数据
	 */
	public static CAKeyUpdAnnContent decode(byte[] data) throws PkiException {
		return new CAKeyUpdAnnContent(data);
	}
	
	/**
	 * 获取旧证书，新公钥，旧私钥签名
	 * @return 证书
	 * @throws PkiException 解析错误
	 */
	public X509Certificate getOldWithNew() throws PkiException {
		// The element is cast to Sequence without a type check, because match or decode has
		// already validated the structure.
		ASN1Object obj = seq.get(0);
		return new X509Certificate((Sequence)obj);
	}
	
	/**
	 * 获取新证书，旧公钥，新私钥签名
	 * @return 证书
	 * @throws PkiException 解析错误
	 */
	public X509Certificate getNewWithOld() throws PkiException {
		ASN1Object obj = seq.get(1);
		return new X509Certificate((Sequence)obj);
	}
	
	/**
	 * 获取新证书，新公钥，新私钥签名
	 * @return 证书
	 * @throws PkiException 解析错误
	 */
	public X509Certificate getNewWithNew() throws PkiException {
		ASN1Object obj = seq.get(2);
		return new X509Certificate((Sequence)obj);
	}
	
	/**
	 * 获取抽象语法对象
	 * @return Sequence 对象
	 * @throws PkiException 编码错误
	 */
	public Sequence getASN1Object() throws PkiException {
		return seq;
	}
	
	/**
	 * 获取Sequence类型解析器
	 * @return SequenceType 解析器
	 */
	public static SequenceType getASN1Type() {
		return type;
	}
}
