package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * PKIMessages ::= SEQUENCE SIZE (1..MAX) OF PKIMessage. Each PKIMessage is held as its Sequence
 * {header, body, protection [0] OPTIONAL, extraCerts [1] OPTIONAL}.
 */
public final class PKIMessages {

	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("PKIMessages");
	private SequenceOf seqOf;

	public PKIMessages(SequenceOf seqOf) throws PkiException {
		if(!type.match(seqOf)) {
			throw new PkiException("not PKIMessages");
		}
		this.seqOf = seqOf;
	}

	/**
	 * 构造PKIMessages对象
	 * @param header 消息头
	 * @param body 消息体
	 * @param protection 消息保护值,可为null
	 */
	public PKIMessages(PKIHeader header, PKIBody body, byte[] protection) throws PkiException {
		seqOf = new SequenceOf(type);
		add(header, body, protection);
	}

	public static PKIMessages decode(byte[] data) throws PkiException {
		return new PKIMessages((SequenceOf)ASN1Object.decode(data, type));
	}

	/**
	 * Appends one PKIMessage; extraCerts are left out.
	 */
	public void add(PKIHeader header, PKIBody body, byte[] protection) throws PkiException {
		if(header == null || body == null) {
			throw new PkiException("header or body is NULL");
		}
		Sequence msg = new Sequence((SequenceType)type.getItemType());
		msg.add(header.getASN1Object());
		msg.add(body.getASN1Object());
		if(protection != null) {
			msg.add(new TaggedValue(128, 0, false, new BitString(0, protection)));
		}
		seqOf.add(msg);
	}

	public int size() {
		return seqOf.size();
	}

	/**
	 * 获取第index个PKIMessage
	 */
	public Sequence get(int index) {
		return (Sequence)seqOf.get(index);
	}

	public PKIHeader getHeader(int index) throws PkiException {
		return new PKIHeader((Sequence)get(index).get(0));
	}

	public PKIBody getBody(int index) throws PkiException {
		return new PKIBody((TaggedValue)get(index).get(1));
	}

	public SequenceOf getASN1Object() throws PkiException {
		return seqOf;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}
}
