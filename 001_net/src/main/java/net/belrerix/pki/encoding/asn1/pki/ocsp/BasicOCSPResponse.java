package net.belrerix.pki.encoding.asn1.pki.ocsp;

import java.util.Arrays;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.UnsupportedException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.BasicConstraintsExtension;
import net.belrerix.pki.encoding.asn1.pki.ExtKeyUsageExtension;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.NamedBitStringExtension;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * Read-only view over a BasicOCSPResponse. The signer certificate is only known after
 * verifySignature succeeds.
 */
public final class BasicOCSPResponse
{
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("BasicOCSPResponse");
	private ASN1Data resp;
	/**
	 * Set only by a successful verifySignature call.
	 */
	private X509Certificate cert = null;
	/**
	 * Default version. The builder omits the version field when this value is used.
	 */
	public static final int V1 = 0;
	
	/**
     * Construct a BasicOCSPResponse from an ASN.1 sequence
     * @param seq An ASN.1 sequence that represents an BasicOCSPResponse
     * @throws PkiException If the passed seq is not a BasicOCSPResponse
     */
    public BasicOCSPResponse(Sequence seq)throws PkiException
	{
		if(!type.match(seq))
			throw new PkiException("not BasicOCSPResponse");
		resp = new ASN1Data("BasicOCSPResponse",seq);
	}
	
    public static BasicOCSPResponse decode(byte[] encode)throws PkiException
    {
    	Sequence seq = (Sequence)ASN1Object.decode(encode,type);
    	return new BasicOCSPResponse(seq);
    }
    
    /**
     * Construct a BasicOCSPResponse from an ASN.1/DER encoded byte's  
     * @param encode An ASN.1/DER encoded byte's that represents an BasicOCSPResponse
     * @throws PkiException If the passed encode is not a BasicOCSPResponse
     */
	public BasicOCSPResponse(byte[] encode)throws PkiException{this(encode,0,encode.length);}
	/**
     * Construct a BasicOCSPResponse from an ASN.1/DER encoded byte's  
     * @param encode An ASN.1/DER encoded byte's that represents an BasicOCSPResponse
     * @param offset the offset in input at which to start reading data
     * @param length the number of bytes to read
     * @throws PkiException If the passed encode is not a BasicOCSPResponse
     */
	public BasicOCSPResponse(byte[] encode,int offset,int length)throws PkiException
	{
		ASN1Object obj = ASN1Object.decode(encode,offset,length,type);
		if(obj==null)
			throw new PkiException("not BasicOCSPResponse");
		resp = new ASN1Data("BasicOCSPResponse",obj);
	}
	/**
	 * Get BasicOCSPResponse's version
	 * @return version
	 * @throws PkiException
	 */
	public int getVersion()throws PkiException
	{
		ASN1Object obj = resp.getValue("tbsResponseData.version.value");
		if(obj==null)
			throw new PkiException("get version fail");
		return ((net.belrerix.pki.encoding.asn1.Integer)obj).getIntegerValue();
	}
	
	/**
	 * Get BasicOCSPResponse's responder ID
	 * @return responder ID
	 * @throws PkiException
	 */
	public ResponderID getResponderID()throws PkiException
	{
		ASN1Object obj = resp.getValue("tbsResponseData.responderID");
		if(obj==null)
			throw new PkiException("get responderID fail");	
		return new ResponderID((TaggedValue)obj);
	}
	/**
	 * Get BasicOCSPResponse's producedAt
	 * @return produced At
	 * @throws PkiException
	 */
	public Date getProducedAt()throws PkiException
	{
		ASN1Object obj = resp.getValue("tbsResponseData.producedAt");
		if(obj==null)
			throw new PkiException("get producedAt fail");	
		return ((GeneralizedTime)obj).getTime();
	}
	
	/**
	 * Get BasicOCSPResponse's Responses
	 * @return Responses
	 * @throws PkiException
	 */
	public Responses getResponses()throws PkiException
	{
		ASN1Object obj = resp.getValue("tbsResponseData.responses");
		if(obj==null)
			throw new PkiException("get responses fail");	
		return new Responses((SequenceOf)obj);
	}
	/**
	 * Get BasicOCSPResponse's responseExtensions
	 * @return Extensions, or null if absent
	 * @throws PkiException
	 */
	public Extensions getExtensions()throws PkiException
	{
		ASN1Object obj = resp.getValue("tbsResponseData.responseExtensions.value");
		if(obj==null)
			return null;
		return new Extensions((SequenceOf)obj);
	}
	/**
	 * Get BasicOCSPResponse's signatureAlgorithm
	 * @return AlgorithmIdentifier
	 * @throws PkiException
	 */
	public AlgorithmIdentifier getSignatureAlgorithmIdentifier()throws PkiException
	{
		ASN1Object obj = resp.getValue("signatureAlgorithm");
		if(obj==null)
			throw new PkiException("get signature algorithm fail");
		return new AlgorithmIdentifier((Sequence)obj);
	}
	
	/**
	 * Get BasicOCSPResponse's encoded tbs
	 * @return encoded tbs
	 * @throws PkiException
	 */
	public byte[] getTbs()throws PkiException
	{
		ASN1Object tbs = resp.getValue("tbsResponseData");
		if(tbs==null)
			throw new PkiException("get tbsResponseData fail");
		return tbs.encode();
	}
	
	/**
	 * Get BasicOCSPResponse's signature
	 * @return signature
	 * @throws PkiException
	 */
	public byte[] getSignature()throws PkiException
	{
		ASN1Object signature = resp.getValue("signature");
		if(signature==null)
			throw new PkiException("get signature fail");
		BitString bits = (BitString)signature;
		// Signature bytes are returned whole, so a bit string with a partial last byte is refused.
		if(bits.getUnusedBits()!=0)
			throw new PkiException("signature's unusedBits is not zeor "+bits.getUnusedBits());
		return ((BitString)signature).getValue();
	}
	
	/**
	 * Get BasicOCSPResponse's optional certificate chain count
	 * @return optional certificate chain count
	 * @throws PkiException
	 */
	public int getOptionalSignCertCount()throws PkiException
	{
		// Throws when the response carries no certs field, instead of returning 0.
		ASN1Object obj = resp.getValue("certs.value");
		if(obj==null)
			throw new PkiException("get Optional Sign Cert Count fail");
		return ((SequenceOf)obj).size();
	}
	/**
	 * Get BasicOCSPResponse's optional certificate
	 * @param index the index of certs
	 * @return certificate
	 * @throws PkiException
	 */
	public X509Certificate getOptionalSignCert(int index)throws PkiException
	{
		ASN1Object obj = resp.getValue("certs.value");
		if(obj==null)
			throw new PkiException("get Optional Sign Cert fail");
		return new X509Certificate((Sequence)((SequenceOf)obj).get(index));
	}
		
	/**
	 * Get BasicOCSPResponse's certificate which created the signature
	 * @return certificate
	 * @throws PkiException
	 */
	public X509Certificate getSignatureCert()throws PkiException
	{
		return cert;
	}
	
	/**
	 * This is the same object passed in or decoded, not a copy.
	 */
	public ASN1Object getASN1Object(){return resp.getValue();}
	
	/**
	 * Verify BasicOCSPResponse's signature,cert can be null,but find righ cert fail,return verify fail
	 * @param verifier
	 * @param cert
	 * @param hasher
	 * @return if or not success
	 * @throws PkiException
	 */
	public boolean verifySignature(Verifible verifier,X509Certificate cert,Hashable hasher)throws PkiException
	{
		AlgorithmIdentifier signAlgo = getSignatureAlgorithmIdentifier();
		// These are the encoded tbsResponseData bytes, which are exactly what the responder
		// signed.
		byte[] tbs = getTbs();
		byte[] signature = getSignature();
		
		ResponderID id = getResponderID();
		
		//cert不为null，首选传入的cert
		if(cert!=null&&id.match(cert,hasher))
		{
			if(verifier.verify(cert.getSubjectPublicKeyInfo().getPublicKey(), signAlgo, tbs, 0, tbs.length, signature))
			{
				this.cert = cert;
				return true;
			}
			return false;
		}
		else
		{
			int count = getOptionalSignCertCount();
			for(int i=0;i<count;i++)
			{
				X509Certificate signCert = getOptionalSignCert(i);
				if(id.match(signCert,hasher))
				{
					if(verifier.verify(signCert.getSubjectPublicKeyInfo().getPublicKey(), signAlgo, tbs, 0, tbs.length, signature))
					{
						this.cert = signCert;
						return true;
					}
					return false;
				}
			}
		}	
		return false;
	}
	public static SequenceType getASN1Type(){return type;}
	
	public SingleResponse getSingleResponse(CertID certID)throws PkiException
	{
		Responses response = getResponses();
		int size = response.size();
		for(int i=0;i<size;i++)
		{
			SingleResponse sresp = response.get(i);
			CertID certid = sresp.getCertID();
			if(certid.match(certID))	//判等
			{
				return sresp;
			}
		}
		return null;
	}
	
	public SingleResponse getSingleResponse(Hashable hasher,X509Certificate caCert,X509Certificate cert)throws PkiException
	{
		Responses response = getResponses();
		int size = response.size();
		for(int i=0;i<size;i++)
		{
			SingleResponse sresp = response.get(i);
			CertID certid = sresp.getCertID();
			CertID newCertID = CertID.CreateCertID(hasher, certid.getHashAlgorithm(), caCert, cert);
			if(certid.match(newCertID))
				return sresp;
		}
		return null;
	}
	
	public static void checkOCSPCert(X509Certificate ocspCert,X509Certificate issuerCert,X509Certificate trustOCSPCert,Verifible verifier)throws PkiException
	{
		//本地预配置的cert
		if(trustOCSPCert!=null&&Arrays.equals(ocspCert.derEncode(),trustOCSPCert.derEncode()))
		{
			return;
		}
		//ca cert
		if(Arrays.equals(ocspCert.derEncode(), issuerCert.derEncode()))
		{
			checkCACert(ocspCert);
			return;
		}
		// Names are compared as encoded bytes, so equal names with different encodings do not
		// count as issued by this CA.
		if(Arrays.equals(ocspCert.getIssuer().getASN1Object().encode(), issuerCert.getSubject().getASN1Object().encode()))
		{
			checkDelegationOCSPCert(ocspCert,issuerCert,verifier);
			return;
		}
		throw new PkiException("bad ocsp cert");
	}
	
	/**
	 * A delegated responder must be signed by the CA's key, list the OCSP-signing purpose in
	 * extended key usage, and carry the nocheck extension.
	 */
	private static void checkDelegationOCSPCert(X509Certificate ocspCert,X509Certificate issuerCert,Verifible verifier)throws PkiException
	{
		//验证证书签名
		if(!ocspCert.verifySignature(verifier, issuerCert.getSubjectPublicKeyInfo().getPublicKey()))
		{
			throw new PkiException("not delegation cert,verify signature fail");
		}		
		//必须包含id-kp-OCSPSigning
		Extensions exts = ocspCert.getExtensions();
		if(exts==null)
			throw new PkiException("delegation cert no extension");
		Extension ext = exts.get("2.5.29.37");
		if(ext==null)
			throw new PkiException("delegation cert no extkeyusage extension");
		ExtKeyUsageExtension extKu = (ExtKeyUsageExtension)ext.getExtensionObject();
		boolean isOk = false;
		int count = extKu.size();
		for(int i=0;i<count;i++)
		{
			if(extKu.get(i).equals("1.3.6.1.5.5.7.3.9"))
			{
				isOk = true;
				break;
			}
		}
		if(!isOk)
			throw new PkiException("delegation cert no ocspsigning in extkeyusage extension");
		
		ext = exts.get("1.3.6.1.5.5.7.48.1.5");
		if(ext==null)
			throw new UnsupportedException("delegation cert no ocsp nocheck extension");
		ext.getExtensionObject();
		
		// Key usage is optional here. When present, it must allow digitalSignature or
		// nonRepudiation.
		ext = exts.get("2.5.29.15");
		if(ext!=null)
		{
			NamedBitStringExtension bnt = (NamedBitStringExtension)ext.getExtensionObject();
			if(!bnt.isSet(0)&&!bnt.isSet(1))
				throw new PkiException("ocsp cert digitalSignature or nonRepudiation not set");
		}		
	}
	
	/**
	 * A cert with no extensions at all passes with no checks. Once extensions exist, basic
	 * constraints must be present and mark a CA.
	 */
	private static void checkCACert(X509Certificate ocspCert)throws PkiException
	{
		//判断keyusage扩展
		//判断basicConstraints扩展
		Extensions exts = ocspCert.getExtensions();
		if(exts!=null)
		{
			Extension ext = exts.get("2.5.29.15");
			if(ext!=null)
			{
				NamedBitStringExtension bnt = (NamedBitStringExtension)ext.getExtensionObject();
				if(!bnt.isSet(0)&&!bnt.isSet(1))
					throw new PkiException("ca cert digitalSignature or nonRepudiation not set");
				
				if(!bnt.isSet(5))
					throw new PkiException("ca cert keyCertSign not set");
			}
			
			ext = exts.get("2.5.29.19");
			if(ext==null)
				throw new PkiException("ca cert no basic constraint");
			//必须标示是ca
			BasicConstraintsExtension bcExt = (BasicConstraintsExtension)ext.getExtensionObject();
			if(!bcExt.isCA())
				throw new PkiException("not ca cert");
		}
	}
	
}
