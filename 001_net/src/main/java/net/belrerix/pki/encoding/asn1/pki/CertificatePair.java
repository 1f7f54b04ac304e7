/*
 * Builds and reads a certificate pair as an ASN.1 Sequence of the "CertificatePair" type holding
 * up to two certificates. Each certificate is wrapped in a context-specific tag: [0] for the one
 * issued to this CA, [1] for the one issued by it. Either may be missing, and both public
 * constructors reject a pair with neither. The getters look each element up by field name and
 * unwrap the tagged value into a new X509Certificate.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

public final class CertificatePair {
	private Sequence seq;
	private static final SequenceType type;
	static{
		type = (SequenceType)ASN1TypeManager.getInstance().get("CertificatePair");
	}
	
	public CertificatePair(X509Certificate issuedToThisCA,X509Certificate issuedByThisCA) throws PkiException{
		// Both arguments null is refused; one null simply leaves its tagged element out.
		if (issuedToThisCA == null && issuedByThisCA == null){
			throw new PkiException("issuedToThisCA and issuedByThisCA both null");
		}
		seq = new Sequence(type);
		// 128: context-specific tag class
		if (issuedToThisCA != null){
			// When only issuedByThisCA is given, the Sequence holds just the [1] element.
			seq.add(new TaggedValue(128,0,false,issuedToThisCA.getASN1Object()));
		}
		if (issuedByThisCA != null){
			seq.add(new TaggedValue(128,1,false,issuedByThisCA.getASN1Object()));
		}
	}
	
	public CertificatePair(Sequence seq) throws PkiException{
		if (type.match(seq) == false){
			throw new PkiException("not CertificatePair");
		}
		// Rejects a Sequence with no elements, the same rule the certificate-based constructor
		// enforces.
		if (seq.size() == 0){
			throw new PkiException("no issuedToThisCA nor issuedByThisCA");
		}
		this.seq = seq;
	}
	
	private CertificatePair(byte[] encode) throws PkiException{
		seq = (Sequence)ASN1Object.decode(encode, type);
	}
	
	/**生成证书对对象
	 * @param encode 二进制编码
	 * @return 证书对对象
	 * @throws PkiException
	 */
	public static CertificatePair decode(byte []encode) throws PkiException{
		return new CertificatePair(encode);
	}
	
	public Sequence getASN1Object() throws PkiException
	{
		return seq;
	}
	
	/**获取发给此CA的证书，若不存在则返回null*/
	public X509Certificate getIssuedToThisCA() throws PkiException{
		// Lookup is by field name, so it works whether or not the [0] element is present; null
		// means the pair carries no such certificate.
		TaggedValue obj = (TaggedValue)seq.get("issuedToThisCA");
		if (obj == null){
			return null;
		} else {
			return new X509Certificate((Sequence)obj.getInnerValue());
		}
	}
	
	/**获取此CA签发的证书，若不存在则返回null*/
	public X509Certificate getIssuedByThisCA() throws PkiException{
		TaggedValue obj = (TaggedValue)seq.get("issuedByThisCA");
		if (obj == null){
			return null;
		} else {
			return new X509Certificate((Sequence)obj.getInnerValue());
		}
	}

	/**获取CertificatePair的类型*/
	public static SequenceType getASN1Type(){
		return type;
	}
}
