/*
 * Wraps an ASN.1 CMSAlgorithmProtection sequence: a digest algorithm plus exactly one of a
 * signature algorithm (context tag 1) or a MAC algorithm (context tag 2). Instances come from an
 * existing Sequence checked against the registered type, from encoded bytes via decode, or from
 * AlgorithmIdentifiers via the two factories. Each path rejects having neither or both
 * alternatives. The getters read fields by name from the shared seq and wrap them in new
 * AlgorithmIdentifier objects.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

public final class CMSAlgorithmProtection {

	/**
	 * Looked up once by name from the type manager; both match and decode validate against it.
	 */
	private static final SequenceType type = (SequenceType) ASN1TypeManager
			.getInstance().get("CMSAlgorithmProtection");

	private Sequence seq;

	public CMSAlgorithmProtection(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not CMSAlgorithmProtection");
		// A size of 1 means only the digest algorithm is present, and 3 means both optional
		// alternatives are, so only size 2 passes.
		if(seq.size() == 1) {
			throw new PkiException("no signatureAlgorithm and macAlgorithm");
		}
		if(seq.size() == 3) {
			throw new PkiException("has signatureAlgorithm and macAlgorithm");
		}
		this.seq = seq;
	}

	private CMSAlgorithmProtection(byte[] encoding) throws PkiException {
		// Decoding checks the structure against type, so the size checks below only enforce the
		// one-of rule.
		this.seq = (Sequence) ASN1Object.decode(encoding, type);
		if(seq.size() == 1) {
			throw new PkiException("no signatureAlgorithm and macAlgorithm");
		}
		if(seq.size() == 3) {
			throw new PkiException("has signatureAlgorithm and macAlgorithm");
		}
	}

	public static CMSAlgorithmProtection decode(byte[] encoding) throws PkiException {
		return new CMSAlgorithmProtection(encoding);
	}

	private CMSAlgorithmProtection(AlgorithmIdentifier digestAlgorithm, AlgorithmIdentifier signatureAlgorithm, AlgorithmIdentifier macAlgorithm) throws PkiException {
		if(signatureAlgorithm == null && macAlgorithm == null) {
			throw new PkiException("no signatureAlgorithm and macAlgorithm");
		}
		if(signatureAlgorithm != null && macAlgorithm != null) {
			throw new PkiException("has signatureAlgorithm and macAlgorithm");
		}
		this.seq = new Sequence(type);
		// A null digestAlgorithm throws NullPointerException here.
		seq.add(digestAlgorithm.getASN1Object());
		// 128: context-specific 标签类
		if(signatureAlgorithm != null) {
			seq.add(new TaggedValue(128, 1, true, signatureAlgorithm.getASN1Object()));
		}else {
			seq.add(new TaggedValue(128, 2, true, macAlgorithm.getASN1Object()));
		}
	}
	
	public static CMSAlgorithmProtection newSignAlgorithmProtection(AlgorithmIdentifier digestAlgorithm, AlgorithmIdentifier signatureAlgorithm) throws PkiException {
		return new CMSAlgorithmProtection(digestAlgorithm, signatureAlgorithm, null);
	}
	
	public static CMSAlgorithmProtection newMacAlgorithmProtection(AlgorithmIdentifier digestAlgorithm, AlgorithmIdentifier macAlgorithm) throws PkiException {
		return new CMSAlgorithmProtection(digestAlgorithm, null, macAlgorithm);
	}

	public AlgorithmIdentifier getDigestAlgorithm() throws PkiException {
		Sequence al = (Sequence)seq.get("digestAlgorithm");
		return new AlgorithmIdentifier(al);
	}
	
	public AlgorithmIdentifier getSignatureAlgorithm() throws PkiException {
		// A null result is the absent alternative, so exactly one of this getter and
		// getMacAlgorithm returns null.
		TaggedValue tv = (TaggedValue) seq.get("signatureAlgorithm");
		if(tv == null) {
			return null;
		}
		Sequence al = (Sequence)tv.getInnerValue();
		return new AlgorithmIdentifier(al);
	}
	
	public AlgorithmIdentifier getMacAlgorithm() throws PkiException {
		TaggedValue tv = (TaggedValue) seq.get("macAlgorithm");
		if(tv == null) {
			return null;
		}
		Sequence al = (Sequence)tv.getInnerValue();
		return new AlgorithmIdentifier(al);
	}

	public ASN1Object getASN1Object() throws PkiException {
		// Returns the internal sequence itself, so changes made to it show through this object.
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}

}
