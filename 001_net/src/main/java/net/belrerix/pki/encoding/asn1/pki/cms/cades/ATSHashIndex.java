/*
 * Holds an ATSHashIndex value: an optional hash algorithm plus three lists of hash values, one for
 * certificates, one for revocation entries and one for unsigned attributes. An instance comes from
 * an already parsed Sequence, from DER bytes, from ready-made hash lists, or from hashing the DER
 * encoding of each element in the given collections. getASN1Object turns it back into a Sequence,
 * omitting the algorithm when it is null. isIncludedIn and the match overloads recompute hashes
 * with the stored or default algorithm and compare them byte for byte against the stored lists.
 */
package net.belrerix.pki.encoding.asn1.pki.cms.cades;

import java.util.ArrayList;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.AnyType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.OctetStringType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.cms.CertificateChoices;
import net.belrerix.pki.encoding.asn1.pki.cms.CertificateSet;
import net.belrerix.pki.encoding.asn1.pki.cms.RevocationInfoChoice;
import net.belrerix.pki.encoding.asn1.pki.cms.RevocationInfoChoices;

/**
 * Immutable after construction: every field is set once by a constructor or init and never
 * reassigned, and all three hash lists are always non-null.
 */
public final class ATSHashIndex {
	/**
	 * Shared type for the three hash lists, a SEQUENCE OF OCTET STRING; used both to convert
	 * decoded elements and to build new lists.
	 */
	private final static SequenceOfType seqOfType = new SequenceOfType(
			OctetStringType.getInstance());
	/**
	 * Looked up by name from the type manager when the class loads, so the name must already be
	 * registered or the cast and later conversions fail.
	 */
	private final static SequenceType algoType = (SequenceType) ASN1TypeManager
			.getInstance().get("AlgorithmIdentifier");
	/**
	 * Null when the encoding omits the algorithm or when it equals the default OID;
	 * getHashIndAlgorithm substitutes the default for null.
	 */
	private AlgorithmIdentifier hashIndAlgorithm;
	private SequenceOf certificatesHashIndex;
	private SequenceOf crlsHashIndex;
	private SequenceOf unsignedAttrsHashIndex;

	/**
	 * Expects an already parsed Sequence whose elements are still in a generic form that init
	 * converts with to().
	 */
	public ATSHashIndex(Sequence seq) throws PkiException {
		init(seq);
	}

	/**
	 * Element count tells the layout: 4 means the algorithm comes first, 3 means it is absent. Any
	 * other count, including an empty sequence, is rejected.
	 */
	private void init(Sequence seq) throws PkiException {
		int length = seq.size();
		if (length != 3 && length != 4)
			throw new PkiException("not ATSHashIndex");
		int index = 0;
		ASN1Object obj;
		if (length == 4) {
			// index advances past the algorithm only in the 4-element case, so the three lists are
			// read from positions 0..2 or 1..3.
			obj = seq.get(index++);
			hashIndAlgorithm = new AlgorithmIdentifier(
					(Sequence) obj.to(algoType));
		} else
			hashIndAlgorithm = null;
		obj = seq.get(index++);
		certificatesHashIndex = (SequenceOf) obj.to(seqOfType);
		obj = seq.get(index++);
		crlsHashIndex = (SequenceOf) obj.to(seqOfType);
		obj = seq.get(index++);
		unsignedAttrsHashIndex = (SequenceOf) obj.to(seqOfType);
	}

	private ATSHashIndex(byte[] encoding) throws PkiException {
		// Decodes as SEQUENCE OF ANY first because the elements have different types; each is then
		// converted to its concrete type in the same order as init.
		SequenceOfType seqOfAnyType = new SequenceOfType(AnyType.getInstance());
		SequenceOf seqOf = (SequenceOf) ASN1Object.decode(encoding,
				seqOfAnyType);
		int length = seqOf.size();
		if (length != 3 && length != 4)
			throw new PkiException("not ATSHashIndex");
		int index = 0;
		ASN1Object obj;
		if (length == 4) {
			obj = seqOf.get(index++);
			hashIndAlgorithm = new AlgorithmIdentifier(
					(Sequence) obj.to(algoType));
		} else
			hashIndAlgorithm = null;
		obj = seqOf.get(index++);
		certificatesHashIndex = (SequenceOf) obj.to(seqOfType);
		obj = seqOf.get(index++);
		crlsHashIndex = (SequenceOf) obj.to(seqOfType);
		obj = seqOf.get(index++);
		unsignedAttrsHashIndex = (SequenceOf) obj.to(seqOfType);
	}

	/**
	 * Public entry point for raw bytes; the byte-array constructor is private and reached only
	 * through this method.
	 */
	public static ATSHashIndex decode(byte[] encoding) throws PkiException {
		return new ATSHashIndex(encoding);
	}

	public ATSHashIndex(AlgorithmIdentifier hashIndAlgorithm,
			ArrayList<byte[]> certificatesHashIndex,
			ArrayList<byte[]> crlsHashIndex,
			ArrayList<byte[]> unsignedAttrsHashIndex) throws PkiException {
		// The default OID is stored as null so the encoding leaves the field out, just as a
		// decoded 3-element sequence would.
		if (hashIndAlgorithm != null
				&& hashIndAlgorithm.getOid().equals("2.16.840.1.101.3.4.2.1"))
			this.hashIndAlgorithm = null;
		else
			this.hashIndAlgorithm = hashIndAlgorithm;

		SequenceOf seqOf = new SequenceOf(seqOfType);
		// The hash values are wrapped in order and not checked for length; a null list argument
		// throws NullPointerException here.
		for (byte[] hashValue : certificatesHashIndex)
			seqOf.add(new OctetString(hashValue));
		this.certificatesHashIndex = seqOf;

		seqOf = new SequenceOf(seqOfType);
		for (byte[] hashValue : crlsHashIndex)
			seqOf.add(new OctetString(hashValue));
		this.crlsHashIndex = seqOf;

		seqOf = new SequenceOf(seqOfType);
		for (byte[] hashValue : unsignedAttrsHashIndex)
			seqOf.add(new OctetString(hashValue));
		this.unsignedAttrsHashIndex = seqOf;
	}

	public ATSHashIndex(AlgorithmIdentifier hashAlgo, Hashable hasher,
			CertificateSet certs, RevocationInfoChoices crls, Attributes attrs)
			throws PkiException {
		// Only the stored field is normalized; hashing below still uses the hashAlgo argument as
		// given.
		if (hashAlgo != null
				&& hashAlgo.getOid().equals("2.16.840.1.101.3.4.2.1"))
			this.hashIndAlgorithm = null;
		else
			this.hashIndAlgorithm = hashAlgo;

		SequenceOf seqOf = new SequenceOf(seqOfType);
		// A null collection yields an empty list, not an absent field, so the encoding always has
		// all three lists.
		if (certs != null) {
			int count = certs.size();
			for (int i = 0; i < count; i++) {
				CertificateChoices cert = certs.get(i);
				// Each element is hashed over its full DER encoding, in the collection's order, so
				// the stored hashes follow that order.
				byte[] encode = cert.getASN1Object().encode();
				byte[] hashValue = hasher
						.hash(hashAlgo, encode, 0, encode.length);
				seqOf.add(new OctetString(hashValue));
			}
		}
		this.certificatesHashIndex = seqOf;

		seqOf = new SequenceOf(seqOfType);
		if (crls != null) {
			int count = crls.size();
			for (int i = 0; i < count; i++) {
				RevocationInfoChoice crl = crls.get(i);
				byte[] encode = crl.getASN1Object().encode();
				byte[] hashValue = hasher
						.hash(hashAlgo, encode, 0, encode.length);
				seqOf.add(new OctetString(hashValue));
			}
		}
		this.crlsHashIndex = seqOf;

		seqOf = new SequenceOf(seqOfType);
		if (attrs != null) {
			int count = attrs.size();
			for (int i = 0; i < count; i++) {
				Attribute attr = attrs.get(i);
				byte[] encode = attr.getASN1Object().encode();
				byte[] hashValue = hasher
						.hash(hashAlgo, encode, 0, encode.length);
				seqOf.add(new OctetString(hashValue));
			}
		}
		this.unsignedAttrsHashIndex = seqOf;
	}

	public ArrayList<byte[]> getCertificatesHashIndex() throws PkiException {
		SequenceOf seqOf = this.certificatesHashIndex;
		// Builds a new list on every call; each element is cast to OctetString, which holds
		// because every constructor fills the list through seqOfType.
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		int count = seqOf.size();
		for (int i = 0; i < count; i++)
			list.add(((OctetString) seqOf.get(i)).getValue());
		return list;
	}

	public ArrayList<byte[]> getCrlsHashIndex() throws PkiException {
		SequenceOf seqOf = this.crlsHashIndex;
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		int count = seqOf.size();
		for (int i = 0; i < count; i++)
			list.add(((OctetString) seqOf.get(i)).getValue());
		return list;
	}

	public ArrayList<byte[]> getUnsignedAttrsHashIndex() throws PkiException {
		SequenceOf seqOf = this.unsignedAttrsHashIndex;
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		int count = seqOf.size();
		for (int i = 0; i < count; i++)
			list.add(((OctetString) seqOf.get(i)).getValue());
		return list;
	}

	/**
	 * Never returns null, so callers that hash with this result always get a concrete algorithm.
	 */
	public AlgorithmIdentifier getHashIndAlgorithm() throws PkiException {
		// an absent algorithm means the default, SHA-256
		if (this.hashIndAlgorithm == null)
			return AlgorithmIdentifier
					.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.1");
		else
			return this.hashIndAlgorithm;
	}

	public ASN1Object getASN1Object() throws PkiException {
		// The SequenceType is rebuilt on each call so its field list matches whether the algorithm
		// is present; the add order below must follow the same layout.
		SequenceType seqType = new SequenceType();
		if (this.hashIndAlgorithm == null) {
			seqType.add("certificatesHashIndex", seqOfType);
			seqType.add("crlsHashIndex", seqOfType);
			seqType.add("unsignedAttrsHashIndex", seqOfType);
		} else {
			seqType.add("hashIndAlgorithm", algoType);
			seqType.add("certificatesHashIndex", seqOfType);
			seqType.add("crlsHashIndex", seqOfType);
			seqType.add("unsignedAttrsHashIndex", seqOfType);
		}
		Sequence seq = new Sequence(seqType);
		if (this.hashIndAlgorithm != null) {
			seq.add(this.hashIndAlgorithm.getASN1Object());
		}
		seq.add(this.certificatesHashIndex);
		seq.add(this.crlsHashIndex);
		seq.add(this.unsignedAttrsHashIndex);
		return seq;
	}

	/**
	 * True only if every stored hash in all three lists matches some current element hashed with
	 * getHashIndAlgorithm(); extra current elements and order are ignored. Example: stored
	 * certificate hashes {A,B} against current {B,C,A} pass, {A,D} against {A,B} fail. Any
	 * PkiException during encoding or hashing gives false instead of propagating.
	 */
	public boolean isIncludedIn(CertificateSet certs, RevocationInfoChoices crls, Attributes unsignedAttrs, Hashable hasher)
	{
		try
		{
			// Recomputed hashes must use the same algorithm as the stored index, which may be the
			// default.
			AlgorithmIdentifier hashAlgo = getHashIndAlgorithm();
			ArrayList<byte[]> certHashIndex = getCertificatesHashIndex();
			ArrayList<byte[]> certHashIndex2 = getCertsHash(certs, hashAlgo, hasher);
			if (isIncludedIn(certHashIndex, certHashIndex2) == false)
				return false;
			
			ArrayList<byte[]> crlHashIndex = getCrlsHashIndex();
			ArrayList<byte[]> crlHashIndex2 = getCRLsHash(crls, hashAlgo, hasher);
			if (isIncludedIn(crlHashIndex, crlHashIndex2) == false)
				return false;
			
			ArrayList<byte[]> attrsHashIndex = getUnsignedAttrsHashIndex();
			ArrayList<byte[]> attrsHashIndex2 = getAttrsHash(unsignedAttrs, hashAlgo, hasher);
			return isIncludedIn(attrsHashIndex, attrsHashIndex2);
		}
		catch(PkiException e)
		{
			return false;
		}
	}
	
	private ArrayList<byte[]> getCertsHash(CertificateSet certs, AlgorithmIdentifier hashAlgo, Hashable hasher) throws PkiException
	{
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		
		// A null collection counts as empty, so a stored empty list still passes while any stored
		// hash then fails.
		if (certs == null)
			return list;
		
		int count = certs.size();
		for (int i = 0; i < count; i++)
		{
			byte[] data = certs.get(i).getASN1Object().encode();
			byte[] hashValue = hasher.hash(hashAlgo, data, 0, data.length);
			list.add(hashValue);
		}
		
		return list;
	}

	private ArrayList<byte[]> getCRLsHash(RevocationInfoChoices crls, AlgorithmIdentifier hashAlgo, Hashable hasher) throws PkiException
	{
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		
		if (crls == null)
			return list;
		
		int count = crls.size();
		for (int i = 0; i < count; i++)
		{
			byte[] data = crls.get(i).getASN1Object().encode();
			byte[] hashValue = hasher.hash(hashAlgo, data, 0, data.length);
			list.add(hashValue);
		}
		
		return list;
	}
	
	private ArrayList<byte[]> getAttrsHash(Attributes unsignedAttrs, AlgorithmIdentifier hashAlgo, Hashable hasher) throws PkiException
	{
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		
		if (unsignedAttrs == null)
			return list;
		
		int count = unsignedAttrs != null ? unsignedAttrs.size() : 0;
		for (int i = 0; i < count; i++)
		{
			byte[] data = unsignedAttrs.get(i).getASN1Object().encode();
			byte[] hashValue = hasher.hash(hashAlgo, data, 0, data.length);
			list.add(hashValue);
		}
		
		return list;
	}
	
	/**
	 * Every element of index1 must occur in index2. An empty index1 is always included, and
	 * duplicates in index1 can all match the same element of index2.
	 */
	private boolean isIncludedIn(ArrayList<byte[]> index1, ArrayList<byte[]> index2)
	{
		for (byte[] hashValue : index1)
			if (isIncludedIn(hashValue, index2) == false)
				return false;
		
		return true;
	}
	
	/**
	 * Linear search comparing content with Arrays.equals, so the nested checks cost stored count
	 * times current count comparisons.
	 */
	private boolean isIncludedIn(byte[] hashValue, ArrayList<byte[]> index)
	{
		for (byte[] hashValue2 : index)
			if (Arrays.equals(hashValue, hashValue2))
				return true;
		
		return false;
	}
	
	/**
	 * True if the certificate's recomputed hash equals any stored certificate hash; an empty
	 * stored list or a PkiException gives false.
	 */
	public boolean match(CertificateChoices cert, Hashable hasher)
	{
		try
		{
			ArrayList<byte[]> certHashs = getCertificatesHashIndex();
			AlgorithmIdentifier hashAlgo = getHashIndAlgorithm();
			for (byte[] certHash : certHashs)
				if (match(certHash, cert, hashAlgo, hasher))
					return true;
			
			return false;
		}
		catch(PkiException e)
		{
			return false;
		}
	}
	
	/**
	 * Encodes and hashes the certificate again on every call, so one match call repeats this once
	 * per stored hash until it finds a match.
	 */
	private boolean match(byte[] certHash, CertificateChoices cert, AlgorithmIdentifier hashAlgo, Hashable hasher) throws PkiException
	{
		byte[] certEncode = cert.getASN1Object().encode();
		byte[] certHash2 = hasher.hash(hashAlgo, certEncode, 0, certEncode.length);
		return Arrays.equals(certHash, certHash2);
	}
	
	/**
	 * Same lookup as the certificate overload but against the revocation list; false on no match,
	 * on an empty list or on a PkiException.
	 */
	public boolean match(RevocationInfoChoice crl, Hashable hasher)
	{
		try
		{
			ArrayList<byte[]> crlHashs = getCrlsHashIndex();
			AlgorithmIdentifier hashAlgo = getHashIndAlgorithm();
			for (byte[] crlHash : crlHashs)
				if (match(crlHash, crl, hashAlgo, hasher))
					return true;
			
			return false;
		}
		catch(PkiException e)
		{
			return false;
		}
	}

	private boolean match(byte[] crlHash, RevocationInfoChoice crl, AlgorithmIdentifier hashAlgo, Hashable hasher) throws PkiException
	{
		byte[] crlEncode = crl.getASN1Object().encode();
		byte[] crlHash2 = hasher.hash(hashAlgo, crlEncode, 0, crlEncode.length);
		return Arrays.equals(crlHash, crlHash2);
	}
	
	/**
	 * Matches one attribute against the unsigned-attribute hashes; the whole attribute encoding,
	 * type and values together, is what gets hashed.
	 */
	public boolean match(Attribute attribute, Hashable hasher)
	{
		try
		{
			ArrayList<byte[]> attrHashs = getUnsignedAttrsHashIndex();
			AlgorithmIdentifier hashAlgo = getHashIndAlgorithm();
			for (byte[] attrHash : attrHashs)
				if (match(attrHash, attribute, hashAlgo, hasher))
					return true;
			
			return false;
		}
		catch(PkiException e)
		{
			return false;
		}
	}
	
	/**
	 * Hashes the attribute encoding with the same algorithm that isIncludedIn uses, so both checks
	 * agree on whether an attribute is present.
	 */
	private boolean match(byte[] attrHash, Attribute attr, AlgorithmIdentifier hashAlgo, Hashable hasher) throws PkiException
	{
		byte[] attrEncode = attr.getASN1Object().encode();
		byte[] attrHash2 = hasher.hash(hashAlgo, attrEncode, 0, attrEncode.length);
		return Arrays.equals(attrHash, attrHash2);
	}
}
