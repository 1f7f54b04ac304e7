/*
 * Holds a CMS EncryptedData sequence: version, EncryptedContentInfo and optional [1] unprotected
 * attributes. The sequence may arrive bare or inside a ContentInfo. Both the Sequence and
 * byte-array constructors try the ContentInfo form first, accepting only OID or SM2_OID and
 * keeping the inner value, then fall back to the bare schema. isContentInfo records which form
 * arrived and isQ7 which content type. Getters read the kept sequence by position, and encode or
 * getContentInfo rebuild a wrapper from isQ7 on demand.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.InstanceOfType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Attributes;

public final class EncryptedData {
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("EncryptedData");
	private static final InstanceOfType contentInfoType = (InstanceOfType)ASN1TypeManager.getInstance().get("ContentInfo");
	
	private Sequence seq;
	/**
	 * Records only the form that arrived; encode takes its own flag and never reads this field.
	 */
	private boolean isContentInfo;
	/**
	 * Set when the ContentInfo carried SM2_OID or the building constructor asks for it.
	 */
	private boolean isQ7 = false;
	public static final String OID = "1.2.840.113549.1.7.6";
	private static final String SM2_OID = "1.2.156.10197.6.1.4.2.5";

	public EncryptedData(Sequence seq) throws PkiException {
		if (contentInfoType.match(seq)) {
			String oidString = ((ObjectIdentifier)seq.get(0)).getString();
			if (!oidString.equals(OID) && !oidString.equals(SM2_OID)) {
				throw new PkiException("not EncryptedData");
			}
			this.isQ7 = oidString.equals(SM2_OID);
			// Only the inner EncryptedData is kept; the outer wrapper is dropped and later rebuilt
			// by getContentInfo from isQ7.
			this.seq = (Sequence)seq.get("value");
			this.isContentInfo = true;
		} else if (type.match(seq)) {
			this.isContentInfo = false;
			this.seq = seq;
		} else {
			throw new PkiException("bad EncryptedData");
		}
	}
	
	public EncryptedData(byte[] data) throws PkiException {
		this(data, 0, data.length);
	}
	
	public EncryptedData(byte[] data, int offset, int length) throws PkiException {
		init (data, offset, length);
	}
	
	private void init (byte[] data, int offset, int length) throws PkiException {
		// Rejects null data, a negative offset, a length of zero or less, and ranges running past
		// the end; for example, offset 4 with length 10 needs data.length of at least 14.
		if (data == null || offset < 0 || length <= 0 || offset + length > data.length) {
			throw new PkiException("bad input param");
		}
		
		// try ContentInfo wrapping first, then a bare EncryptedData
		ASN1Object obj = decodeContentInfo(data, offset, length);
		// A non-null result means the ContentInfo decode succeeded, so the content type must still
		// be checked before unwrapping.
		if (obj != null) {
			String oidString = ((ObjectIdentifier)((Sequence)obj).get(0)).getString();
			if (!oidString.equals(OID) && !oidString.equals(SM2_OID)) {
				throw new PkiException("not EncryptedData");
			}
			this.isQ7 = oidString.equals(SM2_OID);
			this.seq = (Sequence)((Sequence)obj).get("value");
			this.isContentInfo = true;
		} else {
			obj = ASN1Object.decode(data, offset, length, type);
			if (obj == null) {
				throw new PkiException("bad  EncryptedData encode");
			}
			this.seq = (Sequence)obj;
			this.isContentInfo = false;
		}
	}
	
	/**
	 * Any PkiException becomes null so init can retry as bare EncryptedData; if both attempts
	 * fail, the caller sees the bare decode's error.
	 */
	private Sequence decodeContentInfo(byte[] data, int offset, int length) {
		try {
			ASN1Object obj = ASN1Object.decode(data, offset, length, contentInfoType);
			return (Sequence)obj;
		} catch (PkiException e) {
			return null;
		}
	}

	public static EncryptedData decode(byte[] data) throws PkiException {
		return new EncryptedData(data); 
	}
	
	/**
	 * A built object starts in bare form with isQ7 false, and the version is stored as given
	 * without checks.
	 */
	public EncryptedData(int version, EncryptedContentInfo encryptedContentInfo,
			Attributes unprotectedAttrs) throws PkiException {
		if (encryptedContentInfo == null) {
			throw new PkiException ("encryptedContentInfo is null");
		}

		Sequence seq = new Sequence(type);
        seq.add(new net.belrerix.pki.encoding.asn1.Integer(version));
        seq.add(encryptedContentInfo.getASN1Object());
        
        if (unprotectedAttrs != null) {
        	// [1] IMPLICIT, context-specific
        	seq.add(new TaggedValue(128, 1, true, unprotectedAttrs.getASN1Object()));
        }

        this.seq = seq;
        this.isContentInfo = false;
	}

	/**
	 * isQ7 selects the SM2 (GM/T 0010) content type for the ContentInfo form.
	 */
	public EncryptedData(int version, EncryptedContentInfo encryptedContentInfo,
			Attributes unprotectedAttrs, boolean isQ7) throws PkiException {
		this(version, encryptedContentInfo, unprotectedAttrs);
		// Set after delegating, since the three-argument constructor leaves it false; it only
		// changes getContentInfo and therefore encode(true).
		this.isQ7 = isQ7;
	}

	public int getVersion() throws PkiException {
		ASN1Object obj = seq.get(0);
		if (obj == null) {
			throw new PkiException ("get version fail");
		}
		return ((net.belrerix.pki.encoding.asn1.Integer)obj).getIntegerValue();
	}

	public EncryptedContentInfo getEncryptedContentInfo() throws PkiException {
		ASN1Object obj = seq.get(1);
		if (obj == null) {
			throw new PkiException ("get EncryptedContentInfo fail");
		}
		return new EncryptedContentInfo((Sequence)obj);
	}
	
	public Attributes getUnprotectedAttrs() throws PkiException {
		// Only a three-element sequence carries the [1] attributes, whose tagged inner value is
		// cast to a SetOf.
		if (seq.size() != 3) {
            return null;
        }

        ASN1Object obj = seq.get(2);
        if (obj == null) {
            return null;
        }
        return new Attributes((SetOf)((TaggedValue)obj).getInnerValue());
	}

	public Sequence getASN1Object() throws PkiException {
	    return seq;
	}
	
	public boolean isContentInfo() {
		return isContentInfo;
	}
	
	/**
	 * The parameter, not the field, picks the output form, so a wrapped input can be re-encoded
	 * bare and a bare one wrapped.
	 */
	public byte[] encode(boolean isContentInfo) throws PkiException {
	    if (!isContentInfo) {
	        return seq.encode();
	    }
	    return getContentInfo().encode();
	}
	
	/**
	 * Builds a fresh wrapper on each call; its content type follows isQ7, so input decoded with
	 * SM2_OID re-encodes with SM2_OID.
	 */
	public Sequence getContentInfo() throws PkiException {
	    Sequence seq = new Sequence(contentInfoType);
	    seq.add(new ObjectIdentifier(isQ7 ? SM2_OID : OID));
	    // [0] EXPLICIT, context-specific
	    seq.add(new TaggedValue(128, 0, false, this.seq));
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
