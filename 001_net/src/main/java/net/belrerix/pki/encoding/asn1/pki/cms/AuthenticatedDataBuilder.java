/*
 * Builds a CMS-style AuthenticatedData. Callers configure recipients, the MAC algorithm,
 * implementations, content and attributes through chained setters, then call mac(). mac() checks
 * that the setup is complete and generates one random MAC key. It computes the MAC either over the
 * raw content or over the DER encoding of the authenticated attributes, which then also carry the
 * content type and a content hash, and wraps the same key for every recipient. Certificates are
 * split by key usage into key-transport recipients, wrapped by a public-key encrypter, and
 * key-agreement recipients, which need key-agreement, KDF and key-wrap implementations. All state
 * lives in fields, so setter order matters where one setter overwrites another's value.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.ArrayList;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.IKDF;
import net.belrerix.pki.encoding.asn1.pki.IKeyAgreement;
import net.belrerix.pki.encoding.asn1.pki.IKeyWrap;
import net.belrerix.pki.encoding.asn1.pki.IMac;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.asn1.pki.JCEPublicKeyEncrypter;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.NamedBitStringExtension;
import net.belrerix.pki.encoding.asn1.pki.PublicKeyEncrypter;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

public final class AuthenticatedDataBuilder
{
	/**
	 * Parallel lists: certIdTypes.get(i) is the identifier type used for certs.get(i); both are
	 * appended together and never removed, so their sizes stay equal.
	 */
	private ArrayList<Integer> certIdTypes=new ArrayList<Integer>();
	private ArrayList<X509Certificate> certs=new ArrayList<X509Certificate>();
	private PublicKeyEncrypter publicKeyEncrypter;
	/**
	 * -1 means no algorithm has been chosen; checkCompleteness rejects any negative value.
	 */
	private int macAlgo=-1;
	/**
	 * Length passed to the random generator for the MAC key; setMacAlgorithm sets it from the
	 * algorithm, and setMacKeyLength can replace it afterwards.
	 */
	private int macKeyLength=-1;
	private ArrayList<Attribute> authAttrs=new ArrayList<Attribute>();
	private ArrayList<Attribute> unauthAttrs=new ArrayList<Attribute>();
	private AlgorithmIdentifier digestAlgorithm;
	private Hashable hasher;
	/**
	 * Defaults to the same OID as ContentInfo.DATA_OID; any other value makes authenticated
	 * attributes mandatory, as hasAuthAttribute shows.
	 */
	private String contentType="1.2.840.113549.1.7.1";
	private byte[] content;
	private SecureRandomGenerator randGenerator;
	private IKDF kdfObj;
	private IKeyWrap keywrapObj;
	private IKeyAgreement keyAgreementObj;
	/**
	 * Parallel to keyAgreementCerts in the same way certIdTypes is parallel to certs.
	 */
	private ArrayList<Integer> keyAgreementCertIdTypes=new ArrayList<Integer>();
	private ArrayList<X509Certificate> keyAgreementCerts=new ArrayList<X509Certificate>();		
	private IMac macObj;
	public static final int ISSUER_SN_TYPE=1;
	public static final int SUBJECT_KEYID_TYPE=2;
	public static AuthenticatedDataBuilder getInstance()
	{
		return new AuthenticatedDataBuilder();
	}
	/**
	 * Routes the certificate by key usage: if isEncCert accepts it, it becomes a key-transport
	 * recipient; otherwise, if isKeyAgreementCert accepts it, it becomes a key-agreement
	 * recipient; else it is rejected. isEncCert is tested first and accepts certificates with no
	 * extensions or no key-usage extension, so those, and certificates with both usage bits set,
	 * always go to the key-transport list. An identical certificate and id type pair is stored
	 * once, but the same certificate with the other id type is stored again.
	 */
	public AuthenticatedDataBuilder addCert(X509Certificate cert,int certIdType) throws PkiException
	{
		if(certIdType!=ISSUER_SN_TYPE && certIdType!=SUBJECT_KEYID_TYPE)
		{
			throw new PkiException("bad certIdType");
		}
		// Validity is checked when the certificate is added, not when mac() runs.
		if(!cert.isInValidity())
		{
			throw new PkiException("cert is not in validity");
		}
		if(this.isEncCert(cert))
		{
			if(!this.hasCert(cert, certIdType))
			{
				this.certIdTypes.add(new Integer(certIdType));
				this.certs.add(cert);
			}
		}
		else if(this.isKeyAgreementCert(cert))
		{
			if(!this.hasKeyAgreementCert(cert, certIdType))
			{
				this.keyAgreementCertIdTypes.add(new Integer(certIdType));
				this.keyAgreementCerts.add(cert);
			}
		}
		else
		{
			throw new PkiException("not encrypt certificate");
		}
		return this;
	}
	/**
	 * Linear search over the parallel lists; a match needs equals() on the certificate and the
	 * same id type.
	 */
	private boolean hasCert(X509Certificate cert,int certIdType)
	{
		for(int i=0;i<certs.size();i++)
		{
			if(certs.get(i).equals(cert) && certIdTypes.get(i).intValue()==certIdType)
			{
				return true;
			}
		}
		return false;
	}
	private boolean hasKeyAgreementCert(X509Certificate cert,int certIdType)
	{
		for(int i=0;i<this.keyAgreementCerts.size();i++)
		{
			if(this.keyAgreementCerts.get(i).equals(cert) && this.keyAgreementCertIdTypes.get(i).intValue()==certIdType)
			{
				return true;
			}
		}
		return false;
	}
	/**
	 * Defaults the recipient identifier to ISSUER_SN_TYPE.
	 */
	public AuthenticatedDataBuilder addCert(X509Certificate cert) throws PkiException
	{
		return addCert(cert,ISSUER_SN_TYPE);
	}
	/**
	 * Returns true when there are no extensions or no extension under the key-usage OID, so an
	 * unrestricted certificate counts as usable; returns false if reading the extensions throws.
	 * The cast assumes the extension object is a NamedBitStringExtension.
	 */
	private boolean isEncCert(X509Certificate cert)
	{
		try
		{
			Extensions exts=cert.getExtensions();
			if(exts==null)
			{
				return true;
			}
			Extension ext=exts.get("2.5.29.15");
			if(ext==null)
			{
				return true;
			}
			NamedBitStringExtension keyUsage=(NamedBitStringExtension)ext.getExtensionObject();
			// keyEncipherment
			if(!keyUsage.isSet(2))
			{
				return false;
			}
			return true;
		}
		catch(PkiException e)
		{
			return false;
		}
	}
	/**
	 * Mirrors isEncCert but tests bit 4 instead of bit 2. In addCert it runs only after isEncCert
	 * returned false, that is, when bit 2 is clear or reading the extensions threw.
	 */
	private boolean isKeyAgreementCert(X509Certificate cert)
	{
		try
		{
			Extensions exts=cert.getExtensions();
			if(exts==null)
			{
				return true;
			}
			Extension ext=exts.get("2.5.29.15");
			if(ext==null)
			{
				return true;
			}
			NamedBitStringExtension keyUsage=(NamedBitStringExtension)ext.getExtensionObject();
			// keyAgreement
			if(!keyUsage.isSet(4))
			{
				return false;
			}
			return true;
		}
		catch(PkiException e)
		{
			return false;
		}
	}
	public AuthenticatedDataBuilder setPublicKeyEncrypter(PublicKeyEncrypter publicKeyEncrypter) throws PkiException
	{
		this.publicKeyEncrypter=publicKeyEncrypter;
		return this;
	}
	public static final int HMAC_SHA1=1;
	public static final int HMAC_SHA224=2;
	public static final int HMAC_SHA256=3;
	public static final int HMAC_SHA384=4;
	public static final int HMAC_SHA512=5;
	public static final int HMAC_SHA3_224=6;
	public static final int HMAC_SHA3_256=7;
	public static final int HMAC_SHA3_384=8;
	public static final int HMAC_SHA3_512=9;
	/**
	 * Stores the algorithm and resets macKeyLength to that algorithm's default; for example
	 * HMAC_SHA384 gives 48. A value outside 1..9 yields -1, and the call throws. Calling this
	 * after setMacKeyLength discards the custom length.
	 */
	public AuthenticatedDataBuilder setMacAlgorithm(int macAlgo) throws PkiException
	{
		this.macAlgo=macAlgo;
		this.macKeyLength=this.getMacKeyLength(macAlgo);
		if(this.macKeyLength<0)
		{
			throw new PkiException("bad macAlgo");
		}
		return this;
	}
	/**
	 * Default lengths: 32 for SHA-1 and the 224 and 256 variants, 48 for the 384 variants, 64 for
	 * the 512 variants; -1 marks an unknown constant.
	 */
	private int getMacKeyLength(int macAlgo)
	{
		switch(macAlgo)
		{
			case HMAC_SHA1:
			case HMAC_SHA224:
			case HMAC_SHA256:
			case HMAC_SHA3_224:
			case HMAC_SHA3_256:
				return 32;
			case HMAC_SHA384:
			case HMAC_SHA3_384:
				return 48;
			case HMAC_SHA512:
			case HMAC_SHA3_512:
				return 64;
			default:
				break;
		}
		return -1;
	}
	/**
	 * Overrides the length chosen by setMacAlgorithm, so it must be called after that setter to
	 * take effect.
	 */
	public AuthenticatedDataBuilder setMacKeyLength(int macKeyLength) throws PkiException
	{
		// round up to a multiple of 8
		if(macKeyLength%8==0)
		{
			this.macKeyLength=macKeyLength;
		}
		else
		{
			// Example: 20 gives 20+8-4=24. Java's % keeps the dividend's sign, so -3 gives
			// -3+8+3=8. 0 stays 0 and is later rejected by checkCompleteness.
			this.macKeyLength=macKeyLength+8-macKeyLength%8;
		}
		return this;
	}
	public AuthenticatedDataBuilder addAuthAttributes(Attribute attribute) throws PkiException
	{
		// Attributes keep their insertion order and are copied into a fresh Attributes object on
		// each mac() call.
		this.authAttrs.add(attribute);
		return this;
	}
	public AuthenticatedDataBuilder addUnauthAttributes(Attribute attribute) throws PkiException
	{
		// Unauthenticated attributes are passed through to the result and never enter the MAC
		// input.
		this.unauthAttrs.add(attribute);
		return this;
	}	
	public AuthenticatedDataBuilder setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm) throws PkiException
	{
		this.digestAlgorithm=digestAlgorithm;
		return this;
	}
	public AuthenticatedDataBuilder setHasher(Hashable hasher) throws PkiException
	{
		this.hasher=hasher;
		return this;
	}
	public AuthenticatedDataBuilder setContentType(String contentType) throws PkiException
	{
		// throws if contentType is not a valid OID
		new ObjectIdentifier(contentType);
		this.contentType=contentType;
		return this;
	}
	public AuthenticatedDataBuilder setContent(byte[] content) throws PkiException
	{
		// Keeps a reference to the caller's array, so changes made to it before mac() show up in
		// both the MAC and the encapsulated content.
		this.content=content;
		return this;
	}
	public AuthenticatedDataBuilder setContent(byte[] content,int offset,int length) throws PkiException
	{
		// Copies the slice; System.arraycopy throws if offset and length fall outside the source
		// array.
		this.content=new byte[length];
		System.arraycopy(content, offset, this.content, 0, length);
		return this;
	}
	/**
	 * Runs first in mac(). It requires at least one recipient, a MAC algorithm, a positive key
	 * length, a MAC implementation and content. A digest algorithm is needed only when
	 * authenticated attributes will be produced, and the three key-agreement implementations only
	 * when a key-agreement recipient exists. A public-key encrypter and a hasher are not required,
	 * because later steps fall back to JCE defaults.
	 */
	private void checkCompleteness() throws PkiException
	{
		if(this.certs.size()==0 && this.keyAgreementCerts.size()==0)
		{
			throw new PkiException("no recipientInfos");
		}
		if(this.macAlgo<0)
		{
			throw new PkiException("no macAlgorithm");
		}
		if(this.macKeyLength<=0)
		{
			throw new PkiException("bad macKeyLength");
		}
		if(this.macObj==null)
		{
			throw new PkiException("no mac implement");
		}
		if(this.content==null)
		{
			throw new PkiException("no content");
		}
		if(this.hasAuthAttribute() && this.digestAlgorithm==null)
		{
			throw new PkiException("no digestAlgorithm");
		}
		if(this.keyAgreementCerts.size()>0)
		{
			if(this.keyAgreementObj==null)
			{
				throw new PkiException("no keyAgreementObj");
			}
			if(this.kdfObj==null)
			{
				throw new PkiException("no kdfObj");
			}
			if(this.keywrapObj==null)
			{
				throw new PkiException("no keywrapObj");
			}
		}
	}
	/**
	 * Each call draws a new random key, so two calls give different MACs and recipient infos. The
	 * content-type and digest attributes go into the Attributes object built for this call, not
	 * into authAttrs, so repeated calls do not accumulate them.
	 */
	public AuthenticatedData mac() throws PkiException
	{
		this.checkCompleteness();
		// The default random source is created lazily and kept for later calls.
		if(this.randGenerator==null)
		{
			this.randGenerator=JCESecureRandomGenerator.getInstance();
		}
		int version=this.getVersion();
		byte[] key=this.genKey();
		AlgorithmIdentifier macAlgorithm=this.getMacAlgorithm();
		Attributes authAttrsObj=this.toAuthAttributes();
		byte[] macValue;
		if(authAttrsObj==null)
		{
			// Without authenticated attributes, the MAC covers the content bytes directly.
			macValue=this.macObj.mac(macAlgorithm, key, content, 0, content.length);
		}
		else
		{
			if(this.hasher==null)
			{
				this.hasher=new JCEHasher();
			}
			// The content hash is placed in the attributes and the MAC covers their encoding, so
			// the content is authenticated through its digest.
			byte[] hashValue=this.hasher.hash(digestAlgorithm, content, 0, content.length);
			authAttrsObj.add(new Attribute("1.2.840.113549.1.9.3",new ObjectIdentifier(contentType)));
			authAttrsObj.add(new Attribute("1.2.840.113549.1.9.4",new OctetString(hashValue)));
			// The encoding of the whole attribute set, including the two attributes just added, is
			// the MAC input.
			byte[] data=authAttrsObj.getASN1Object().encode();
			macValue=this.macObj.mac(macAlgorithm, key, data, 0,data.length);
		}
		EncapsulatedContentInfo encapContentInfo=new EncapsulatedContentInfo(contentType,this.content);
		RecipientInfos recipientInfos=this.getRecipientInfos(key);
		// The key is wiped only after every recipient has wrapped it; moving this line earlier
		// would wrap zeros.
		Arrays.fill(key,(byte)0);
		// The originator slot is passed as null, and the unauthenticated attributes are null when
		// none were added.
		return new AuthenticatedData(version,null,recipientInfos,macAlgorithm,digestAlgorithm,encapContentInfo,authAttrsObj,macValue,this.toUnauthAttrs());
	}
	private int getVersion() throws PkiException
	{
		return 0;
	}
	private byte[] genKey() throws PkiException
	{
		byte[] key=this.randGenerator.generate(this.macKeyLength);
		return key;
	}
	/**
	 * Maps macAlgo to its AlgorithmIdentifier. The SHA-2 HMAC identifiers are built with a NULL
	 * parameter, the SHA-1 and SHA3 ones without. It throws for an unknown value, which
	 * checkCompleteness normally rules out first.
	 */
	private AlgorithmIdentifier getMacAlgorithm() throws PkiException
	{
		switch(this.macAlgo)
		{
			case HMAC_SHA1:
				return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.6.1.5.5.8.1.2");
			case HMAC_SHA224:
				return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.8");
			case HMAC_SHA256:
				return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.9");
			case HMAC_SHA3_224:
				return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.13");
			case HMAC_SHA3_256:
				return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.14");
			case HMAC_SHA384:
				return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.10");
			case HMAC_SHA3_384:
				return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.15");
			case HMAC_SHA512:
				return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.11");
			case HMAC_SHA3_512:
				return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.16");
			default:
				break;
		}
		throw new PkiException("unsupport mac Algorithm");
	}
	/**
	 * Returns null rather than an empty set when no unauthenticated attributes were added.
	 */
	private Attributes toUnauthAttrs() throws PkiException
	{
		int size=this.unauthAttrs.size();
		if(size==0)
		{
			return null;
		}
		Attributes attrs=new Attributes();
		for(Attribute attr:this.unauthAttrs)
		{
			attrs.add(attr);
		}
		return attrs;
	}
	/**
	 * Returns null exactly when hasAuthAttribute is false, and mac() uses that null to choose the
	 * direct-MAC path.
	 */
	private Attributes toAuthAttributes() throws PkiException
	{
		if(!this.hasAuthAttribute())
		{
			return null;
		}
		Attributes attrs=new Attributes(true);
		for(Attribute attr:this.authAttrs)
		{
			attrs.add(attr);
		} 
		return attrs;
	}
	/**
	 * Authenticated attributes are required for any content type other than data, even if the
	 * caller added none; for data they are produced only if at least one was added.
	 */
	private boolean hasAuthAttribute() throws PkiException
	{
		if(!this.contentType.equals(ContentInfo.DATA_OID))
		{
			return true;
		}
		if(this.authAttrs.size()==0)
		{
			return false;
		}
		return true;
	}
	/**
	 * Key-transport recipients come first, then key-agreement ones, each in the order their
	 * certificates were added; all of them receive the same MAC key.
	 */
	private RecipientInfos getRecipientInfos(byte[] key) throws PkiException
	{
		int size=this.certs.size();
		RecipientInfos infos=new RecipientInfos();
		for(int i=0;i<size;i++)
		{
			infos.add(this.getRecipientInfo(certIdTypes.get(i).intValue(),this.certs.get(i),key));
		}
		size=this.keyAgreementCerts.size();
		for(int i=0;i<size;i++)
		{
			infos.add(this.getKeyAgreementRecipientInfo(keyAgreementCertIdTypes.get(i).intValue(), keyAgreementCerts.get(i),key));
		}
		return infos;
	}
	private RecipientInfo getRecipientInfo(int certIdType,X509Certificate cert,byte[] key) throws PkiException
	{
		// Falls back to a JCE public-key encrypter on first use and keeps it for later recipients.
		if(this.publicKeyEncrypter==null)
		{
			this.publicKeyEncrypter=new JCEPublicKeyEncrypter();
		}
		return new RecipientInfo(new KeyTransRecipientInfo(certIdType,cert,key,publicKeyEncrypter).getASN1Object());
	}
	private RecipientInfo getKeyAgreementRecipientInfo(int certIdType,X509Certificate cert,byte[] key) throws PkiException
	{
		// A fresh 32-byte ukm is generated for every key-agreement recipient.
		byte[] ukm=this.randGenerator.generate(32);
		AlgorithmIdentifier keyEncryptionAlgorithm=this.getKeyAgreementkeyEncryptionAlgorithm();		
		return RecipientInfo.newKari(KeyAgreeRecipientInfo.buildECCKeyAgreeRecipientInfo(this.keyAgreementObj,this.kdfObj,this.keywrapObj,key,ukm,keyEncryptionAlgorithm,cert,certIdType));
	}
	/**
	 * Picks the key-agreement scheme OID and the key-wrap algorithm from the MAC size. SHA-1 and
	 * the 224 and 256 families share one wrap identifier, while the 384 and 512 families each use
	 * another. The wrap identifier's ASN.1 object becomes the parameter of the returned
	 * identifier.
	 */
	private AlgorithmIdentifier getKeyAgreementkeyEncryptionAlgorithm() throws PkiException
	{
		String oid;
		AlgorithmIdentifier keywrapAlgo;
		switch(this.macAlgo)
		{
			case HMAC_SHA1:
				oid="1.3.133.16.840.63.0.2";
				keywrapAlgo=AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.1.5");
				break;
			case HMAC_SHA224:
			case HMAC_SHA3_224:
				oid="1.3.132.1.11.0";
				keywrapAlgo=AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.1.5");
				break;
			case HMAC_SHA256:
			case HMAC_SHA3_256:
				oid="1.3.132.1.11.1";
				keywrapAlgo=AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.1.5");
				break;
			case HMAC_SHA384:
			case HMAC_SHA3_384:
				oid="1.3.132.1.11.2";
				keywrapAlgo=AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.1.25");
				break;
			case HMAC_SHA512:
			case HMAC_SHA3_512:
				oid="1.3.132.1.11.3";
				keywrapAlgo=AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.1.45");
				break;
			default:
				throw new PkiException("unknown algo");
		}
		return new AlgorithmIdentifier(oid,keywrapAlgo.getASN1Object());
	}
	/**
	 * The key-agreement, KDF and key-wrap implementations are checked only when a key-agreement
	 * certificate was added.
	 */
	public AuthenticatedDataBuilder setKeyAgreementImplement(IKeyAgreement keyAgreementObj)
	{
		this.keyAgreementObj=keyAgreementObj;
		return this;
	}
	public AuthenticatedDataBuilder setKDFImplement(IKDF kdfObj)
	{
		this.kdfObj=kdfObj;
		return this;
	}
	public AuthenticatedDataBuilder setKeyWrapImplement(IKeyWrap keywrapObj)
	{
		this.keywrapObj=keywrapObj;
		return this;
	}
	/**
	 * Required for every mac() call; no default is supplied.
	 */
	public AuthenticatedDataBuilder setMacImplement(IMac macObj)
	{
		this.macObj=macObj;
		return this;
	}
}
