/*
 * Represents an SCVP ValidationPolicy sequence. The sequence is held in ASN1Data under the
 * "SCVPValidationPolicy" name, so getters read fields by name paths instead of by position. It is
 * built from a Sequence that matches the registered type, from encoded bytes, or from component
 * values. In the component case only validationPolRef is required, and each non-null optional
 * value is appended inside a TaggedValue numbered 0 to 8. Getters for optional fields return null
 * when the field is absent.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.BitStringType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class ValidationPolicy
{
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SCVPValidationPolicy");
	/**
	 * Every getter resolves its field through this wrapper.
	 */
	private ASN1Data data;
	
	public ValidationPolicy(Sequence seq) throws PkiException
	{
		if (!type.match(seq))
		{
			throw new PkiException("bad ValidationPolicy");
		}
		
		data = new ASN1Data("SCVPValidationPolicy", seq);
	}
	
	public ValidationPolicy(
		ValidationPolRef validationPolRef,
		ValidationAlg validationAlg,
		List<String> userPolicySet,
		Boolean inhibitPolicyMapping,
		Boolean requireExplicitPolicy,
		Boolean inhibitAnyPolicy,
		PKCReferences trustAnchors,
		List<BitString> keyUsages,
		List<String> extendedKeyUsages,
		List<String> specifiedKeyUsages) throws PkiException
	{
		if (validationPolRef == null)
		{
			throw new PkiException("validationPolRef is NULL");
		}
		// Null means "omit", but an empty list is refused here, because this field is built with
		// the non-empty variant of buildSequeceOfOid.
		if (userPolicySet != null && userPolicySet.size() == 0)
		{
			throw new PkiException("userPolicySet is empty");
		}
		// validationPolRef always comes first and untagged. The optional fields follow in
		// ascending tag number, 0 through 8.
		Sequence seq = new Sequence(type);
		seq.add(validationPolRef.getASN1Object());
		if (validationAlg != null)
		{
			seq.add(new TaggedValue(128, 0, true, validationAlg.getASN1Object()));
		}
		
		if (userPolicySet != null)
		{
			seq.add(new TaggedValue(128, 1, true, this.buildSequeceOfOid(false, userPolicySet)));
		}
		if (inhibitPolicyMapping != null)
		{
			// The fully qualified name separates the ASN.1 Boolean from the java.lang.Boolean
			// parameter, whose value is unboxed here.
			seq.add(new TaggedValue(128, 2, true, net.belrerix.pki.encoding.asn1.Boolean.valueOf(inhibitPolicyMapping.booleanValue())));
		}
		if (requireExplicitPolicy != null)
		{
			seq.add(new TaggedValue(128, 3, true, net.belrerix.pki.encoding.asn1.Boolean.valueOf(requireExplicitPolicy.booleanValue())));
		}
		if (inhibitAnyPolicy != null)
		{
			seq.add(new TaggedValue(128, 4, true, net.belrerix.pki.encoding.asn1.Boolean.valueOf(inhibitAnyPolicy.booleanValue())));
		}
		if (trustAnchors != null)
		{
			seq.add(new TaggedValue(128, 5, true, trustAnchors.getASN1Object()));
		}
		if (keyUsages != null)
		{
			// No emptiness check here, so an empty keyUsages list produces an empty sequence.
			seq.add(new TaggedValue(128, 6, true, this.buildKeyUsages(keyUsages)));
		}
		if (extendedKeyUsages != null)
		{
			// canEmpty is true, so an empty extended or specified key-usage list is encoded rather
			// than refused.
			seq.add(new TaggedValue(128, 7, true, this.buildSequeceOfOid(true, extendedKeyUsages)));
		}
		if (specifiedKeyUsages != null)
		{
			seq.add(new TaggedValue(128, 8, true, this.buildSequeceOfOid(true, specifiedKeyUsages)));
		}
		
		this.data = new ASN1Data("SCVPValidationPolicy", seq);
	}
	
	private SequenceOf buildKeyUsages(List<BitString> keyUsages) throws PkiException
	{
		SequenceOf usages = new SequenceOf(new SequenceOfType(BitStringType.getInstance()));
		
		for (BitString bits : keyUsages)
		{
			usages.add(bits);
		}
		
		return usages;
	}
	
	/**
	 * With canEmpty false the element type gets an extra argument of 1; only userPolicySet uses
	 * this path, and its caller already refuses an empty list. Element order follows the input
	 * list.
	 */
	private SequenceOf buildSequeceOfOid(boolean canEmpty, List<String> list) throws PkiException
	{
		SequenceOf oids;
		if (canEmpty)
		{
			oids = new SequenceOf(new SequenceOfType(ObjectIdentifierType.getInstance()));
		}
		else
		{
			oids = new SequenceOf(new SequenceOfType(ObjectIdentifierType.getInstance(),1));
		}
		
		for (String s : list)
		{
			oids.add(new ObjectIdentifier(s));
		}
		
		return oids;
	}
	
	private ValidationPolicy(byte[] encoding) throws PkiException
	{
		Sequence seq = (Sequence) ASN1Object.decode(encoding, type);
		this.data = new ASN1Data("SCVPValidationPolicy", seq);
	}
	
	public static ValidationPolicy decode(byte[] encoding) throws PkiException
	{
		return new ValidationPolicy(encoding);
	}
	
	public ValidationPolRef getValidationPolRef() throws PkiException
	{
		// validationPolRef is mandatory in every construction path, so no null check is made
		// before the cast.
		ASN1Object obj = this.data.getValue("validationPolRef");
		
		return new ValidationPolRef((Sequence) obj);
	}
	
	public ValidationAlg getValidationAlg() throws PkiException
	{
		// The ".value" suffix reaches the object inside the tag. A null result means tag 0 was not
		// encoded.
		ASN1Object obj = this.data.getValue("validationAlg.value");
		
		if (obj == null)
			return null;
		
		return new ValidationAlg((Sequence) obj);
	}
	
	public ArrayList<String> getUserPolicySet() throws PkiException
	{
		ASN1Object obj = this.data.getValue("userPolicySet.value");
		
		if (obj == null)
			return null;
		
		return this.toOidList((SequenceOf) obj);
	}
	
	/**
	 * Expects every element to be an ObjectIdentifier and returns their dotted strings in sequence
	 * order.
	 */
	private ArrayList<String> toOidList(SequenceOf sequeceOf) throws PkiException
	{
		final int size = sequeceOf.size();
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < size; i++)
		{
			list.add(((ObjectIdentifier) sequeceOf.get(i)).getString());
		}
		
		return list;
	}
	
	public Boolean getInhibitPolicyMapping() throws PkiException
	{
		ASN1Object obj = this.data.getValue("inhibitPolicyMapping.value");
		
		if (obj == null)
			return null;
		
		// isTrue is autoboxed into java.lang.Boolean, so callers see null (absent), true or false.
		return ((net.belrerix.pki.encoding.asn1.Boolean) obj).isTrue();
	}
	
	public Boolean getRequireExplicitPolicy() throws PkiException
	{
		ASN1Object obj = this.data.getValue("requireExplicitPolicy.value");
		
		if (obj == null)
			return null;
		
		return ((net.belrerix.pki.encoding.asn1.Boolean) obj).isTrue();
	}
	
	public Boolean getInhibitAnyPolicy() throws PkiException
	{
		ASN1Object obj = this.data.getValue("inhibitAnyPolicy.value");
		
		if (obj == null)
			return null;
		
		return ((net.belrerix.pki.encoding.asn1.Boolean) obj).isTrue();
	}
	
	public PKCReferences getTrustAnchors() throws PkiException
	{
		ASN1Object obj = this.data.getValue("trustAnchors.value");
		
		if (obj == null)
			return null;
		
		return new PKCReferences((SequenceOf) obj);
	}
	
	public ArrayList<BitString> getKeyUsages() throws PkiException
	{
		ASN1Object obj = this.data.getValue("keyUsages.value");
		
		if (obj == null)
			return null;
		
		// A new list is returned each call, so adding to or removing from it does not change the
		// encoded sequence.
		ArrayList<BitString> list = new ArrayList<BitString>();
		
		SequenceOf seqof = (SequenceOf) obj;
		
		final int size = seqof.size();
		for (int i = 0; i < size; i++)
		{
			list.add((BitString) seqof.get(i));
		}
		
		return list;
	}
	
	public ArrayList<String> getExtendedKeyUsages() throws PkiException
	{
		ASN1Object obj = this.data.getValue("extendedKeyUsages.value");
		
		if (obj == null)
			return null;
		
		return this.toOidList((SequenceOf) obj);
	}
	
	public ArrayList<String> getSpecifiedKeyUsages() throws PkiException
	{
		ASN1Object obj = this.data.getValue("specifiedKeyUsages.value");
		
		if (obj == null)
			return null;
		
		return this.toOidList((SequenceOf) obj);
	}
	
	public ASN1Object getASN1Object() throws PkiException
	{
		// Returns the whole policy sequence held in data.
		return this.data.getValue();
	}
	
	public static SequenceType getASN1Type()
	{
		return type;
	}
}
