/*
 * Wraps the ASN.1 out-of-band certificate hash shown below. It either validates a decoded Sequence
 * or assembles one from its parts, then keeps it in an ASN1Data for path-based reads. hashVal is
 * mandatory and comes last; the two optional tagged fields precede it when present.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

//OOBCertHash ::= SEQUENCE {
//    hashAlg     [0] AlgorithmIdentifier   OPTIONAL,
//    certId      [1] CertId                OPTIONAL,
//    hashVal         BIT STRING
//}
public final class OOBCertHash {

	private final static SequenceType type = (SequenceType) ASN1TypeManager
			.getInstance().get("OOBCertHash");

	private ASN1Data data;

	public OOBCertHash(Sequence seq) throws PkiException {
		if (type.match(seq)) {
			this.data = new ASN1Data("OOBCertHash", seq);
		} else {
			throw new PkiException("bad OOBCertHash");
		}
	}

	/**
	 * Only hashVal is required; with both optional arguments null the Sequence holds just the bit
	 * string.
	 */
	public OOBCertHash(AlgorithmIdentifier hashAlg, CertId certId,
			BitString hashVal) throws PkiException {
		if (hashVal == null) {
			throw new PkiException("hashVal is NULL");
		}
		Sequence seq = new Sequence(type);
		// 128 = context-specific tag class
		if (hashAlg != null) {
			seq.add(new TaggedValue(128, 0, false,
					hashAlg.getASN1Object()));
		}
		if (certId != null) {
			seq.add(new TaggedValue(128, 1, false,
					certId.getASN1Object()));
		}
		seq.add(hashVal);
		this.data = new ASN1Data("OOBCertHash", seq);
	}

	/**
	 * Wraps the raw bytes as a BIT STRING with 0 unused bits, so a 20-byte hash becomes a 160-bit
	 * value.
	 */
	public OOBCertHash(AlgorithmIdentifier hashAlg, CertId certId,
			byte[] hashVal) throws PkiException {
		this(hashAlg, certId, new BitString(0, hashVal));
	}

	private OOBCertHash(byte[] data) throws PkiException {
		Sequence seq = (Sequence) ASN1Object.decode(data, type);
		this.data = new ASN1Data("OOBCertHash", seq);
	}

	public static OOBCertHash decode(byte[] data) throws PkiException {
		return new OOBCertHash(data);
	}

	/**
	 * The ".value" path reaches the AlgorithmIdentifier inside the [0] tag; null means it was not
	 * encoded.
	 */
	public AlgorithmIdentifier getHashAlg() throws PkiException {
		ASN1Object obj = this.data.getValue("hashAlg.value");
		if (obj == null) {
			return null;
		}
		return new AlgorithmIdentifier((Sequence) obj);
	}

	public CertId getCertId() throws PkiException {
		ASN1Object obj = this.data.getValue("certId.value");
		if (obj == null) {
			return null;
		}
		return new CertId((Sequence) obj);
	}

	/**
	 * Returns the bit string as stored, unused-bit count included.
	 */
	public BitString getHashValObject() throws PkiException {
		ASN1Object obj = this.data.getValue("hashVal");
		return (BitString) obj;
	}

	/**
	 * Throws when the bit string has unused bits, because the bytes would then not match the bit
	 * length. A value built through the byte-array constructor has 0 unused bits and passes.
	 */
	public byte[] getHashVal() throws PkiException {
		BitString obj = getHashValObject();
		if (obj.getUnusedBits() != 0) {
			throw new PkiException("hashVal has unusedbits");
		}
		return obj.getValue();
	}

	public Sequence getASN1Object() throws PkiException {
		return (Sequence) this.data.getValue();
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
