/*
 * Decodes, builds and re-encodes a SignedAndEnvelopedData structure, either bare or wrapped in a
 * ContentInfo, and can decrypt and verify it. Every constructor stores the bare inner structure,
 * loads its signer infos and rejects any signer info that carries signed or unsigned attributes.
 * To decrypt, callers first set a symmetric decrypter, a verifier and either one
 * certificate/private key or an iterator of them, optionally adding extra signing certificates,
 * then call decryptAndVerify. That call recovers the content key from the recipient infos,
 * decrypts the content and each signature with it, and verifies every signature against a matching
 * certificate. It records the decryption certificate and the signer certificates for the getters
 * that follow.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.InstanceOfType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.SymEncrypter;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKey;

/**
 * this class encode or decode SignedAndEnvelopedData
 * 
 *
 */
public class SignedAndEnvelopedData {
	
	/**
	 * Both ASN.1 types are fetched by name once per class; type matches the bare structure,
	 * contentInfoType the wrapper holding an OID and a "value" field.
	 */
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("SignedAndEnvelopedData");
	private static final InstanceOfType contentInfoType = (InstanceOfType)ASN1TypeManager.getInstance().get("ContentInfo");
	/**
	 * Always the unwrapped structure, so every getValue path below is relative to the bare
	 * SignedAndEnvelopedData.
	 */
	private ASN1Data signedAndEnvelopedData;
	private boolean isContentInfo;
	/**
	 * Set from the wrapper OID when decoding (OID gives false, SM2_OID gives true); bare input
	 * leaves it false unless the part constructor passes true.
	 */
	private boolean isQ7 = false;
	/**
	 * Filled by initSignerInfos in encoded order; getSignerInfos hands out this same list, so
	 * changes to it affect verification.
	 */
	private ArrayList<SignerInfo> signerInfos = new ArrayList<SignerInfo>();
	/**
	 * decryptSymKey consumes this iterator and never resets it, so a later decryptAndVerify call
	 * resumes after the last candidate taken.
	 */
	private Iterator<X509CertificateAndPrivateKey> cpkit;
	private X509CertificateAndPrivateKey cpk;
	private SymEncrypter symDecrypter;
	/**
	 * Certificate whose key recovered the content key; reset to null when decryption or
	 * verification fails.
	 */
	private X509Certificate encCert;
	private Verifible verifier;
	/**
	 * Fallback signing certificates, searched only after the certificates embedded in the
	 * structure.
	 */
	private ArrayList<X509Certificate> addSignCertList = new ArrayList<X509Certificate>();
	/**
	 * Appended in signer order by decryptAndVerify, so entry i is the certificate that verified
	 * signer info i; cleared on failure.
	 */
	private ArrayList<X509Certificate> signCertList = new ArrayList<X509Certificate>();
	
	public static final String OID = "1.2.840.113549.1.7.4";
	
	private static final String SM2_OID = "1.2.156.10197.6.1.4.2.4";
	
	/**
	 * the constructor of SignedAndEnvelopedData
	 * @param asnObject
	 * @throws PkiException if asnObject is not a SignedAndEnvelopedData
	 */
	public SignedAndEnvelopedData(Sequence asnObject) throws PkiException{
		// Wrapped input: the OID picks isQ7, any other OID is rejected, and the inner "value"
		// sequence replaces the parameter.
		if(contentInfoType.match(asnObject)){
			String oid = ((net.belrerix.pki.encoding.asn1.ObjectIdentifier)asnObject.get(0)).getString();
			if(oid.equals(OID))
				isQ7 = false;
			else if(oid.equals(SM2_OID))
				isQ7 = true;
			else
				throw new PkiException("not SignedAndEnvelopedData");
			asnObject = (Sequence)asnObject.get("value");
			isContentInfo = true;
		}
		else if(type.match(asnObject)){
			isContentInfo = false;
		}
		else{
			throw new PkiException("bad SignedData");
		}
		// Signer infos must be loaded before the check, since the check walks the loaded list.
		signedAndEnvelopedData = new ASN1Data("SignedAndEnvelopedData", asnObject);
		initSignerInfos();
		checkSignedAndEnvelopedData();
	}

	/**
	 * build a SignedAndEnvelopedData from its parts
	 * @param version
	 * @param recipientInfos
	 * @param digestAlgorithms
	 * @param encryptedContentInfo
	 * @param certificates
	 * @param crls
	 * @param signerInfos
	 * @throws PkiException
	 */
	public SignedAndEnvelopedData(
			int version,
			RecipientInfos recipientInfos,
			AlgorithmIdentifiers digestAlgorithms,
			EncryptedContentInfo encryptedContentInfo,
			CertificateSet certificates,
			RevocationInfoChoices crls,
			SignerInfos signerInfos) throws PkiException{
		// Delegates with isQ7 false, so getContentInfo later wraps the result with OID.
		this(version, recipientInfos, digestAlgorithms, encryptedContentInfo, certificates, crls, signerInfos, false);
	}
	
	public SignedAndEnvelopedData(
			int version,
			RecipientInfos recipientInfos,
			AlgorithmIdentifiers digestAlgorithms,
			EncryptedContentInfo encryptedContentInfo,
			CertificateSet certificates,
			RevocationInfoChoices crls,
			SignerInfos signerInfos,
			boolean isQ7) throws PkiException{
		
		// These four parts are required; certificates and crls may be null and are then left out.
		if(recipientInfos == null) throw new PkiException("no recipientInfos");
		if(digestAlgorithms == null) throw new PkiException("no digestAlgorithms");
		if(encryptedContentInfo == null) throw new PkiException("no encryptedContentInfo");
		if(signerInfos == null) throw new PkiException("no signerInfos");
		
		// Elements are added in the type's field order: version, recipientInfos, digestAlgorithms,
		// encryptedContentInfo, optional [0] certificates, optional [1] crls, signerInfos.
		Sequence data = new Sequence(type);
		data.add(new net.belrerix.pki.encoding.asn1.Integer(version));
		data.add(recipientInfos.getASN1Object());
		data.add(digestAlgorithms.getASN1Object());
		data.add(encryptedContentInfo.getASN1Object());
		// 128 = context-specific tag class
		if(certificates != null)
			data.add(new TaggedValue(128, 0, true, certificates.getASN1Object()));
		if(crls != null)
			data.add(new TaggedValue(128, 1, true, crls.getASN1Object()));
		data.add(signerInfos.getASN1Object());
		isContentInfo = false;
		this.isQ7 = isQ7;
		// The built structure goes through the same signer-info load and attribute check as
		// decoded input.
		signedAndEnvelopedData = new ASN1Data("SignedAndEnvelopedData", data);
		initSignerInfos();
		checkSignedAndEnvelopedData();
	}
	
	/**
	 * the constructor of SignedAndEnvelopedData
	 * @param buf
	 * @throws PkiException if the encoding is invalid
	 */
	public SignedAndEnvelopedData(byte[] buf) throws PkiException{
		// buf.length is read before init runs, so a null buf raises NullPointerException instead
		// of PkiException.
		init(buf, 0, buf.length);
	}
	
	/**
	 * the constructor of SignedAndEnvelopedData
	 * @param buf
	 * @param offset
	 * @param length 
	 * @throws PkiException
	 */
	public SignedAndEnvelopedData(byte[] buf, int offset, int length) throws PkiException{
		init(buf, offset, length);
	}
	
	/**
	 * create SignedAndEnvelopedData instance from encoded
	 * @param buf
	 * @return SignedAndEnvelopedData instance
	 * @throws PkiException
	 */
	public static SignedAndEnvelopedData decode(byte[] buf) throws PkiException{
		return new SignedAndEnvelopedData(buf);
	}
	
	private void init(byte[] buf, int offset, int length) throws PkiException{
		// Range check on the slice; for example, offset 10 and length 5 on a 12-byte buffer fail
		// at the next test because 15 > 12.
		if(buf == null || offset<0 || length<=0){
			throw new PkiException("bad input param");
		}
		
		if(offset+length > buf.length) {
			throw new PkiException("bad input param");
		}
		
		ASN1Object data = null;
		// The ContentInfo form is tried first; a decoding failure returns null here and the bytes
		// are retried as the bare type.
		data = decodeContentInfo(buf, offset, length);
		if (data != null) {

			// Element 0 of the wrapper is the content-type OID; it decides isQ7 exactly as in the
			// Sequence constructor.
			String oid = ((net.belrerix.pki.encoding.asn1.ObjectIdentifier) ((Sequence) data).get(0)).getString();
			if (oid.equals(OID))
				isQ7 = false;
			else if (oid.equals(SM2_OID))
				isQ7 = true;
			else
				throw new PkiException("not SignedData");

			signedAndEnvelopedData = new ASN1Data("SignedAndEnvelopedData", (Sequence)((Sequence) data).get("value"));
			isContentInfo = true;
		} else {
			// A null result and a thrown PkiException both abort construction.
			data = ASN1Object.decode(buf, offset, length, type);
			if (data == null) {
				throw new PkiException("bad  SignedData encode");
			}
			signedAndEnvelopedData = new ASN1Data("SignedAndEnvelopedData", (Sequence)data);
			isContentInfo = false;
		}
		
		initSignerInfos();
		checkSignedAndEnvelopedData();
	}
	
	/**
	 * Only PkiException is swallowed, so init can fall back to the bare form; other exceptions
	 * still propagate.
	 */
	private Sequence decodeContentInfo(byte[] buf, int offset, int length){
		try{
			return (Sequence)ASN1Object.decode(buf, offset, length, contentInfoType);
		}catch(PkiException e){
			return null;
		}
	}
	
	private void initSignerInfos() throws PkiException{
		// signerInfos is a required field; its absence fails construction.
		ASN1Object object = signedAndEnvelopedData.getValue("signerInfos");
		if(object == null) throw new PkiException("get signerInfos fail");
		SignerInfos si = new SignerInfos((SetOf)object);
		int count = si.size();
		// List index i becomes the signer number used in decryptAndVerify and getSignCert.
		for(int i=0; i<count; i++)
			signerInfos.add(si.get(i));
	}
	
	private void checkSignedAndEnvelopedData() throws PkiException{
		// Any signer info with signed or unsigned attributes makes the whole object invalid.
		for(SignerInfo si : signerInfos) {
			if(si.getSignedAttrs() != null) throw new PkiException("SignedAndEnvelopedData has authenticatedAttributes");
			if(si.getUnsignedAttrs() != null) throw new PkiException("SignedAndEnvelopedData has unauthenticatedAttributes");
		}
	}
	
	/**
	 * get the version of SignedAndEnvelopedData
	 * @return
	 * @throws PkiException
	 */
	public int getVersion() throws PkiException{
		ASN1Object object = signedAndEnvelopedData.getValue("version");
		if(object == null) throw new PkiException("get version fail");
		return ((net.belrerix.pki.encoding.asn1.Integer)object).getIntegerValue();
	}
	
	/**
	 * get the recipientinfos
	 * @return
	 * @throws PkiException
	 */
	public RecipientInfos getRecipientInfos() throws PkiException{
		ASN1Object object = signedAndEnvelopedData.getValue("recipientInfos");
		if(object == null) throw new PkiException("get recipientInfos fail");
		return new RecipientInfos((SetOf)object);
	}
	
	/**
	 * get the DigestAlgorithms
	 * @return
	 * @throws PkiException 
	 */
	public AlgorithmIdentifiers getDigestAlgorithms() throws PkiException{
		ASN1Object object = signedAndEnvelopedData.getValue("digestAlgorithms");
		if(object == null) throw new PkiException("get digestAlgorithms fail");
		return new AlgorithmIdentifiers((SetOf)object);
	}

	/**
	 * get the getEncryptedContentInfo
	 * @return
	 * @throws PkiException
	 */
	public EncryptedContentInfo getEncryptedContentInfo() throws PkiException{
		ASN1Object object = signedAndEnvelopedData.getValue("encryptedContentInfo");
		if(object == null) throw new PkiException("get encryptedContentInfo fail");
		return new EncryptedContentInfo((Sequence)object);
	}
	
	
	/**
	 * get the Certificates
	 * @return
	 * @throws PkiException 
	 */
	public CertificateSet getCertificates() throws PkiException{
		// The ".value" path reads the set inside the [0] tag; an absent optional field yields null
		// rather than an exception.
		ASN1Object object = signedAndEnvelopedData.getValue("certificates.value");
		if(object == null) return null;
		return new CertificateSet((SetOf)object);
	}
	
	/**
	 * get the Crls
	 * @return
	 * @throws PkiException
	 */
	public RevocationInfoChoices getCrls() throws PkiException{
		// Same as certificates, for the optional [1] crls field.
		ASN1Object object = signedAndEnvelopedData.getValue("crls.value");
		if(object == null) return null;
		return new RevocationInfoChoices((SetOf)object);
	}

	 /**
	 * get the signerinfo of every signner
	 * @return <SignerInfo>
	 * @throws PkiException
	 */
	public ArrayList<SignerInfo> getSignerInfos() throws PkiException{
		return signerInfos;
	}
	 
	/**
	 * whether this data is Content Info
	 * @return a bool value
	 */
	public boolean isContentInfo(){
		return isContentInfo;
	}
	
	/**
	 * True when the wrapper OID was SM2_OID or the part constructor was given true.
	 */
	public boolean isQ7(){
		return isQ7;
	}
	
	/**
	 * get the ASN.1 type of SignedAndEnvelopedData
	 * @return
	 */
	public static SequenceType getASN1Type(){
		return type;
	}
	
	/**
	 * The key pair must carry a private-key decrypter; a null cpk throws NullPointerException.
	 * This pair is tried before any candidates from setCertAndPrivKeys.
	 */
	public void setCertAndPrivKey(X509CertificateAndPrivateKey cpk) throws PkiException{
		if(cpk.getPrivateKeyDecrypter() == null)
			throw new PkiException("no PrivateKeyDecrypter");
		this.cpk = cpk;
	}
	
	/**
	 * set the candidate certs and privateKeys used to decrypt
	 * @param it
	 * @throws PkiException
	 */
	public void setCertAndPrivKeys(Iterator<X509CertificateAndPrivateKey> it) throws PkiException{
		this.cpkit = it;
	}
	
	/**
	 * One object decrypts both the content and every encrypted signature.
	 */
	public void setSymEncrypter(SymEncrypter exchanger) throws PkiException{
		this.symDecrypter = exchanger;
	}

	public void setVerifyImplement(Verifible verifier){
		this.verifier = verifier;
	}
	
	public void addSignCert(X509Certificate xcert) throws PkiException{
		addSignCertList.add(xcert);
	}
	
	/**
	 * All collaborators are checked before any decoding or key recovery starts.
	 */
	public byte[] decryptAndVerify() throws PkiException{
		if(symDecrypter == null) throw new PkiException("symDecrypter is null");
		if(cpk == null && cpkit == null) throw new PkiException("certAndPrivKey and certAndPrivKeys are both null");
		if(verifier == null) throw new PkiException("verifier is null");
		
		EncryptedContentInfo encryptedContentInfo = getEncryptedContentInfo();
		if(!encryptedContentInfo.hasEncryptedContent()) throw new PkiException("no EncryptedContent");
		
		// decryptSymKey runs outside the try, so its failure does not reach the cleanup below; it
		// also leaves encCert unset.
		byte[] skey  = decryptSymKey();
		try{
			
			// The decrypted plaintext is the data every signature is verified over and the value
			// returned.
			byte[] data = encryptedContentInfo.decrypt(skey, symDecrypter); //decrypt content
			
			AlgorithmIdentifier contentEncryptAlg = getEncryptedContentInfo().getContentEncryptionAlgorithm();	
			
			int count = signerInfos.size();
			for(int i=0; i<count; i++) {
				SignerInfo signerInfo = signerInfos.get(i);
				AlgorithmIdentifier savedSignAlg = signerInfo.getTrueSignatureAlgorithm();

				byte[] cipherSignature = signerInfo.getSignature();

				// Stored signatures are encrypted with the same content key and algorithm, so each
				// is decrypted before verification.
				byte[] trueSignature = symDecrypter.cipher(false, skey, contentEncryptAlg, cipherSignature, 0, cipherSignature.length);
				
				// Throws when no certificate matches, which fails the whole call.
				X509Certificate certificate = getSignCert(i, signerInfo);
				
				if (!verifier.verify(certificate.getSubjectPublicKeyInfo().getPublicKey(), savedSignAlg, data, 0, data.length, trueSignature)) {
					throw new PkiException("verify signerinfo: " + i + " fail");
				}
				// Added only after its signature verifies, keeping entry i aligned with signer i.
				signCertList.add(certificate);
			}
			
			return data;
		}catch(PkiException e){
			// Partial results are discarded so getDecryptCert and getSignCert report nothing after
			// a failure.
			signCertList.clear();
			encCert = null;
			throw e;
		}finally{
			// The content key is zeroed on success and failure alike; the returned plaintext is a
			// separate array.
			Arrays.fill(skey, (byte)0x00);
		}
	}
	
	private byte[] decryptSymKey() throws PkiException{
		RecipientInfos ris = getRecipientInfos();
		byte[] skey = null;
		
		// A null result from ris.decrypt means this key pair matched no recipient, so the iterator
		// is tried next.
		if(cpk != null){
			skey = ris.decrypt(cpk, null, null);
			if(skey != null) {
				encCert = cpk.getCert();
				return skey;
			}
		}
		
	
		if(cpkit != null){
			while(cpkit.hasNext()){
				X509CertificateAndPrivateKey c = cpkit.next();
				skey = ris.decrypt(c, null, null);
				if(skey != null){
					encCert = c.getCert();
					return skey;
				}
			}
		}

		// Reached when neither the single key pair nor any iterator candidate yields the content
		// key.
		throw new PkiException("no match cert");
	}
	
	
	/**
	 * Embedded certificates are searched first, then those from addSignCert; the first certificate
	 * the signer info matches wins.
	 */
	private X509Certificate getSignCert(int ei, SignerInfo ei_signerinfo) throws PkiException{
		CertificateSet cs = getCertificates();
		if(cs != null){
			for(X509Certificate certificate : cs.getX509PublicKeyCerts()) {
				if(ei_signerinfo.match(certificate, null))
					return certificate;
			}
		}
		
		for(X509Certificate certificate : addSignCertList) {
			if(ei_signerinfo.match(certificate, null))
				return certificate;
		}
		
		throw new PkiException("no match cert in signerinfo:"+ei);
	}
	
	public X509Certificate getDecryptCert(){
		return encCert;
	}
	
	public int getSignerInfoCount() throws PkiException{
		return signerInfos.size();
	}
	
	public X509Certificate getSignCert(int i) {
		// Returns null for an out-of-range index, including any index before a successful
		// decryptAndVerify.
		if(i<0 || i>=signCertList.size()) return null;
		return signCertList.get(i);
	}
	
	/**
	 * encode the structure to DER encoding
	 * @return encoded data
	 * @throws PkiException
	 */
	public byte[] encode(boolean encodeAsContentInfo) throws PkiException{
		// The flag is independent of isContentInfo, so bare input can be emitted wrapped and
		// wrapped input emitted bare.
		if(encodeAsContentInfo){
			return getContentInfo().encode();
		}
		else{
			return signedAndEnvelopedData.encode();
		}
	}
	
	/**
	 * get the content info
	 * @return
	 * @throws PkiException
	 */
	public Sequence getContentInfo() throws PkiException{
		// A new wrapper is built on each call; its OID comes from isQ7 and the inner structure
		// goes under tag [0].
		Sequence asn = new net.belrerix.pki.encoding.asn1.Sequence(contentInfoType);
		if(isQ7)
			asn.add(new net.belrerix.pki.encoding.asn1.ObjectIdentifier(SM2_OID));
		else
			asn.add(new net.belrerix.pki.encoding.asn1.ObjectIdentifier(OID));
		
		asn.add(new net.belrerix.pki.encoding.asn1.TaggedValue(128, 0, false, signedAndEnvelopedData.getValue()));
		
		return asn;
	}
	
}
