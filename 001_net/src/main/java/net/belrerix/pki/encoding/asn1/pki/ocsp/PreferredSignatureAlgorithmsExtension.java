/*
 * Holds the value of the OCSP preferred-signature-algorithms extension as a SequenceOf of
 * PreferredSignatureAlgorithm entries. It is either parsed from an extension value or started
 * empty and filled with add. Entries are stored as ASN.1 objects and wrapped again on each get.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.pki.ExtensionObject;
import net.belrerix.pki.encoding.asn1.pki.PreferredSignatureAlgorithm;

/**
 * <p>
 * OCSP首选签名算法扩展，内容为PreferredSignatureAlgorithm的SequenceOf。
 *
 */
public final class PreferredSignatureAlgorithmsExtension extends ExtensionObject {

	private static final SequenceOfType type = (SequenceOfType)ASN1TypeManager.
															getInstance().get
															("OCSPPreferredSignatureAlgorithms");
	private SequenceOf seqOf;
	
	private PreferredSignatureAlgorithmsExtension(byte[] extValue) 
														throws PkiException {
		// Parses the whole extension value against the registered schema.
		seqOf = (SequenceOf)ASN1Object.decode(extValue, type);
	}
	
	public static PreferredSignatureAlgorithmsExtension decode(byte[] extValue) 
																throws PkiException {
		return new PreferredSignatureAlgorithmsExtension(extValue);
	}
	
	public PreferredSignatureAlgorithmsExtension() {
		seqOf = new SequenceOf(type);
	}
	
	public void add(PreferredSignatureAlgorithm algo) throws PkiException {
		seqOf.add(algo.getASN1Object());
	}
	
	public int size() {
		return seqOf.size();
	}
	
	public PreferredSignatureAlgorithm get(int index) throws PkiException {
		ASN1Object obj = seqOf.get(index);
		// A null element gives null instead of a wrapper.
		if (obj==null) return null;
		return new PreferredSignatureAlgorithm((Sequence)obj);
	}

	@Override
	public ASN1Object getASN1Object() throws PkiException {
		// Returns the backing sequence, so later add calls are visible through it.
		return seqOf;
	}

	public static SequenceOfType getASN1Type() {
		return type;
	}
}
