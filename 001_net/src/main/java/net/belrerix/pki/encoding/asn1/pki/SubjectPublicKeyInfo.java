/*
 * Builds or parses the SEQUENCE of an AlgorithmIdentifier and a BIT STRING key, and picks a key
 * class from the algorithm OID. Constructors either add the two elements in order or take a
 * decoded or pre-built sequence checked against the registered type. Accessors read element 0 as
 * the algorithm and element 1 as the key bits. getPublicKey and isSM2 both start from
 * getAlgorithm.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.Unknown;

/**
  <pre>
SubjectPublicKeyInfo  ::=  Sequence  {
 algorithm           AlgorithmIdentifier,
 subjectPublicKey    BIT STRING
 }
</pre>
 * 
 */
public final class SubjectPublicKeyInfo {
	private static final SequenceType type;
	private Sequence seq;

	public SubjectPublicKeyInfo(AlgorithmIdentifier algo, ASN1Object pubkey)
			throws PkiException {
		seq = new Sequence(type);
		seq.add(algo.getASN1Object());
		// The key object is DER-encoded first and stored whole as the bit string contents, with 0
		// unused bits.
		seq.add(new BitString(0, pubkey.encode()));
	}

	public SubjectPublicKeyInfo(AlgorithmIdentifier algo, BitString pubkey)
			throws PkiException {
		seq = new Sequence(type);
		seq.add(algo.getASN1Object());
		seq.add(pubkey);
	}

	public SubjectPublicKeyInfo(AlgorithmIdentifier algo, byte[] pubkey)
			throws PkiException {
		this(algo, new BitString(0, pubkey));
	}

	public SubjectPublicKeyInfo(Sequence seq) throws PkiException {
		if (!type.match(seq))
			throw new PkiException("not SubjectPublicKeyInfo");
		this.seq = seq;
	}

	public static SubjectPublicKeyInfo decode(byte[] data) throws PkiException {
		return new SubjectPublicKeyInfo(data);
	}

	public SubjectPublicKeyInfo(byte[] encode) throws PkiException {
		Sequence seq = (Sequence) ASN1Object.decode(encode, type);
		// Guards against a decode that yields null rather than throwing.
		if (seq == null)
			throw new PkiException("bad SubjectPublicKeyInfo encode");
		this.seq = seq;
	}

	public AlgorithmIdentifier getAlgorithm() throws PkiException {
		return new AlgorithmIdentifier((Sequence) seq.get(0));
	}

	public BitString getSubjectPublicKey() throws PkiException {
		return (BitString) seq.get(1);
	}

	public PublicKey getPublicKey() throws PkiException {
		AlgorithmIdentifier algo = getAlgorithm();
		String algoOid = algo.getOid();
		// Dispatch is by algorithm OID: three OIDs go to RSAPublicKey and three to ECCPublicKey.
		// The OID routed to DSAPublicKey is taken only when parameters are present, so without
		// them it falls through to UnknownPublicKey, like any unlisted OID.
		if (algoOid.equals("1.2.840.113549.1.1.1")
				|| algoOid.equals("1.2.840.113549.1.1.7")
				|| algoOid.equals("1.2.840.113549.1.1.10")) {
			return new RSAPublicKey(this);
		}
		if (algoOid.equals("1.2.840.10045.2.1")
				|| algoOid.equals("1.3.132.1.12")
				|| algoOid.equals("1.3.132.1.13")) {
			return new ECCPublicKey(this);
		}
		if (algoOid.equals("1.2.840.10040.4.1") && algo.hasParam()) {
			return new DSAPublicKey(this);
		}
		return new UnknownPublicKey(this);
	}

	public Sequence getASN1Object() throws PkiException {
		return seq;
	}

	public static SequenceType getASN1Type() {
		return type;
	}

	public boolean isSM2() {
		try {
			AlgorithmIdentifier algo = getAlgorithm();
			String algoOid = algo.getOid();
			if (!algoOid.equals("1.2.840.10045.2.1")) {
				return false;
			}
			ObjectIdentifier curve;
			ASN1Object param = algo.getParam();
			// The curve parameter may arrive as a typed ObjectIdentifier or as an Unknown that is
			// converted here; any other parameter shape, including none, yields false.
			if (param instanceof ObjectIdentifier) {
				curve = (ObjectIdentifier) param;
			} else if (param instanceof Unknown) {
				curve = (ObjectIdentifier) ((Unknown) param)
						.to(ObjectIdentifierType.getInstance());
			} else {
				return false;
			}
			return curve.getString().equals("1.2.156.10197.1.301");
		} catch (PkiException e) {
			return false;
		}
	}

	static {
		type = (SequenceType) ASN1TypeManager.getInstance().get(
				"SubjectPublicKeyInfo");
	}
}
