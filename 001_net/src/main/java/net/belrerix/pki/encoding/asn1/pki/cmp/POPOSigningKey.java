/*
 * Wraps the ASN.1 SEQUENCE of a signature proof of possession: an optional tagged
 * POPOSigningKeyInput, an AlgorithmIdentifier and a BIT STRING signature. All accessors read the
 * one shared sequence and use its size to tell whether the optional first element is present, so
 * the positions of the other two shift by one. verify works out which bytes were signed, from the
 * certificate request or from the poposkInput, and which key to use. It then hands both, with the
 * algorithm and signature, to a caller-supplied Verifible.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.PublicKey;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X500Name;

public class POPOSigningKey
{
	/**
	 * Schema shared by all instances; the checking constructor and decode both validate against
	 * it.
	 */
	private static final SequenceType	type			= (SequenceType) ASN1TypeManager.getInstance().get("POPOSigningKey");
	private Sequence					seq;

	public POPOSigningKey(Sequence seq) throws PkiException
	{
		// Rejects a sequence that does not fit the schema, so the accessors below can cast
		// elements by position.
		if (!type.match(seq))
		{
			throw new PkiException("bad POPOSigningKey");
		}

		this.seq = seq;
	}

	public POPOSigningKey(POPOSigningKeyInput poposkInput, AlgorithmIdentifier algorithmIdentifier, BitString signature) throws PkiException
	{
		if (algorithmIdentifier == null)
		{
			throw new PkiException("algorithmIdentifier is NULL");
		}
		if (signature == null)
		{
			throw new PkiException("signature is NULL");
		}
		// Element order matters because the accessors find the algorithm and signature by
		// position, with the optional input first.
		this.seq = new Sequence(POPOSigningKey.type);
		if (poposkInput != null)
		{
			// Wrapped under context-specific tag 0 (class value 128); getPoposkInput unwraps it
			// again with getInnerValue.
			this.seq.add(new TaggedValue(128, 0, true, poposkInput.getASN1Object()));
		}
		this.seq.add(algorithmIdentifier.getASN1Object());
		this.seq.add(signature);
	}

	public POPOSigningKey(POPOSigningKeyInput poposkInput, AlgorithmIdentifier algorithmIdentifier, byte[] signature) throws PkiException
	{
		// Wraps the raw bytes in a BitString and delegates, so the same null checks and element
		// layout apply.
		this(poposkInput, algorithmIdentifier, new BitString(0, signature));
	}

	private POPOSigningKey(byte[] data) throws PkiException
	{
		// Decoding against the schema takes the place of the match check done by the public
		// Sequence constructor.
		this.seq = (Sequence) ASN1Object.decode(data, POPOSigningKey.type);
	}

	public static POPOSigningKey decode(byte[] data) throws PkiException
	{
		return new POPOSigningKey(data);
	}

	private boolean hasPoposkInput()
	{
		// Three elements means the optional input is present; with two, only the algorithm and
		// signature remain.
		if (this.seq.size() == 3)
		{
			return true;
		}
		return false;
	}

	public POPOSigningKeyInput getPoposkInput() throws PkiException
	{
		if (!this.hasPoposkInput())
		{
			return null;
		}

		ASN1Object obj = this.seq.get(0);
		// Unwraps the tag and passes the inner SEQUENCE to the POPOSigningKeyInput constructor,
		// which checks it against its own schema.
		return new POPOSigningKeyInput((Sequence) ((TaggedValue) obj).getInnerValue());
	}

	public AlgorithmIdentifier getAlgorithmIdentifier() throws PkiException
	{
		ASN1Object obj;
		// Example: a three-element sequence holds the algorithm at index 1, and a two-element one
		// holds it at index 0.
		if (this.hasPoposkInput())
		{
			obj = this.seq.get(1);
		}
		else
		{
			obj = this.seq.get(0);
		}

		return new AlgorithmIdentifier((Sequence) obj);
	}

	public BitString getSignatureObject() throws PkiException
	{
		ASN1Object obj;
		// The signature is always the last element: index 2 with the input, index 1 without.
		if (this.hasPoposkInput())
		{
			obj = this.seq.get(2);
		}
		else
		{
			obj = this.seq.get(1);
		}

		return (BitString) obj;
	}

	public byte[] getSignature() throws PkiException
	{
		BitString obj = this.getSignatureObject();
		// Only whole bytes are returned; a BIT STRING with unused bits throws rather than being
		// trimmed.
		if (obj.getUnusedBits() != 0)
		{
			throw new PkiException("bitstring has unsusedbits");
		}
		return obj.getValue();
	}

	/**
	 * @param certRequest the CertRequest SEQUENCE {certReqId, certTemplate, controls OPTIONAL}
	 *            that this proof of possession belongs to
	 */
	public boolean verify(Sequence certRequest, Verifible verifier) throws PkiException
	{
		// Picks the signed bytes and the key. Without poposkInput, it uses the encoded certRequest
		// and the template's key. With poposkInput, it uses that input's key, and signs over the
		// input when the template lacks a subject or key, or over the certRequest otherwise.
		POPOSigningKeyInput poposkInput = this.getPoposkInput();
		CertTemplate certTemplate = null;
		if (certRequest != null)
		{
			// Element 1 of the request is the template; a null request leaves subject and key
			// null, which forces the poposkInput path.
			certTemplate = new CertTemplate((Sequence) certRequest.get(1));
		}
		X500Name subject = null;
		SubjectPublicKeyInfo pki = null;
		if (certTemplate != null)
		{
			subject = certTemplate.getSubject();
			pki = certTemplate.getSubjectPublicKeyInfo();
		}

		byte[] tbs;
		PublicKey publicKey;
		// Without poposkInput the encoded certRequest is the signed data. So the template must
		// exist and carry both a subject and a public key.
		if (poposkInput == null)
		{
			if (certTemplate == null)
			{
				throw new PkiException("no certTemplate and poposkInput");
			}
			if (subject == null || pki == null)
			{
				throw new PkiException("no poposkInput and (no subject or no public key)");
			}

			tbs = certRequest.encode();
			publicKey = pki.getPublicKey();
		}
		else
		{
			SubjectPublicKeyInfo poposkpki = poposkInput.getPublicKey();
			if (pki != null)
			{
				// Compares the full encoded SubjectPublicKeyInfo structures, algorithm identifier
				// included, so both must match byte for byte.
				byte[] certPublicKey = pki.getASN1Object().encode();
				byte[] popoPublicKey = poposkpki.getASN1Object().encode();

				if (!Arrays.equals(certPublicKey, popoPublicKey))
				{
					throw new PkiException("the public key in certTemplate and poposkInput mismatch");
				}
			}

			if (subject == null || pki == null)
			{
				// the certTemplate lacks the subject or public key, so the poposkInput is signed
				tbs = poposkInput.getASN1Object().encode();
			}
			else
			{
				// With a complete template, the certRequest is what was signed, even though
				// poposkInput is present. The verifying key still comes from poposkInput.
				tbs = certRequest.encode();
			}
			publicKey = poposkpki.getPublicKey();
		}

		byte[] signature = this.getSignature();
		// The algorithm comes from this structure, not from the key, and the whole tbs array is
		// passed as offset 0 and length tbs.length.
		return verifier.verify(publicKey, this.getAlgorithmIdentifier(), tbs, 0, tbs.length, signature);
	}

	public Sequence getASN1Object() throws PkiException
	{
		return this.seq;
	}

	public static SequenceType getASN1Type()
	{
		return POPOSigningKey.type;
	}
}
