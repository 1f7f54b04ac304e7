/*
 * Checks a decoded SEQUENCE OF RevDetails against the registered RevReqContent type and keeps it
 * unchanged for later use.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * 撤销请求载荷域
 * <pre>
 * RevReqContent ::= SEQUENCE OF RevDetails
 * RevDetails ::= SEQUENCE {
 *     certDetails         CertTemplate,
 *     crlEntryDetails     Extensions       OPTIONAL
 * }
 * </pre>
 */
public final class RevReqContent {

	private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("RevReqContent");
	private SequenceOf seqOf;

	public RevReqContent(SequenceOf seqOf) throws PkiException {
		// The registered type also describes the elements, so a list whose items do not fit
		// RevDetails fails here with the exception.
		if(!type.match(seqOf)) {
			throw new PkiException("not RevReqContent");
		}
		this.seqOf = seqOf;
	}

	/**
	 * Returns the stored reference itself, so changes made through it show up in this wrapper.
	 */
	public SequenceOf getASN1Object() throws PkiException {
		return seqOf;
	}
}
