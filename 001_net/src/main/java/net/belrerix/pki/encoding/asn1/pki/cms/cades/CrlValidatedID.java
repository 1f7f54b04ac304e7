package net.belrerix.pki.encoding.asn1.pki.cms.cades;

import java.math.BigInteger;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.UTCTime;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.IntegerExtension;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;

/**
 * CrlValidatedID ::= SEQUENCE { crlHash OtherHash, crlIdentifier CrlIdentifier OPTIONAL }
 * <br>
 * CrlIdentifier ::= SEQUENCE { crlissuer Name, crlIssuedTime UTCTime, crlNumber INTEGER OPTIONAL }
 */
public final class CrlValidatedID {
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("CrlValidatedID");
	private static final SequenceType identifierType = (SequenceType)ASN1TypeManager.getInstance().get("CrlIdentifier");
	private Sequence seq;

	public CrlValidatedID(Sequence seq) throws PkiException {
		if(!type.match(seq)){
			throw new PkiException("not CrlValidatedID");
		}
		this.seq = seq;
	}

	/**
	 * crlHash covers the DER encoding of the CRL; with withIdentifier the issuer, thisUpdate and
	 * (when the CRL has one) the CRL number are added as CrlIdentifier.
	 */
	public CrlValidatedID(OtherHash crlHash, X509CRL crl, boolean withIdentifier) throws PkiException {
		this.seq = new Sequence(type);
		this.seq.add(crlHash.getASN1Object());
		if(withIdentifier){
			// Identifier fields go in schema order: issuer, issue time, then the optional number.
			Sequence id = new Sequence(identifierType);
			id.add(crl.getIssuer().getASN1Object());
			// thisUpdate is stored as UTCTime, which keeps whole seconds only.
			id.add(new UTCTime(crl.getThisUpdate()));
			BigInteger crlNumber = getCRLNumber(crl);
			if(crlNumber != null){
				id.add(new net.belrerix.pki.encoding.asn1.Integer(crlNumber));
			}
			this.seq.add(id);
		}
	}

	/**
	 * null when the optional crlIdentifier is absent
	 */
	private Sequence getCrlIdentifier() {
		return (Sequence)seq.get("crlIdentifier");
	}

	public ASN1Object getASN1Object() {
		return seq;
	}

	/**
	 * The hash must match the CRL's DER encoding; a present CrlIdentifier must name the CRL's
	 * issuer, thisUpdate and CRL number.
	 */
	public boolean match(X509CRL crl, Hashable h) throws PkiException {
		// The hash is checked first. Without an identifier, a hash match alone is enough.
		if(!new OtherHash(seq.get("crlHash")).match(h, crl.derEncode())){
			return false;
		}
		Sequence id = getCrlIdentifier();
		if(id == null){
			return true;
		}
		// The issuers are compared as encoded bytes, so equal names with different encodings do
		// not match.
		if(!Arrays.equals(id.get("crlissuer").encode(), crl.getIssuer().getASN1Object().encode())){
			return false;
		}
		// Both times are compared in whole seconds. For example, a thisUpdate at 12:00:00.750
		// matches a stored 12:00:00.
		if(((UTCTime)id.get("crlIssuedTime")).getTime().getTime() / 1000 != crl.getThisUpdate().getTime() / 1000){
			return false;
		}
		ASN1Object number = id.get("crlNumber");
		// A stored identifier without a number accepts any CRL number. A stored number requires
		// the CRL to carry the same one.
		if(number == null){
			return true;
		}
		BigInteger crlNumber = getCRLNumber(crl);
		return crlNumber != null && crlNumber.equals(((net.belrerix.pki.encoding.asn1.Integer)number).getValue());
	}

	/**
	 * Returns null when the CRL has no extensions or no CRL number extension.
	 */
	private static BigInteger getCRLNumber(X509CRL crl) throws PkiException {
		Extensions exts = crl.getExtensions();
		if(exts == null){
			return null;
		}
		Extension ext = exts.get(Extension.CRLNUMBER_OID);
		if(ext == null){
			return null;
		}
		return ((IntegerExtension)ext.getExtensionObject()).getValue();
	}
}
