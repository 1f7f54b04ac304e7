package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * 证书应答消息载荷域
 */
public final class CertRepMessage {

	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("CertRepMessage");
	private Sequence seq;
	
	/**
	 * Validates the sequence and stores it by reference.
	 */
	public CertRepMessage(Sequence seq) throws PkiException {
		if(!type.match(seq)) {
			throw new PkiException("bad CertRepMessage");
		}
		this.seq = seq;
	}
	
	/**
	 * 构造CertRepMessage对象
	 * @param caPubs CA证书集片
	 * @param response 证书申请应答
	 * @throws PkiException 参数response不能为空
	 */
	public CertRepMessage(CAPubs caPubs, CertResponses response) throws PkiException {
		if(response == null) {
			throw new PkiException("response is NULL");
		}
		seq = new Sequence(type);
		// caPubs is optional and, when given, is placed before the response.
		if(caPubs != null) {
			seq.add(new TaggedValue(128, 1, false, caPubs.getASN1Object()));
		}
		seq.add(response.getASN1Object());
	}
	
	private CertRepMessage(byte[] data) throws PkiException {
		seq = (Sequence)ASN1Object.decode(data, type);
	}
	
	/**
	 * 从已编码数据构造CertRepMessage对象
	 * @param data 编码数据
	 * @return CertRepMessage对象
	 * @throws PkiException 无效编码数据
	 */
	public static CertRepMessage decode(byte[] data) throws PkiException {
		return new CertRepMessage(data);
	}
	
	/**
	 * Only two layouts are produced, response alone or caPubs then response, so two elements means
	 * caPubs is present.
	 */
	private boolean hasCAPubs() {
		if(seq.size() == 2) {
			return true;
		}
		return false;
	}
	
	/**
	 * 获取CA证书集片
	 * @return CAPubs 对象
	 * @throws PkiException 解析错误
	 */
	public CAPubs getCAPubs() throws PkiException {
		// Returns null when the message carries no CA certificates.
		if(!hasCAPubs()) {
			return null;
		}
		// caPubs sits inside a tag, so the inner SequenceOf is unwrapped before parsing.
		ASN1Object obj = seq.get(0);
		return new CAPubs((SequenceOf)((TaggedValue)obj).getInnerValue());
	}
	
	/**
	 * 获取证书申请应答
	 * @return CertResponses 对象
	 * @throws PkiException 解析错误
	 */
	public CertResponses getResponse() throws PkiException {
		// The response index moves from 0 to 1 when caPubs comes first.
		ASN1Object obj;
		if(hasCAPubs()) {
			obj = seq.get(1);
		} else {
			obj = seq.get(0);
		}
		return new CertResponses((SequenceOf)obj);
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
	 * 获取SequenceType类型解析器
	 * @return SequenceType 解析器
	 */
	public static SequenceType getASN1Type() {
		return type;
	}
}
