/*
 * Wraps one decoded X.509 certificate and serves it through the X509Certificate API, using the JCE
 * for signing, verification and public-key encryption. Each constructor parses the certificate or
 * takes it from a certificate/private-key pair, then caches a public key type code and a key usage
 * bit set that gate the sign, verify, encrypt and decrypt factories. Those factories ask the
 * owning JCEPki for an algorithm OID, map it to a JCE name, and fall back to the library's
 * SM2Verify or SM2Encrypt when the JCE rejects the SM2 names. Name, alternative-name and extension
 * accessors walk the decoded structures, and getCertClass combines several of them into one
 * integer. buildCertPath and verify use the root and CA lists held by JCEPki, and a private key is
 * present only after the pair constructor or getPrivateKey.
 */
package net.belrerix.pki.impl.jce;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCPublicKey;
import net.belrerix.pki.encoding.Hex;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.BMPString;
import net.belrerix.pki.encoding.asn1.BMPStringType;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.IA5String;
import net.belrerix.pki.encoding.asn1.IA5StringType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.PrintableString;
import net.belrerix.pki.encoding.asn1.PrintableStringType;
import net.belrerix.pki.encoding.asn1.UTF8String;
import net.belrerix.pki.encoding.asn1.UTF8StringType;
import net.belrerix.pki.encoding.asn1.VisibleString;
import net.belrerix.pki.encoding.asn1.VisibleStringType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.AttributeTypeAndValue;
import net.belrerix.pki.encoding.asn1.pki.BasicConstraintsExtension;
import net.belrerix.pki.encoding.asn1.pki.DSAPublicKey;
import net.belrerix.pki.encoding.asn1.pki.ExtKeyUsageExtension;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.GeneralNames;
import net.belrerix.pki.encoding.asn1.pki.GeneralNamesExtension;
import net.belrerix.pki.encoding.asn1.pki.JCEPrivateKeyDecrypter;
import net.belrerix.pki.encoding.asn1.pki.JCESigner;
import net.belrerix.pki.encoding.asn1.pki.JCEVerifier;
import net.belrerix.pki.encoding.asn1.pki.NamedBitStringExtension;
import net.belrerix.pki.encoding.asn1.pki.OctetStringExtension;
import net.belrerix.pki.encoding.asn1.pki.OtherName;
import net.belrerix.pki.encoding.asn1.pki.RSAPublicKey;
import net.belrerix.pki.encoding.asn1.pki.RelativeDistinguishedName;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;
import net.belrerix.pki.encoding.asn1.pki.X500Name;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKey;
import net.belrerix.pki.encoding.asn1.pki.X509CertificatePathBuilder;
import net.belrerix.pki.encoding.asn1.pki.X509CertificatePathValidator;
import net.belrerix.pki.global.IHash;
import net.belrerix.pki.global.IPrivateKeyDecrypt;
import net.belrerix.pki.global.IPublicKeyEncrypt;
import net.belrerix.pki.global.ISign;
import net.belrerix.pki.global.IVerify;
import net.belrerix.pki.global.RevokeInfo;
import net.belrerix.pki.global.UnsupportedException;
import net.belrerix.pki.global.X509Certificate;

public final class JCEX509Certificate extends X509Certificate {
	/**
	 * Decoded certificate that every accessor and factory reads; it is set once in a constructor.
	 */
	private net.belrerix.pki.encoding.asn1.pki.X509Certificate cert;
	private JCEPki pki;
	/**
	 * Code from getPublicKeyType, computed once at construction; -1 when the key algorithm or
	 * curve is not one of the listed OIDs.
	 */
	private int publicKeyType;
	/**
	 * Set together with privateKey, by the pair constructor or by getPrivateKey; both stay null
	 * for certificates parsed from DER or PEM.
	 */
	private X509CertificateAndPrivateKey certAndPrivateKey;
	private PrivateKey privateKey;
	/**
	 * Bit i is set when KeyUsage named bit i is set, for i from 0 to 8. Without a KeyUsage
	 * extension the value is -1, so every mask test below finds a set bit and passes.
	 */
	private int ku;//key usage
	private RevokeInfo revokeInfo;
	JCEX509Certificate(JCEPki _pki,byte[] byDerStream) throws PkiException{
		// Parses the whole array as one DER certificate.
		this(_pki,byDerStream,0,byDerStream.length);
	}

	JCEX509Certificate(JCEPki _pki, byte[] byDerStream, int offset, int length) throws PkiException {
		pki = _pki;
		// Parse errors surface as PkiException, so no half-built object is left behind.
		cert = new net.belrerix.pki.encoding.asn1.pki.X509Certificate(byDerStream, offset, length);
		publicKeyType = getPublicKeyType(cert);
		certAndPrivateKey = null;
		privateKey = null;
		ku = getKeyUsage(cert);
	}
	
	JCEX509Certificate(JCEPki _pki,String pemStream) throws PkiException{
		pki = _pki;
		// Same setup as the DER constructor, but the certificate is read from PEM text.
		cert = new net.belrerix.pki.encoding.asn1.pki.X509Certificate(pemStream);
		publicKeyType = getPublicKeyType(cert);
		certAndPrivateKey = null;
		privateKey = null;
		ku = getKeyUsage(cert);
	}
	JCEX509Certificate(JCEPki _pki,X509CertificateAndPrivateKey certAndPrivateKey, PrivateKey privateKey) throws PkiException{
		pki = _pki;
		this.privateKey = privateKey;
		this.certAndPrivateKey=certAndPrivateKey;
		// The certificate comes from the pair, so no parsing happens here; the key type and key
		// usage are still derived from it.
		cert = certAndPrivateKey.getCert();
		publicKeyType = getPublicKeyType(cert);
		ku = getKeyUsage(cert);
	}
	X509CertificateAndPrivateKey getCertAndPrivateKey(){
		return certAndPrivateKey;
	}
	PrivateKey getJCEPrivateKey(){
		return privateKey;
	}
	@Override
	public ISign newSignObject()  throws PkiException{
		// The mask 1|2|32|64 equals 99, which covers key usage bits 0, 1, 5 and 6. For example ku
		// = 4 (only bit 2) gives 4 & 99 = 0 and is rejected, while ku = -1 passes.
		if((ku&(1|2|32|64))==0){
			throw new PkiException("not sign cert");
		}
		// The validity window is always enforced for signing, unlike verification, where JCEPki
		// may turn the check off.
		if(!isInValidity()){
			throw new PkiException("cert not in validity");
		}
		AlgorithmIdentifier algo = pki.getSignatureAlgo(publicKeyType);
		if(algo == null){
			throw new PkiException("getSignatureAlgo fail");
		}
		// An OID with no mapping is passed on unchanged as the algorithm name.
		String algorithm = getSignatureAlgorithmName(algo.getOid());
		// The key is checked only after the algorithm lookup, so a certificate with no key and no
		// configured algorithm reports the algorithm failure first.
		if(privateKey==null){
			throw new PkiException("no private key");
		}
		return new JCESign(algorithm,privateKey);
	}
	@Override
	public IVerify newVerifyObject()  throws PkiException{
		AlgorithmIdentifier algo = pki.getSignatureAlgo(publicKeyType);
		// The flag is inverted: when JCEPki asks for validity checks, notVerifyValidity is false
		// and the window is enforced.
		return newVerifyObject(algo,!pki.isVerifyValidity());
	}
	/**
	 * Unlike newSignObject, a null algorithm yields a null result instead of an exception, so
	 * callers must handle null.
	 */
	IVerify newVerifyObject(AlgorithmIdentifier algo,boolean notVerifyValidity)  throws PkiException{
		if(algo == null){
			return null;
		}
		if((ku&(1|2|32|64))==0){
			throw new PkiException("not sign cert");
		}
		if((!notVerifyValidity) && (!isInValidity())){
			throw new PkiException("cert not in validity");
		}
		// The JCE key spec expects the DER encoding of the whole SubjectPublicKeyInfo, so it is
		// re-encoded from the decoded structure.
		X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(cert.getSubjectPublicKeyInfo().getASN1Object().encode()); 
		String keyType = getKeyType(publicKeyType);
		// Codes 6, 7, 8 and -1 have no KeyFactory name and end here.
		if(keyType==null){
			throw new PkiException("unkown public key type");
		}
		// Declared outside the try so the catch blocks can test it; if the lookup itself throws,
		// it is still null and the exception is simply wrapped.
		String algorithm = null;
		try{
			algorithm = getSignatureAlgorithmName(algo.getOid());
			KeyFactory keyFactory=KeyFactory.getInstance(keyType);
			PublicKey jcePubKey = keyFactory.generatePublic(x509EncodedKeySpec);
			Signature signObj=Signature.getInstance(algorithm);
			signObj.initVerify(jcePubKey);
			return new JCEVerify(signObj);
		}catch(NoSuchAlgorithmException e){
			if("SM3withSM2".equals(algorithm)){
				return createSM2Verify();
			}
			throw new PkiException(e);
		}catch(InvalidKeySpecException e){
			if("SM3withSM2".equals(algorithm)){
				return createSM2Verify();
			}
			throw new PkiException(e);
		}catch(InvalidKeyException e){
			if("SM3withSM2".equals(algorithm)){
				return createSM2Verify();
			}
			throw new PkiException(e);
		}
	}
	/**
	 * Returns null unless the key type is 2 (curve OID 1.2.156.10197.1.301) and the key BIT STRING
	 * has no unused bits; that null then becomes the result of newVerifyObject.
	 */
	private SM2Verify createSM2Verify()throws PkiException{
		if(publicKeyType!=2){
			return null;
		}
		if(cert.getSubjectPublicKeyInfo().getSubjectPublicKey().getUnusedBits()!=0){
			return null;
		}
		// The raw BIT STRING content is parsed as a point on the SM2 curve.
		ECCPublicKey sm2PublicKey = ECCPublicKey.Parse(Curve.getSM2Curve(),cert.getSubjectPublicKeyInfo().getSubjectPublicKey().getValue());
		
		return new SM2Verify(sm2PublicKey);
	}
	/**
	 * Maps type codes to KeyFactory algorithm names: 1 to RSA, 9 to DSA, and the five curve codes
	 * to EC.
	 */
	private String getKeyType(int publicKeyType){
		if(publicKeyType==1){
			return "RSA";
		}else if(publicKeyType==9){
			return "DSA";
		}else if(publicKeyType==2 ||
				 publicKeyType==10 ||
				 publicKeyType==3 ||
				 publicKeyType==4 ||
				 publicKeyType==5 
				 ){
			return "EC";
		}else{
			return null;
		}
	}
	/**
	 * Maps a signature algorithm OID to a JCE Signature name. Two different OIDs both map to
	 * SM3withSM2, which the callers check to pick the SM2 fallback. Any other OID is returned
	 * unchanged and handed to the JCE as a name.
	 */
	private static String getSignatureAlgorithmName(String oid){
		if(oid.equals("1.2.840.113549.1.1.5")){
			return "SHA1withRSA";
		}else if(oid.equals("1.2.156.10197.1.501")){
			return "SM3withSM2";
		}else if(oid.equals("1.2.840.113549.1.1.4")){
			return "MD5withRSA";
		}else if(oid.equals("1.2.840.113549.1.1.14")){
			return "SHA224withRSA";
		}else if(oid.equals("1.2.840.113549.1.1.11")){
			return "SHA256withRSA";
		}else if(oid.equals("1.2.840.113549.1.1.12")){
			return "SHA384withRSA";
		}else if(oid.equals("1.2.840.113549.1.1.13")){
			return "SHA512withRSA";
		}else if(oid.equals("1.2.840.113549.1.1.15")){
			return "SHA512_224withRSA";
		}else if(oid.equals("1.2.840.113549.1.1.16")){
			return "SHA512_256withRSA";
		}else if(oid.equals("2.16.840.1.101.3.4.3.13")){
			return "SHA3_224withRSA";
		}else if(oid.equals("2.16.840.1.101.3.4.3.14")){
			return "SHA3_256withRSA";
		}else if(oid.equals("2.16.840.1.101.3.4.3.15")){
			return "SHA3_384withRSA";
		}else if(oid.equals("2.16.840.1.101.3.4.3.16")){
			return "SHA3_512withRSA";
		}else if(oid.equals("1.2.156.10197.1.504")){
			return "SM3withRSA";
		}else if(oid.equals("1.2.840.113549.1.1.2")){
			return "MD2withRSA";
		}else if(oid.equals("1.2.840.10040.4.3")){
			return "SHA1withDSA";
		}else if(oid.equals("2.16.840.1.101.3.4.3.1")){
			return "SHA224withDSA";
		}else if(oid.equals("2.16.840.1.101.3.4.3.2")){
			return "SHA256withDSA";
		}else if(oid.equals("1.2.840.10045.4.1")){
			return "SHA1withECDSA";
		}else if(oid.equals("1.2.840.10045.4.3.1")){
			return "SHA224withECDSA";
		}else if(oid.equals("1.2.840.10045.4.3.2")){
			return "SHA256withECDSA";
		}else if(oid.equals("1.2.840.10045.4.3.3")){
			return "SHA384withECDSA";
		}else if(oid.equals("1.2.840.10045.4.3.4")){
			return "SHA512withECDSA";
		}else if(oid.equals("2.16.840.1.101.3.4.3.9")){
			return "SHA3_224withECDSA";
		}else if(oid.equals("2.16.840.1.101.3.4.3.10")){
			return "SHA3_256withECDSA";
		}else if(oid.equals("2.16.840.1.101.3.4.3.11")){
			return "SHA3_384withECDSA";
		}else if(oid.equals("2.16.840.1.101.3.4.3.12")){
			return "SHA3_512withECDSA";
		}else if(oid.equals("1.2.156.10197.1.301.1")){
			return "SM3withSM2";
		}else{
			return oid;
		}
	}
	@Override
	public IPrivateKeyDecrypt newPrivateKeyDecryptObject()  throws PkiException{
		// The mask 8|4 covers key usage bits 2 and 3; ku = -1 from a missing extension passes.
		if((ku&(8|4))==0){
			throw new PkiException("not enc cert");
		}
		// JCEPki returns an OID string, which is then mapped to a Cipher transformation.
		String algo = pki.getPublicKeyEncryptAlgo(publicKeyType);
		if(algo == null){
			throw new PkiException("getPublicKeyEncryptAlgo fail");
		}
		String algorithm = getPublicKeyEncryptAlgorithmName(algo);
		if(privateKey==null){
			throw new PkiException("no private key");
		}
		
		// Unlike newPublicKeyEncryptObject, decryption does not check the validity window.
		return new JCEPrivateKeyDecrypt(algorithm,privateKey);
	}
	private static String getPublicKeyEncryptAlgorithmName(String oid){
		// Only two OIDs are mapped; any other value is returned as-is and later used as the Cipher
		// transformation.
		if(oid.equals("1.2.840.113549.1.1.1")){
			return "RSA/ECB/PKCS1Padding";
		}else if(oid.equals("1.2.156.10197.1.301.3")){
			return "SM2/ECB/NoPadding";
		}else{
			return oid;
		}
	}
	@Override
	public IPublicKeyEncrypt newPublicKeyEncryptObject()  throws PkiException{
		if((ku&(8|4))==0){
			throw new PkiException("not enc cert");
		}
		if(!isInValidity()){
			throw new PkiException("not in validity");
		}
		String algo = pki.getPublicKeyEncryptAlgo(publicKeyType);
		// A missing encryption algorithm yields null here, whereas the decrypt factory throws in
		// the same case.
		if(algo == null){
			return null;
		}
		String algorithm = getPublicKeyEncryptAlgorithmName(algo);
		if(algorithm == null){
			throw new PkiException("getPublicKeyEncryptAlgorithmName fail");
		}
		// Builds the public key the same way as newVerifyObject, from the re-encoded
		// SubjectPublicKeyInfo.
		X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(cert.getSubjectPublicKeyInfo().getASN1Object().encode()); 
		String keyType = getKeyType(publicKeyType);
		if(keyType==null){
			throw new PkiException("get public key type fail");
		}
		// Each of the four catch blocks falls back to SM2Encrypt only for the SM2 transformation;
		// for anything else the JCE error is wrapped and thrown.
		try{
			KeyFactory keyFactory=KeyFactory.getInstance(keyType);
			PublicKey jcePubKey = keyFactory.generatePublic(x509EncodedKeySpec);
			Cipher cipher = Cipher.getInstance(algorithm);
		    cipher.init(Cipher.ENCRYPT_MODE,jcePubKey);
		    return new JCEPublicKeyEncrypt(cipher);
		}catch(NoSuchAlgorithmException e2){
			if("SM2/ECB/NoPadding".equals(algorithm)){
				return createSM2Encrypt();
			}
			throw new PkiException(e2);
		}catch(InvalidKeyException e2){
			if("SM2/ECB/NoPadding".equals(algorithm)){
				return createSM2Encrypt();
			}
			throw new PkiException(e2);
		}catch(NoSuchPaddingException e2){
			if("SM2/ECB/NoPadding".equals(algorithm)){
				return createSM2Encrypt();
			}
			throw new PkiException(e2);
		}catch(InvalidKeySpecException e2){
			if("SM2/ECB/NoPadding".equals(algorithm)){
				return createSM2Encrypt();
			}
			throw new PkiException(e2);
		}
	}
	/**
	 * Uses the same conditions as createSM2Verify, so a non-SM2 key or a BIT STRING with unused
	 * bits gives null.
	 */
	private SM2Encrypt createSM2Encrypt()throws PkiException{
		if(publicKeyType!=2){
			return null;
		}
		if(cert.getSubjectPublicKeyInfo().getSubjectPublicKey().getUnusedBits()!=0){
			return null;
		}
		ECCPublicKey sm2PublicKey = ECCPublicKey.Parse(Curve.getSM2Curve(),cert.getSubjectPublicKeyInfo().getSubjectPublicKey().getValue());
		return new SM2Encrypt(sm2PublicKey);
	}
	@Override
	public byte[] derEncode()throws PkiException{
		return cert.derEncode();
	}
	@Override
	public String pemEncode()throws PkiException{
		return cert.pemEncode();
	}
	@Override
	public void getPrivateKey(String password)throws PkiException{
		if(certAndPrivateKey != null){
			if(privateKey!=null){
				return;
			}
		}
		privateKey = pki.getPrivateKey(this.derEncode(), password);
		// The pair is rebuilt around the same decoded certificate, with a signer and a decrypter
		// that share the loaded key.
		certAndPrivateKey = new X509CertificateAndPrivateKey(cert,new JCESigner(privateKey),new JCEPrivateKeyDecrypter(privateKey));
	}
	@Override
	public String getSubject()throws PkiException{
		return cert.getSubject().getLdapName();
	}
	@Override
	public String getIssuer()throws PkiException{
		return cert.getIssuer().getLdapName();
	}
	@Override
	public String getSerialNumber()throws PkiException{
		// The serial number's raw bytes are rendered as hex.
		return Hex.encode(true, cert.getSerialNumber());
	}
	@Override
	public Date getValidityStart()throws PkiException{
		return cert.getNotBefore();
	}
	@Override
	public Date getValidityEnd()throws PkiException{
		return cert.getNotAfter();
	}
	@Override
	public int getKeyUsage() {
		return ku;
	}
	/**
	 * Reads KeyUsage into an int. For example, a bit string with bits 0 and 2 set gives ku = 1 | 4
	 * = 5. The cast assumes the extension object is a NamedBitStringExtension.
	 */
	private int getKeyUsage(net.belrerix.pki.encoding.asn1.pki.X509Certificate cert) throws PkiException{
		Extensions exts = cert.getExtensions();
		if(exts == null){
			return -1;
		}
		Extension ext = exts.get("2.5.29.15");
		if(ext == null){
			return -1;
		}
		NamedBitStringExtension bits = (NamedBitStringExtension) ext.getExtensionObject();
		int ku = 0;
		// Nine iterations, one for each named bit index 0 to 8.
		for(int i = 0;i<9;i++){
			if(bits.isSet(i)){
				ku |= (1<<i);
			}
		}
		return ku;
	}
	@Override
	public int getPublicKeyBits() throws PkiException{
		SubjectPublicKeyInfo spki = cert.getSubjectPublicKeyInfo();
		AlgorithmIdentifier algo = spki.getAlgorithm();
		String oid = algo.getOid();
		
		if(oid.equals("1.2.840.113549.1.1.1") || 
				oid.equals("1.2.840.113549.1.1.7") || 
				oid.equals("1.2.840.113549.1.1.10")){
			RSAPublicKey rsa = (RSAPublicKey)spki.getPublicKey();
			return rsa.getModulus().bitLength();
		}else if(oid.equals("1.2.840.10040.4.1")){
			if(algo.hasParam()){
				DSAPublicKey dsa = (DSAPublicKey)spki.getPublicKey();
				return dsa.getP().bitLength();
			}
		}else if(oid.equals("1.2.840.10045.2.1") || 
				oid.equals("1.3.132.1.13") || 
				oid.equals("1.3.132.1.12")){
			ASN1Object param = algo.getParam();
			if(param != null){
				ObjectIdentifier oidObj = (ObjectIdentifier)param.to(ObjectIdentifierType.getInstance());
				oid = oidObj.getString();
				if(oid.equals("1.2.156.10197.1.301")){
					return 256;
				}else if(oid.equals("1.2.840.10045.3.1.7")){
					return 256;
				}else if(oid.equals("1.3.132.0.34")){
					return 384;
				}else if(oid.equals("1.3.132.0.35")){
					return 521;
				}else if(oid.equals("1.3.132.0.33")){
					return 224;
				}
			}
		}
		return -1;
	}
	/**
	 * The codes come from the key algorithm OID. For the three EC-style algorithm OIDs, the code
	 * comes from the curve OID in the parameters. Missing parameters or an unlisted curve give -1,
	 * which getKeyType later rejects.
	 */
	private int getPublicKeyType(net.belrerix.pki.encoding.asn1.pki.X509Certificate cert) throws PkiException{
		SubjectPublicKeyInfo spki = cert.getSubjectPublicKeyInfo();
		AlgorithmIdentifier algo = spki.getAlgorithm();
		String oid = algo.getOid();
		
		if(oid.equals("1.2.840.113549.1.1.1")){
			return 1;
		}else if(oid.equals("1.2.840.113549.1.1.7")){
			return 7;
		}else if(oid.equals("1.2.840.113549.1.1.10")){
			return 6;
		}else if(oid.equals("1.2.840.10046.2.1")){
			return 8;
		}else if(oid.equals("1.2.840.10040.4.1")){
			return 9;
		}else if(oid.equals("1.2.840.10045.2.1") || 
				oid.equals("1.3.132.1.13") || 
				oid.equals("1.3.132.1.12")){
			ASN1Object param = algo.getParam();
			if(param != null){
				ObjectIdentifier oidObj = (ObjectIdentifier)param.to(ObjectIdentifierType.getInstance());
				oid = oidObj.getString();
				if(oid.equals("1.2.156.10197.1.301")){
					return 2;
				}else if(oid.equals("1.2.840.10045.3.1.7")){
					return 3;
				}else if(oid.equals("1.3.132.0.34")){
					return 4;
				}else if(oid.equals("1.3.132.0.35")){
					return 5;
				}else if(oid.equals("1.3.132.0.33")){
					return 10;
				}
			}
		}
		return -1;
	}
	@Override
	public int getPublicKeyType() {
		return publicKeyType;
	}
	@Override
	public String getStringExtension(String oid)throws PkiException{
		Extension ext = getExtension(oid);
		if(ext == null){
			return null;
		}
		byte[] extValue = ext.getExtensionValue();
		// The CHOICE lets a single decode accept whichever string tag the value uses.
		ChoiceType choiceType = new ChoiceType();
		choiceType.add("printable",PrintableStringType.getInstance());
		choiceType.add("ia5",IA5StringType.getInstance());
		choiceType.add("visible",VisibleStringType.getInstance());
		choiceType.add("bmp",BMPStringType.getInstance());
		choiceType.add("utf8",UTF8StringType.getInstance());
		ASN1Object asn1 = ASN1Object.decode(extValue, choiceType);
		if(asn1 instanceof PrintableString){
			return ((PrintableString)asn1).getString();
		}else if(asn1 instanceof IA5String){
			return ((IA5String)asn1).getString();
		}else if(asn1 instanceof VisibleString){
			return ((VisibleString)asn1).getString();
		}else if(asn1 instanceof BMPString){
			return ((BMPString)asn1).getString();
		}else if(asn1 instanceof UTF8String){
			return ((UTF8String)asn1).getString();
		}else{
			throw new PkiException("unknown type");
		}
	}
	@Override
	public String[] getExtKeyUsage()throws PkiException{
		Extension ext = getExtension("2.5.29.37");
		if(ext == null){
			return null;
		}
		ExtKeyUsageExtension extKu = (ExtKeyUsageExtension) ext.getExtensionObject();
		int count = extKu.size();
		String[] oids = new String[count];
		for(int i= 0;i<count;i++){
			oids[i]=extKu.get(i);
		}
		return oids;
	}
	@Override
	public byte[] getSubjectPublicKeyIdentifier()throws PkiException{
		Extension ext = getExtension("2.5.29.14");
		if(ext == null){
			return null;
		}
		OctetStringExtension oct = (OctetStringExtension)ext.getExtensionObject();
		return oct.getValue();
	}

	@Override
	public String getIssuerC()throws PkiException{
		return getAttributeString(cert.getIssuer(),"2.5.4.6");
	}
	@Override
	public String getIssuerST()throws PkiException{
		return getAttributeString(cert.getIssuer(),"2.5.4.8");
	}
	@Override
	public String getIssuerL()throws PkiException{
		return getAttributeString(cert.getIssuer(),"2.5.4.7");
	}
	@Override
	public String getIssuerO()throws PkiException{
		return getAttributeString(cert.getIssuer(),"2.5.4.10");
	}
	@Override
	public String[] getIssuerOU()throws PkiException{
		return getAttributeStringArray(cert.getIssuer(),"2.5.4.11");
	}
	@Override
	public String[] getIssuerCN()throws PkiException{
		return getAttributeStringArray(cert.getIssuer(),"2.5.4.3");
	}
	
	@Override
	public String getC()throws PkiException{
		return getAttributeString(cert.getSubject(),"2.5.4.6");
	}
	@Override
	public String getST()throws PkiException{
		return getAttributeString(cert.getSubject(),"2.5.4.8");
	}
	@Override
	public String getL()throws PkiException{
		return getAttributeString(cert.getSubject(),"2.5.4.7");
	}
	@Override
	public String getO()throws PkiException{
		return getAttributeString(cert.getSubject(),"2.5.4.10");
	}
	@Override
	public String[] getOU()throws PkiException{
		return getAttributeStringArray(cert.getSubject(),"2.5.4.11");
	}
	@Override
	public String[] getCN()throws PkiException{
		return getAttributeStringArray(cert.getSubject(),"2.5.4.3");
	}
	@Override
	public String[] getEmail()throws PkiException{
		java.util.List<String> list = new ArrayList<String>();
		getEmailInSubjectAltName(list);
		getAttribute(list,cert.getSubject(),"1.2.840.113549.1.9.1");
		if(list.size()==0){
			return null;
		}
		return list.toArray(new String[0]);
	}
	@Override
	public String[] getDNS()throws PkiException{
		// Only SAN DNS names are used; an absent SAN extension gives null.
		java.util.List<String> list = new ArrayList<String>();
		getDNSInSubjectAltName(list);
		if(list.size()==0){
			return null;
		}
		return list.toArray(new String[0]);
	}
	@Override
	public String[] getIP()throws PkiException{
		java.util.List<String> list = new ArrayList<String>();
		getIPInSubjectAltName(list);
		if(list.size()==0){
			return null;
		}
		return list.toArray(new String[0]);
	}
	@Override
	public String getUPN()throws PkiException{
		java.util.List<String> list = new ArrayList<String>();
		getUPNInSubjectAltName(list);
		if(list.size()==0){
			return null;
		}
		return list.get(0);
	}
	@Override
	public int getCertClass() throws PkiException{
		// Comparing the DER encodings means the names must match byte for byte, including string
		// types and order.
		byte[] issuer = cert.getIssuer().getASN1Object().encode();
		byte[] subject = cert.getSubject().getASN1Object().encode();
		if(Arrays.equals(issuer, subject)){//判断根证书的常用方法
			try{
				JCEVerifier verifyObj = new JCEVerifier();
				net.belrerix.pki.encoding.asn1.pki.PublicKey publicKey = cert.getSubjectPublicKeyInfo().getPublicKey();
				if(publicKey == null){
					return 2;
				}
				byte[] tbs = cert.getTbs();
				if(!verifyObj.verify(publicKey, cert.getSignatureAlgorithmIdentifier(), tbs,0,tbs.length, cert.getSignature())){
					return 2;
				}else{
					return 1;
				}
			}catch (Exception e) {
				return 2;
			}
		}

		if(isCACert()){
			return 3;
		}
		
		String[] extUsage = null;
		extUsage = this.getExtKeyUsage();
		if(extUsage!=null){
			// The first entry that is one of the four listed OIDs decides, and later entries are
			// not examined. For example, [1.3.6.1.5.5.7.3.2, 1.3.6.1.5.5.7.3.1] skips the first
			// entry and returns 10 on the second.
			for(int i = 0;i<extUsage.length;i++){
				if(extUsage[i].equals("1.3.6.1.5.5.7.3.9")){
					return 5;
				}else if(extUsage[i].equals("1.3.6.1.5.5.7.3.8")){
					return 4;
				}else if(extUsage[i].equals("1.3.6.1.5.5.7.3.3")){
					return 12;
				}else if(extUsage[i].equals("1.3.6.1.5.5.7.3.1")){
					return 10;
				}
			}
		}
		
		String s = null;
		// Only the values "001", "003" and "004" decide here; any other value falls through to the
		// next rules.
		s = this.getStringExtension("1.3.6.1.4.1.18760.1.12.12.2");
		if(s!=null){
			if(s.equals("001")){
				return 6;
			}else if(s.equals("003")){
				return 8;
			}else if(s.equals("004")){
				return 9;
			}
		}

		String[] dns = null;
		// getIP throws for an IP entry that is neither 4 nor 16 bytes, and that exception
		// propagates out of getCertClass.
		dns = this.getDNS();
		if(dns!=null && dns.length >0){
			return 10;
		}

		String[] ip = null;
		ip = this.getIP();
		if(ip!=null && ip.length >0){
			return 10;
		}
		// Reached only when no earlier rule matched; the encoded issuer is then looked up in the
		// table.
		return getCertClass(issuer);
	}
	/**
	 * A malformed BasicConstraints extension counts as not a CA instead of throwing.
	 */
	private boolean isCACert() {
		try{
			Extension ext = getExtension("2.5.29.19");
			if(ext==null){
				return false;
			}
			BasicConstraintsExtension bcExt = (BasicConstraintsExtension)ext.getExtensionObject();
			return bcExt.isCA();
		}
		catch (Exception e) {
			return false;
		}
		
	}
	/**
	 * Matches the hex of the issuer DER against fixed strings, and any difference in encoding
	 * means no match and a result of 0. For the organization-style issuers: no CN gives 6, a
	 * missing O gives 8, more than one CN gives 8, and a single CN that differs from O gives 8.
	 * Only a single CN equal to O gives 6, and any exception gives 0.
	 */
	private int getCertClass(byte[] issuer) {
		String hexIssuer = Hex.encode(true, issuer);
		String codeSignClassA	    = "307B310B300906035504061302434E31243022060355040A131B4E4554434120436572746966696361746520417574686F72697479311F301D060355040B1316436F6465205369676E696E6720436C61737341204341312530230603550403131C4E4554434120436F6465205369676E696E6720436C61737341204341";
		String individualClassA     = "3077310B300906035504061302434E31243022060355040A131B4E4554434120436572746966696361746520417574686F72697479311D301B060355040B1314496E646976696475616C20436C61737341204341312330210603550403131A4E4554434120496E646976696475616C20436C61737341204341";
		String organizationClassA   = "307B310B300906035504061302434E31243022060355040A131B4E4554434120436572746966696361746520417574686F72697479311F301D060355040B13164F7267616E697A6174696F6E20436C61737341204341312530230603550403131C4E45544341204F7267616E697A6174696F6E20436C61737341204341";
		String serverClassA		    = "306F310B300906035504061302434E31243022060355040A131B4E4554434120436572746966696361746520417574686F7269747931193017060355040B131053657276657220436C61737341204341311F301D060355040313164E455443412053657276657220436C61737341204341";
		String codeSignClassB	    = "308189310B300906035504061302434E310E300C060355040A13054E455443413131302F060355040B1328436C617373422054657374696E6720616E64204576616C756174696F6E20436F64655369676E4341313730350603550403132E4E4554434120436C617373422054657374696E6720616E64204576616C756174696F6E20436F64655369676E4341";
		String individualClassB     = "30818D310B300906035504061302434E310E300C060355040A13054E4554434131333031060355040B132A436C617373422054657374696E6720616E64204576616C756174696F6E20496E646976696475616C434131393037060355040313304E4554434120436C617373422054657374696E6720616E64204576616C756174696F6E20496E646976696475616C4341";
		String serverClassB		    = "308185310B300906035504061302434E310E300C060355040A13054E45544341312F302D060355040B1326436C617373422054657374696E6720616E64204576616C756174696F6E205365727665724341313530330603550403132C4E4554434120436C617373422054657374696E6720616E64204576616C756174696F6E205365727665724341";
		String organizationClassB   = "308191310B300906035504061302434E310E300C060355040A13054E4554434131353033060355040B132C436C617373422054657374696E6720616E64204576616C756174696F6E204F7267616E697A6174696F6E4341313B3039060355040313324E4554434120436C617373422054657374696E6720616E64204576616C756174696F6E204F7267616E697A6174696F6E4341";
		String caL2					= "3052310B300906035504061302434E31243022060355040A0C1B4E4554434120436572746966696361746520417574686F72697479311D301B06035504030C14434353204E45544341204C322053756231204341";
		String caL1					= "3052310B300906035504061302434E31243022060355040A0C1B4E4554434120436572746966696361746520417574686F72697479311D301B06035504030C14434353204E45544341204C312053756231204341";
		String deviceL3				= "3054310B300906035504061302434E31243022060355040A0C1B4E4554434120436572746966696361746520417574686F72697479311F301D06035504030C16434353204E45544341204C3320446576696365204341";
		String individualL3			= "3058310B300906035504061302434E31243022060355040A0C1B4E4554434120436572746966696361746520417574686F726974793123302106035504030C1A434353204E45544341204C3320496E646976696475616C204341";
		String organizationL3		= "305A310B300906035504061302434E31243022060355040A0C1B4E4554434120436572746966696361746520417574686F726974793125302306035504030C1C434353204E45544341204C33204F7267616E697A6174696F6E204341";
		if(hexIssuer.equals(codeSignClassA)){
			return 12;
		}else if(hexIssuer.equals(codeSignClassB)){
			return 12;
		}else if(hexIssuer.equals(individualClassA)){
			return 9;
		}else if(hexIssuer.equals(individualClassB)){
			return 9;
		}else if(hexIssuer.equals(individualL3)){
			return 9;
		}else if(hexIssuer.equals(organizationClassA)){
			try{
				String[] cn = this.getCN();
				if(cn == null){
					return 6;
				}
				String o = this.getO();
				if(o==null){
					return 8;
				}
				if(cn.length!=1){
					return 8;
				}
				if(!cn[0].equals(o)){
					return 8;
				}
				return 6;
			}catch (Exception e) {
				return 0;
			}
		}else if(hexIssuer.equals(organizationClassB)){
			try{
				String[] cn = this.getCN();
				if(cn == null){
					return 6;
				}
				String o = this.getO();
				if(o==null){
					return 8;
				}
				if(cn.length!=1){
					return 8;
				}
				if(!cn[0].equals(o)){
					return 8;
				}
				return 6;
			}catch (Exception e) {
				return 0;
			}
		}else if(hexIssuer.equals(organizationL3)){
			try{
				String[] cn = this.getCN();
				if(cn == null){
					return 6;
				}
				String o = this.getO();
				if(o==null){
					return 8;
				}
				if(cn.length!=1){
					return 8;
				}
				if(!cn[0].equals(o)){
					return 8;
				}
				return 6;
			}catch (Exception e) {
				return 0;
			}
		}else if(hexIssuer.equals(caL2) || hexIssuer.equals(caL1)){
			try{
				String[] cn = this.getCN();
				if(cn == null){
					return 6;
				}
				String o = this.getO();
				if(o==null){
					return 9;
				}
				if(cn.length!=1){
					return 8;
				}
				if(!cn[0].equals(o)){
					return 8;
				}
				return 6;
			}catch (Exception e) {
				return 0;
			}
		}else if(hexIssuer.equals(serverClassA)){
			return 10;
		}else if(hexIssuer.equals(serverClassB)){
			return 10;
		}else if(hexIssuer.equals(deviceL3)){
			return 10;
		}else{
			return 0;
		}
	}
	
	@Override
	public int verify(int config) throws PkiException{
		if((config&1) != 0){
			throw new UnsupportedException("unsupport verify revoke");
		}
		X509Certificate[] certPath = this.buildCertPath();
		X509CertificatePathValidator validator = new X509CertificatePathValidator();
		validator.setVerifier(new JCEVerifier());
		// Extensions that JCEPki lists to ignore are handed to the validator.
		validator.addExtensionProcessor(pki.getIgnoreExtension());
		net.belrerix.pki.encoding.asn1.pki.X509Certificate[] certs = new net.belrerix.pki.encoding.asn1.pki.X509Certificate[certPath.length];
		for(int i=0;i<certPath.length;i++){
			certs[i] = new net.belrerix.pki.encoding.asn1.pki.X509Certificate(certPath[i].derEncode());
		}
		validator.verify(certs);
		return 1;
	}
	@Override
	public RevokeInfo getRevokeInfo()throws PkiException{
		return revokeInfo;
	}
	@Override
	public X509Certificate[] buildCertPath()throws PkiException{
		X509CertificatePathBuilder builder = new X509CertificatePathBuilder();
		// Only one path is requested, and the first result is the one used.
		builder.setMaxPathCount(1);
		java.util.ArrayList<String> rootCerts = pki.getRootCerts();
		if(rootCerts == null || rootCerts.size() == 0){
			throw new PkiException("no root cert");
		}
		// Root certificates that fail to parse are skipped silently; only an empty or null list
		// throws.
		for(int i = 0;i<rootCerts.size();i++){
			try{
				builder.addRootCert(new net.belrerix.pki.encoding.asn1.pki.X509Certificate(rootCerts.get(i)));
			}catch(PkiException e){}
		}
		java.util.ArrayList<String> caCerts = pki.getCACerts();
		if(caCerts!=null){
			// The CA list is optional, and unparsable entries are skipped in the same way.
			for(int i = 0;i<caCerts.size();i++){
				try{
					builder.addCACert(new net.belrerix.pki.encoding.asn1.pki.X509Certificate(caCerts.get(i)));
				}catch(PkiException e){}
			}
		}
		java.util.ArrayList<net.belrerix.pki.encoding.asn1.pki.X509Certificate[]> certPaths = builder.build(cert);
		if(certPaths.size()==0){
			throw new PkiException("build cert path fail");
		}
		net.belrerix.pki.encoding.asn1.pki.X509Certificate[] certs = certPaths.get(0);
		X509Certificate[] certPath = new X509Certificate[certs.length];
		for(int i = 0;i<certs.length;i++){
			// Each path member is wrapped afresh from its DER, so none of them carries a private
			// key, including the one for this certificate.
			certPath[i] = new JCEX509Certificate(pki,certs[i].derEncode());
		}
		return certPath;
	}
	@Override
	public byte[] computeThumbprint(String algorithm)throws PkiException{
		byte[] der = derEncode();
		IHash hashObj = null;
		try{
			hashObj = pki.getHashObject(algorithm);
			hashObj.update(der, 0, der.length);
			return hashObj.doFinal();
		}finally{
			// Runs even when hashing throws. If getHashObject itself threw, hashObj is still null
			// and the instanceof test skips the free call.
			if(hashObj instanceof Freeable){
				((Freeable)hashObj).free();
			}
		}
	}
	/**
	 * Walks RDNs from the last to the first, which sets the order of results for every attribute
	 * getter.
	 */
	private void getAttribute(java.util.List<String> list,X500Name dn,String oid)throws PkiException{
		int count = dn.size();
		for(int i= count-1;i>=0;i--){
			getAttribute(list,dn.get(i),oid);
		}
	}
	private void getAttribute(java.util.List<String> list,RelativeDistinguishedName rdn,String oid)throws PkiException{
		int count = rdn.size();
		for(int i= 0;i<count;i++){
			getAttribute(list,rdn.get(i),oid);
		}
	}
	private void getAttribute(java.util.List<String> list,AttributeTypeAndValue attr,String oid)throws PkiException{
		// Compares the OID strings exactly, and every matching value in an RDN is added.
		if(attr.getType().equals(oid)){
			list.add(attr.getStringValue());
		}
	}
	private String getAttributeString(X500Name dn,String oid)throws PkiException{
		java.util.List<String> list = new ArrayList<String>();
		getAttribute(list,dn,oid);
		if(list.size() == 0){
			return null;
		}
		return list.get(0);
	}
	private String[] getAttributeStringArray(X500Name dn,String oid)throws PkiException{
		java.util.List<String> list = new ArrayList<String>();
		getAttribute(list,dn,oid);
		if(list.size() == 0){
			return null;
		}
		return list.toArray(new String[0]);
	}
	private Extension getExtension(String oid) throws PkiException{
		Extensions exts = cert.getExtensions();
		if(exts == null){
			return null;
		}
		return exts.get(oid);
	}

	private void getEmailInGeneralNames(java.util.List<String> list,
			GeneralNames gns) throws PkiException {
		int count = gns.size();
		for(int i = 0;i<count;i++){
			getEmailInGeneralName(list,gns.get(i));
		}
	}
	private void getEmailInGeneralName(java.util.List<String> list,
			GeneralName gn) throws PkiException {
		// Only rfc822Name entries are collected; other GeneralName kinds are skipped.
		if(gn.getType() == 1){//rfc822Name
			list.add(gn.getRFC822Name());
		}
	}
	private void getEmailInSubjectAltName(java.util.List<String> list)throws PkiException{
		Extension ext = getExtension("2.5.29.17");
		if(ext == null){
			return;
		}
		// The cast assumes the SAN extension decodes to a GeneralNamesExtension.
		GeneralNamesExtension gnsExt = (GeneralNamesExtension) ext.getExtensionObject();
		getEmailInGeneralNames(list,gnsExt.getGeneralNames());
	}
	private void getDNSInGeneralNames(java.util.List<String> list,
			GeneralNames gns) throws PkiException {
		int count = gns.size();
		for(int i = 0;i<count;i++){
			getDNSInGeneralName(list,gns.get(i));
		}
	}
	private void getDNSInGeneralName(java.util.List<String> list,
			GeneralName gn) throws PkiException {
		if(gn.getType() == 2){//dns
			list.add(gn.getDNSName());
		}
	}
	private void getDNSInSubjectAltName(java.util.List<String> list)throws PkiException{
		Extension ext = getExtension("2.5.29.17");
		if(ext == null){
			return;
		}
		GeneralNamesExtension gnsExt = (GeneralNamesExtension) ext.getExtensionObject();
		getDNSInGeneralNames(list,gnsExt.getGeneralNames());
	}
	
	private void getIPInGeneralNames(java.util.List<String> list,
			GeneralNames gns) throws PkiException {
		int count = gns.size();
		for(int i = 0;i<count;i++){
			getIPInGeneralName(list,gns.get(i));
		}
	}
	private void getIPInGeneralName(java.util.List<String> list,
			GeneralName gn) throws PkiException {
		// Only iPAddress entries are formatted; other kinds are skipped.
		if(gn.getType() == 7){//ip
			byte[] ip = gn.getIPAddress();
			StringBuilder builder = new StringBuilder();
			if(ip.length == 4){
				// Java bytes are signed, so 256 is added to negative values; for example byte 0xC0
				// reads as -64 and is printed as 192.
				int value = ip[0];
				if(value<0){
					value += 256;
				}
				builder.append(value);
				builder.append(".");
				
				value = ip[1];
				if(value<0){
					value += 256;
				}
				builder.append(value);
				builder.append(".");
				
				value = ip[2];
				if(value<0){
					value += 256;
				}
				builder.append(value);
				builder.append(".");
				
				value = ip[3];
				if(value<0){
					value += 256;
				}
				builder.append(value);
				
				list.add(builder.toString());
			}else if(ip.length == 16){
				String hex = Hex.encode(true, ip);
				char[] chs = hex.toCharArray();
				int i = 0;
				// The loop stops before the last pair, which is appended after the loop so that no
				// colon trails the result.
				for(i = 0;i<chs.length-2;i+=2){
					builder.append(chs[i]);
					builder.append(chs[i+1]);
					builder.append(":");
				}
				builder.append(chs[i]);
				builder.append(chs[i+1]);
				list.add(builder.toString());
			}else{
				// Any other length aborts the whole getIP call, and getCertClass with it.
				throw new PkiException("bad ip");
			}
			
		}
	}
	private void getIPInSubjectAltName(java.util.List<String> list)throws PkiException{
		Extension ext = getExtension("2.5.29.17");
		if(ext == null){
			return;
		}
		GeneralNamesExtension gnsExt = (GeneralNamesExtension) ext.getExtensionObject();
		getIPInGeneralNames(list,gnsExt.getGeneralNames());
	}
	
	private void getUPNInGeneralNames(java.util.List<String> list,
			GeneralNames gns) throws PkiException {
		int count = gns.size();
		for(int i = 0;i<count;i++){
			getUPNInGeneralName(list,gns.get(i));
		}
	}
	private void getUPNInGeneralName(java.util.List<String> list,
			GeneralName gn) throws PkiException {
		if(gn.getType() == 0){//other name
			OtherName otherName = gn.getOtherName();
			if(otherName.getType().equals("1.3.6.1.4.1.311.20.2.3")){//upn
				// The UPN value is converted to a UTF8String; a value of another type makes the
				// conversion fail.
				UTF8String utf8 = (UTF8String)otherName.getValue().to(UTF8StringType.getInstance());
				list.add(utf8.getString());
			}	
		}
	}
	private void getUPNInSubjectAltName(java.util.List<String> list)throws PkiException{
		Extension ext = getExtension("2.5.29.17");
		if(ext == null){
			return;
		}
		GeneralNamesExtension gnsExt = (GeneralNamesExtension) ext.getExtensionObject();
		getUPNInGeneralNames(list,gnsExt.getGeneralNames());
	}
	@Override
	public JCEX509Certificate dup(){
		return this;
	}
}
