/*
 * Wraps one SCVP revocation-info CHOICE as a tagged value whose tag number selects a CRL, delta
 * CRL, OCSP response or other payload. Values come in through decode, the checking constructor or
 * one of the New factories, and every path ends in the same match against the registered choice
 * type. The typed getters then read the tag back and rebuild the payload object from the inner
 * sequence.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;
import net.belrerix.pki.encoding.asn1.pki.ocsp.OCSPResponse;

/**
 * RevocationInfo
 * <pre>
 *    RevocationInfo ::= CHOICE {
         crl [0] CertificateList,
         delta-crl [1] CertificateList,
         ocsp [2] OCSPResponse,
         other [3] OtherRevInfo
       }
 * </pre>
 * @see OtherRevInfo
 */
public final class RevocationInfo {

	/**
	 * Each tagged type fixes the tag that its factory writes, so the tag read back by getType
	 * lines up with the constants below.
	 */
	private static final ChoiceType type = (ChoiceType) ASN1TypeManager.getInstance().get("SCVPRevocationInfo");
	private static final TaggedType crlType = (TaggedType) ASN1TypeManager.getInstance().get("SCVPRevocationInfo.crl");
	private static final TaggedType deltacrlType = (TaggedType) ASN1TypeManager.getInstance().get("SCVPRevocationInfo.delta-crl");
	private static final TaggedType ocspType = (TaggedType) ASN1TypeManager.getInstance().get("SCVPRevocationInfo.ocsp");
	private static final TaggedType otherType = (TaggedType) ASN1TypeManager.getInstance().get("SCVPRevocationInfo.other");

	//CRL
	public static final int CRL_TYPE = 0;
	/**
	 * The constants equal the context tag numbers in the CHOICE; for example, a delta-crl [1]
	 * value gives getType() == 1.
	 */
	public static final int DELTACRL_TYPE = 1;
	//OCSPResponse
	public static final int OCSP_TYPE = 2;
	//OtherRevInfo
	public static final int OTHER_TYPE = 3;

	private TaggedValue value;

	public RevocationInfo(TaggedValue val) throws PkiException {
		// Rejects any tagged value that the choice type does not match, so the getters can rely on
		// the tag.
		if(type.match(val)==false) throw new PkiException("not RevocationInfo");
		value = val;
	}

	public static RevocationInfo decode(byte[] encodedData) throws PkiException{
		TaggedValue val = (TaggedValue)ASN1Object.decode(encodedData, type);
		return new RevocationInfo(val);
	}

	public static RevocationInfo NewCRL(X509CRL crl) throws PkiException {
		return new RevocationInfo(new TaggedValue(crlType, crl.getASN1Object()));
	}
	public static RevocationInfo NewDeltaCRL(X509CRL dcrl) throws PkiException {
		return new RevocationInfo(new TaggedValue(deltacrlType, dcrl.getASN1Object()));
	}
	public static RevocationInfo NewOcsp(OCSPResponse ocsp) throws PkiException {
		return new RevocationInfo(new TaggedValue(ocspType, ocsp.getASN1Object()));
	}
	public static RevocationInfo NewOther(OtherRevInfo other) throws PkiException {
		return new RevocationInfo(new TaggedValue(otherType, other.getASN1Object()));
	}

	/**
	 * Returns the raw tag number; compare it with the constants to pick the matching getter.
	 */
	public int getType() {
		return value.getTagNumber();
	}
	public ASN1Object getValue(){
		return value.getInnerValue();
	}
	public X509CRL getCRL() throws PkiException
	{
		// Each typed getter returns null rather than throwing when the tag names another
		// alternative; on a match it casts the inner value to Sequence and wraps it.
		if(getType()!=CRL_TYPE) return null;
		return new X509CRL((Sequence)getValue());
	}
	public X509CRL getDeltaCRL() throws PkiException
	{
		if(getType()!=DELTACRL_TYPE) return null;
		return new X509CRL((Sequence)getValue());
	}
	public OCSPResponse getOcsp() throws PkiException
	{
		if(getType()!=OCSP_TYPE) return null;
		return new OCSPResponse((Sequence)getValue());
	}
	public OtherRevInfo getOther() throws PkiException
	{
		if(getType()!=OTHER_TYPE) return null;
		return new OtherRevInfo((Sequence)getValue());
	}

	public ASN1Object getASN1Object() {
		return value;
	}
	public static ChoiceType getASN1Type(){return type;}
}
