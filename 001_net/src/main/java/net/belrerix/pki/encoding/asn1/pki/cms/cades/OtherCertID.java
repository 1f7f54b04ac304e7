package net.belrerix.pki.encoding.asn1.pki.cms.cades;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.IssuerSerial;

/**
 * OtherCertID ::= SEQUENCE { otherCertHash OtherHash, issuerSerial IssuerSerial OPTIONAL }
 */
public final class OtherCertID {
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("OtherCertID");
	private Sequence seq;

	public OtherCertID(Sequence seq) throws PkiException {
		if(!type.match(seq)){
			throw new PkiException("not OtherCertID");
		}
		this.seq = seq;
	}

	/**
	 * otherCertHash covers the DER encoding of cert; withIssuerSerial adds its issuer and serial.
	 */
	public OtherCertID(OtherHash otherCertHash, X509Certificate cert, boolean withIssuerSerial) throws PkiException {
		this.seq = new Sequence(type);
		// otherCertHash comes first because issuerSerial is the optional trailing field.
		this.seq.add(otherCertHash.getASN1Object());
		if(withIssuerSerial){
			this.seq.add(new IssuerSerial(cert).getASN1Object());
		}
	}

	/**
	 * null when the optional issuerSerial is absent
	 */
	public IssuerSerial getIssuerSerial() throws PkiException {
		ASN1Object obj = seq.get("issuerSerial");
		return obj == null ? null : new IssuerSerial((Sequence)obj);
	}

	public ASN1Object getASN1Object() {
		return seq;
	}

	/**
	 * The hash must match the DER encoding of cert, and a present issuerSerial must name it.
	 */
	public boolean match(X509Certificate cert, Hashable h) throws PkiException {
		// The hash is checked first. If it fails, issuerSerial is never looked at.
		if(!new OtherHash(seq.get("otherCertHash")).match(h, cert.derEncode())){
			return false;
		}
		IssuerSerial is = getIssuerSerial();
		// An absent issuerSerial accepts any certificate whose hash matches.
		return is == null || is.match(cert);
	}
}
