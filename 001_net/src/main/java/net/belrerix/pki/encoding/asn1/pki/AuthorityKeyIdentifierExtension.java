/*
 * Builds and reads the AuthorityKeyIdentifier extension value, a SEQUENCE of up to three optional
 * tagged fields held in one Sequence. Both the building constructor and the decoding constructor
 * reject a value with no fields. They also reject one where the issuer names and the serial number
 * are not both present or both absent. The getters look fields up by component name, unwrap the
 * TaggedValue and return null for an absent field.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * 
 * <pre>
 *	AuthorityKeyIdentifier ::= SEQUENCE {
 *		keyIdentifier OCTET STRING,
 *		authorityCertIssuer GeneralNames,
 *		authorityCertSerialNumber INTEGER
 *  }
 * </pre>
 *
 */
public final class AuthorityKeyIdentifierExtension extends ExtensionObject
{
	/**
	 * The sequence type and the three tagged component types are all fetched from ASN1TypeManager
	 * at class load; each field is wrapped in its own tagged type before it is added.
	 */
	private static final SequenceType type;
	private static final TaggedType keyIdentifierType;
	private static final TaggedType authorityCertIssuerType;
	private static final TaggedType authorityCertSerialNumberType;
	
	static {
		type = (SequenceType)ASN1TypeManager.getInstance().get("AuthorityKeyIdentifier");
		keyIdentifierType = (TaggedType)ASN1TypeManager.getInstance().get("AuthorityKeyIdentifier.keyIdentifier");
		authorityCertIssuerType = (TaggedType)ASN1TypeManager.getInstance().get("AuthorityKeyIdentifier.authorityCertIssuer");
		authorityCertSerialNumberType = (TaggedType)ASN1TypeManager.getInstance().get("AuthorityKeyIdentifier.authorityCertSerialNumber");
	}	
	
	private Sequence seq;

	/**
	 * 
	 * @param keyIdentifier 密钥标识符
	 * @param gs 颁发者证书信息
	 * @param certSerial 颁发者证书序列号
	 * 注：颁发者证书信息和颁发者证书序列号必须都存在，否则都不存在
	 * @throws PkiException
	 */
	public AuthorityKeyIdentifierExtension(byte[] keyIdentifier,GeneralNames gs,byte[] certSerial) throws PkiException {
		// Example: (keyId, null, null) passes and yields a one-field sequence, while (null, gs,
		// null) fails the pairing check that follows.
		if(null == keyIdentifier && null == gs && null == certSerial) {
			throw new PkiException("keyIdentifier、authorityCertIssuer、authorityCertSerialNumber are all null");
		}
		
		if(gs == null && certSerial != null) {
			throw new PkiException("authorityCertIssuer、authorityCertSerialNumber must both be present or both be absent");
		}
		
		if(gs != null && certSerial == null) {
			throw new PkiException("authorityCertIssuer、authorityCertSerialNumber must both be present or both be absent");
		}
		
		seq = new Sequence(type);
		
		// Fields are added in keyIdentifier, issuer, serial order, matching the SEQUENCE
		// definition.
		if(null != keyIdentifier) {
			seq.add(new TaggedValue(keyIdentifierType,new OctetString(keyIdentifier)));
		}
		
		if(null != gs) {
			seq.add(new TaggedValue(authorityCertIssuerType,gs.getASN1Object()));
		}
		
		// new BigInteger(byte[]) reads certSerial as big-endian two's complement, so {0x01,0x00}
		// is 256 and {0x80} is -128.
		if(certSerial != null) {
			seq.add(new TaggedValue(authorityCertSerialNumberType,new net.belrerix.pki.encoding.asn1.Integer(new BigInteger(certSerial))));
		}
	}
	
	private AuthorityKeyIdentifierExtension(byte[] encode) throws PkiException
	{
		seq = (Sequence)ASN1Object.decode(encode, type);
		
		// An empty decoded sequence means all three optional fields were absent, which is
		// rejected.
		if(seq.size() == 0) {
			throw new PkiException("keyIdentifier、authorityCertIssuer、authorityCertSerialNumber are all absent");
		}
		
		// get by name returns null for an absent optional component, and the pairing checks below
		// rely on that.
		ASN1Object authorityCertIssuerObj = seq.get("authorityCertIssuer");
		ASN1Object authorityCertSerialNumberObj = seq.get("authorityCertSerialNumber");
		if(authorityCertIssuerObj == null && authorityCertSerialNumberObj != null){
			throw new PkiException("authorityCertIssuer、authorityCertSerialNumber must both be present or both be absent");
		}

		if(authorityCertIssuerObj != null && authorityCertSerialNumberObj == null){
			throw new PkiException("authorityCertIssuer、authorityCertSerialNumber must both be present or both be absent");
		}
	}
	
	/**
	 * 
	 * @param encode extnValue值
	 * @return 扩展对象
	 * @throws PkiException
	 */
	public static AuthorityKeyIdentifierExtension decode(byte[] encode) throws PkiException {
		return new AuthorityKeyIdentifierExtension(encode);
	}
	
	@Override
	public ASN1Object getASN1Object() throws PkiException {
		return seq;
	}	
	/**
	 * 获得密钥标识符
	 * @return 密钥标识符
	 */
	public byte[] getKeyIdentifier() {
		ASN1Object o = seq.get("keyIdentifier");
		if(o == null) {
			return null;
		}
		
		return ((OctetString)((TaggedValue)o).getInnerValue()).getValue();
	}
	
	/**
	 * 获得颁发者证书信息
	 * @return  颁发者证书信息 GeneralName
	 * @throws PkiException
	 */
	public GeneralNames getAuthorityCertIssuer() throws PkiException {
		ASN1Object o = seq.get("authorityCertIssuer");
		if(o == null) {
			return null;
		}
		
		// The tagged field's inner value is a SEQUENCE OF general names, which is wrapped again in
		// GeneralNames.
		return new GeneralNames((SequenceOf)((TaggedValue)o).getInnerValue());
	}
	
	/**
	 * 获得颁发者证书序列号
	 * @return 颁发者证书序列号
	 */
	public byte[] getAuthorityCertSerialNumber() {
		ASN1Object o = seq.get("authorityCertSerialNumber");
		if(o == null) {
			return null;
		}
		
		// Returns the INTEGER's content bytes rather than a BigInteger.
		return ((net.belrerix.pki.encoding.asn1.Integer)((TaggedValue)o).getInnerValue()).getContentEncode();
	}


	/**
	 * 获得描述证书扩展项的ASN1的Type
	 * @return ASN1 Type
	 */
	public static SequenceType getASN1Type() {
		return AuthorityKeyIdentifierExtension.type;
	}
}
