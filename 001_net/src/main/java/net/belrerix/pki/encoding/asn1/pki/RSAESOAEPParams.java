/*
 * Holds RSAES-OAEP parameters as a sequence of three context-tagged AlgorithmIdentifiers for the
 * hash, the mask generation and the label source. The value constructor builds all three from OIDs
 * and a label, while the Sequence constructor and decode take existing data, and the Sequence
 * constructor first checks it against the registered type. The getters unwrap each tagged field
 * into an AlgorithmIdentifier. getMgf1HashAlgorithm and getLabel go one level deeper and first
 * require the id-mgf1 or id-pSpecified OID and a present parameter.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.OctetStringType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class RSAESOAEPParams
{
	private static final SequenceType type;

	static
	{
		type=(SequenceType)ASN1TypeManager.getInstance().get("RSAES-OAEP-params");
	}

	private Sequence seq;

	public RSAESOAEPParams(Sequence seq) throws PkiException
	{
		if(!type.match(seq))
			throw new PkiException("not RSAESOAEPParams");
		this.seq=seq;
	}

	private RSAESOAEPParams(byte[] encoding) throws PkiException
	{
		seq=(Sequence)ASN1Object.decode(encoding,type);
	}

	public static RSAESOAEPParams decode(byte[] encoding) throws PkiException
	{
		return new RSAESOAEPParams(encoding);
	}

	/**
	 * Always writes all three tagged fields, even when they hold default values.
	 */
	public RSAESOAEPParams(String hashOid,String mgf1HashOid,byte[] label) throws PkiException
	{
		seq=new Sequence(type);
		// The hash identifier carries a NULL parameter, and tags 0, 1 and 2 in the context class
		// (128) mark the three fields in order.
		AlgorithmIdentifier algo=AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(hashOid);
		seq.add(new TaggedValue(128,0,false,algo.getASN1Object()));
		algo=AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(mgf1HashOid);
		// The MGF1 hash identifier becomes the parameter of an id-mgf1 identifier, so the mask
		// field nests two AlgorithmIdentifiers, which getMgf1HashAlgorithm unpacks again.
		algo=new AlgorithmIdentifier("1.2.840.113549.1.1.8",algo.getASN1Object());
		seq.add(new TaggedValue(128,1,false,algo.getASN1Object()));
		// The label is stored as an octet string under id-pSpecified, the form getLabel expects
		// when reading it back.
		algo=new AlgorithmIdentifier("1.2.840.113549.1.1.9",new OctetString(label));
		seq.add(new TaggedValue(128,2,false,algo.getASN1Object()));
	}

	public AlgorithmIdentifier getHashAlgorithm() throws PkiException
	{
		return new AlgorithmIdentifier((Sequence)((TaggedValue)seq.get("hashAlgorithm")).getInnerValue());
	}

	public AlgorithmIdentifier getMaskGenAlgorithm() throws PkiException
	{
		return new AlgorithmIdentifier((Sequence)((TaggedValue)seq.get("maskGenAlgorithm")).getInnerValue());
	}

	public AlgorithmIdentifier getPSourceAlgorithm() throws PkiException
	{
		return new AlgorithmIdentifier((Sequence)((TaggedValue)seq.get("pSourceAlgorithm")).getInnerValue());
	}

	public byte[] getLabel() throws PkiException
	{
		AlgorithmIdentifier algo=getPSourceAlgorithm();
		if(!algo.getOid().equals("1.2.840.113549.1.1.9")) //id-pSpecified
			throw new PkiException("not id-pSpecified");
		ASN1Object param=algo.getParam();
		if(param==null)throw new PkiException("no param");

		// The parameter is converted to the octet-string type before its bytes are taken.
		return ((OctetString)param.to(OctetStringType.getInstance())).getValue();
	}

	public AlgorithmIdentifier getMgf1HashAlgorithm() throws PkiException
	{
		AlgorithmIdentifier algo=getMaskGenAlgorithm();
		if(!algo.getOid().equals("1.2.840.113549.1.1.8")) //id-mgf1
			throw new PkiException("not id-mgf1");
		ASN1Object param=algo.getParam();
		if(param==null)throw new PkiException("no param");
		// The inner parameter is converted to the AlgorithmIdentifier type, reversing the nesting
		// the value constructor builds.
		return new AlgorithmIdentifier((Sequence)param.to(AlgorithmIdentifier.getASN1Type()));
	}

	public Sequence getASN1Object() throws PkiException
	{
		return seq;
	}

	public static SequenceType getASN1Type()
	{
		return type;
	}
}
