/*
 * Represents the CMS RecipientIdentifier choice. It holds either an IssuerAndSerialNumber sequence
 * or a [0]-tagged subject key identifier octet string. Instances come from validating an ASN.1
 * value, decoding bytes, the two static factories, or a certificate plus a kind code. The branch
 * held is decided only by whether the stored value is a Sequence, and getType, both accessors and
 * match all rely on that test.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.OctetStringExtension;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * RFC 5652<br>
 * <pre>
 * RecipientIdentifier ::= CHOICE {
 * issuerAndSerialNumber IssuerAndSerialNumber,
 *    subjectKeyIdentifier [0] SubjectKeyIdentifier }
 * 
 *        SubjectKeyIdentifier ::= OCTET STRING
 * </pre>
 */
public final class RecipientIdentifier {
	private static final ChoiceType type = (ChoiceType)ASN1TypeManager.getInstance().get("RecipientIdentifier");
	
	private ASN1Object value;
	
	public RecipientIdentifier(ASN1Object value) throws PkiException {
		if (!type.match(value)) throw new PkiException("no RecipientIdentifier");
		this.value = value;
	}
	
	private RecipientIdentifier(byte[] encode) throws PkiException {
		value = ASN1Object.decode(encode, type);
	}
	
	public static RecipientIdentifier decode(byte[] encode) throws PkiException {
		return new RecipientIdentifier(encode);
	}
	
	/**
	 * Kind codes returned by getType and accepted by the certificate constructor.
	 */
	public static final int ISSUER_SN_TYPE = 1;
	
	public static final int SUBJECT_KEYID_TYPE = 2;
	
	public RecipientIdentifier(int type, X509Certificate cert) throws PkiException {
		if (type != ISSUER_SN_TYPE && type != SUBJECT_KEYID_TYPE) {
			throw new PkiException("bad type " + type);
		}
		
		if (type == ISSUER_SN_TYPE) {
			this.value = (new IssuerAndSerialNumber(cert)).getASN1Object();
		}
		else {
			Extensions exts = cert.getExtensions();
			if (exts == null) throw new PkiException("cert has not subject key identifier extension");
			Extension ext = exts.get("2.5.29.14");
			if (ext == null) throw new PkiException("cert has not subject key identifier extension");
			OctetStringExtension skiext = (OctetStringExtension)ext.getExtensionObject();
			// The extension's octet string is placed under the [0] tag, the same shape that
			// NewSubjectKeyIdentifier builds from raw bytes.
			value = new TaggedValue(128, 0, true, skiext.getASN1Object());
		}
	}
	
	public static RecipientIdentifier NewIssuerAndSerialNumber(IssuerAndSerialNumber iasn) throws PkiException {
		return new RecipientIdentifier(iasn.getASN1Object());
	}
	
	public static RecipientIdentifier NewSubjectKeyIdentifier(byte[] skiValue) throws PkiException {
		return new RecipientIdentifier(new TaggedValue(128, 0, true, new OctetString(skiValue)));
	}
	
	public int getType() {
		// Any value that is not a Sequence is taken as the tagged key identifier branch.
		if (value instanceof Sequence) return ISSUER_SN_TYPE;
		return SUBJECT_KEYID_TYPE;
	}
	
	public IssuerAndSerialNumber getIssuerAndSerialNumber() throws PkiException {
		if (value instanceof Sequence) {
			return new IssuerAndSerialNumber((Sequence)value);
		}
		return null;
	}
	
	public byte[] getSubjectKeyIdentifier() throws PkiException {
		if (value instanceof Sequence) return null;
		// Removes the tag and then the octet string wrapper to return the raw identifier bytes.
		return ((OctetString)(((TaggedValue)value).getInnerValue())).getValue();
	}
	
	public ASN1Object getASN1Object() {
		return value;
	}
	
	/**
	 * Returns false for a null certificate, for a certificate lacking the key identifier
	 * extension, and whenever a PkiException is raised along the way, so a failed comparison reads
	 * as a non-match. In the key identifier branch, Arrays.equals requires the same length and
	 * bytes. For example, a 20-byte identifier never matches a 19-byte one.
	 */
	public boolean match(X509Certificate x) {
		if (x == null) return false;
		try {
			if (getType() == ISSUER_SN_TYPE) {
				IssuerAndSerialNumber isidsn = this.getIssuerAndSerialNumber();
				if (isidsn == null) return false;
				return isidsn.match(x);
			}
			else {
				Extensions exts = x.getExtensions();
				if (exts == null) return false;
				Extension ext = exts.get("2.5.29.14");
				if (ext == null) return false;
				OctetStringExtension skiext = (OctetStringExtension)ext.getExtensionObject();
				return Arrays.equals(skiext.getValue(), this.getSubjectKeyIdentifier());
			}
		}
		catch (PkiException pki) {
		}
		return false;
	}
	
	public static ChoiceType getASN1Type() {
		return type;
	}
	
}
