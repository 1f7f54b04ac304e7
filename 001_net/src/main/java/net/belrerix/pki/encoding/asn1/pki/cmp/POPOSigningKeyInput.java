/*
 * Holds what a proof-of-possession signature can cover: an authInfo choice followed by a
 * SubjectPublicKeyInfo. Both are kept in one SEQUENCE that the getters read by position.
 */
package net.belrerix.pki.encoding.asn1.pki.cmp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;

public final class POPOSigningKeyInput
{
	private static final SequenceType	type	= (SequenceType) ASN1TypeManager.getInstance().get("POPOSigningKeyInput");
	private Sequence					seq;

	public POPOSigningKeyInput(Sequence seq) throws PkiException
	{
		// The schema match lets the getters cast elements by position.
		if (!type.match(seq))
		{
			throw new PkiException("bad POPOSigningKeyInput");
		}
		this.seq = seq;
	}

	public POPOSigningKeyInput(POPOSigningKeyInputAuthInfo authInfo, SubjectPublicKeyInfo pki) throws PkiException
	{
		if (authInfo == null)
		{
			throw new PkiException("authInfo is NULL");
		}
		if (pki == null)
		{
			throw new PkiException("publicKey is NULL");
		}
		this.seq = new Sequence(POPOSigningKeyInput.type);
		// Order is fixed: authInfo at index 0 and the public key at index 1, as the getters
		// expect.
		this.seq.add(authInfo.getASN1Object());
		this.seq.add(pki.getASN1Object());
	}

	private POPOSigningKeyInput(byte[] data) throws PkiException
	{
		this.seq = (Sequence) ASN1Object.decode(data, POPOSigningKeyInput.type);
	}

	public static POPOSigningKeyInput decode(byte[] data) throws PkiException
	{
		return new POPOSigningKeyInput(data);
	}

	public POPOSigningKeyInputAuthInfo getAuthInfo() throws PkiException
	{
		ASN1Object obj = this.seq.get(0);
		// The raw element is passed on unchanged; the AuthInfo constructor checks it against its
		// choice type and throws if it fits neither variant.
		return new POPOSigningKeyInputAuthInfo(obj);
	}

	public SubjectPublicKeyInfo getPublicKey() throws PkiException
	{
		ASN1Object obj = this.seq.get(1);
		// POPOSigningKey.verify compares this key's encoding with the template key and then
		// verifies with it.
		return new SubjectPublicKeyInfo((Sequence) obj);
	}

	public Sequence getASN1Object()
	{
		return this.seq;
	}

	public static SequenceType getASN1Type()
	{
		return POPOSigningKeyInput.type;
	}
}
