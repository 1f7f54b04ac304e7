package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.Unknown;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.PrivateKeyDecrypter;
import net.belrerix.pki.encoding.asn1.pki.PublicKeyEncrypter;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
 * The KeyTransRecipientInfo type represents the recipient information for key
 * management techniques that transport keys.
 * <table summary="" border="1">
 * <tr> <td> Item </td>         <td> Type </td>              <td> Field </td> </tr>
 * <tr> <td> Version </td>      <td> int </td>               <td> getVersion() </td> </tr>
 * <tr> <td> Rid </td>          <td> RecipientIdentifier </td> <td> getRid() </td> </tr>
 * <tr> <td> Key Encrypt Alg Id </td>   <td> AlgorithmIdentifier </td> <td> getKeyEncryptionAlgorithm() </td> </tr>
 * <tr> <td> Encrypted Key </td>       <td> byte[] </td> <td> getEncryptedKey() </td> </tr>
 * </table>
 * <p>
 */
public final class KeyTransRecipientInfo {
	
    /**
     * Schema shared by every instance. Matching, decoding and building new sequences all check
     * against it.
     */
    private static final SequenceType type;
    
    static {
	 	// Looked up once by registered name when the class loads. The cast assumes the registry
	 	// holds a sequence type under this name.
	 	type = (SequenceType) ASN1TypeManager.getInstance().get("KeyTransRecipientInfo");
	} 
	
    /**
     * The wrapped sequence. The getters read its fields by position, from index 0 to 3.
     */
    private Sequence seq;
    

    /**
     * Creates a KeyTransRecipientInfo instance with the given ASN1 object.
     * <p>
     *
     * @param seq a ASN1 object that ASN1Type is KeyTransRecipientInfo
     * @exception PkiException if the ASN1 object does not match ASN1Type
     */
    public KeyTransRecipientInfo(Sequence seq) throws PkiException {
    	// Rejects a sequence of a different shape, so the positional casts in the getters hold for
    	// wrapped input.
    	if (!type.match(seq)){
    		throw new PkiException("not KeyTransRecipientInfo");
    	}
    	this.seq = seq;
    }


    private KeyTransRecipientInfo(byte[] encoding) throws PkiException {
		// Decoding against the schema validates the structure, so no separate match call is
		// needed.
		this.seq = (Sequence)ASN1Object.decode(encoding, type);
     }

    

    /**
     * Creates a KeyTransRecipientInfo instance by decoding from
     * the DER encoding of the KeyTransRecipientInfo.
     * <p>
     *
     * @param encoding the DER encoding of the KeyTransRecipientInfo
     * @exception PkiException if the DER encoding is invalid
     */
    public static KeyTransRecipientInfo decode(byte[] encoding) throws PkiException {
        return new KeyTransRecipientInfo(encoding);
    }

    
    /**
     * Creates a KeyTransRecipientInfo instance with rid, keyEncryptionAlgorithm
     * and encryptedKey.
     * <p>
     * @param version The version number
     * @param rid RecipientIdentifier instance
     * @param keyEncryptionAlgorithm The key encryption algorithm
     * @param encryptedKey The encrypted key
     * @exception PkiException if rid is null, or keyEncryptionAlgorithm is null,
     *                                                  or encryptedKey is null
     */    
    public KeyTransRecipientInfo(int version,
			       RecipientIdentifier rid, 
			       AlgorithmIdentifier keyEncryptionAlgorithm,
			       byte[] encryptedKey) throws PkiException {
		
		init(version, rid, keyEncryptionAlgorithm, encryptedKey);
    }
    
    /**
     * Shared by both building constructors. The four adds must stay in schema order, because the
     * getters read by index.
     */
    private void init(int version, RecipientIdentifier rid, AlgorithmIdentifier keyEncryptionAlgorithm,
			       byte[] encryptedKey) throws PkiException {
    	if (rid == null){
    		throw new PkiException("rid is null");
    	}
		if (keyEncryptionAlgorithm == null){
    		throw new PkiException("keyEncryptionAlgorithm is null");
    	}
    	if (encryptedKey == null){
    		throw new PkiException("encryptedKey is null");
    	}
    	
		seq = new Sequence(type);	
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(version));
		seq.add(rid.getASN1Object());
		seq.add(keyEncryptionAlgorithm.getASN1Object());
		seq.add(new OctetString(encryptedKey));
    }
    
    /**
     * Creates a KeyTransRecipientInfo instance by using the given 
     * recipient identifier X.509 certificate to encrypte the provided content-encryption key.
     * <p>
     * @param certIdType The recipient identifier type
     * @param cert The recipient identifier X.509 certificate
     * @param key The content-encryption key
     * @param publicKeyEncrypter A PublicKeyEncrypter instance
     * 
     * @exception PkiException if the <code>publicKeyEncrypter</code> is null, or the operation fails 
     */
    public KeyTransRecipientInfo(int certIdType,
							 X509Certificate cert,
							 byte [] key,
							 PublicKeyEncrypter publicKeyEncrypter
							 ) throws PkiException {
		
		if (publicKeyEncrypter == null){
    		throw new PkiException("publicKeyEncrypter is null");
    	}
		RecipientIdentifier recipientId = new RecipientIdentifier(certIdType, cert);
		// Derived before encrypting because the encrypter must use the same algorithm that is
		// stored in the result.
		AlgorithmIdentifier keyEncryptionAlgorithm = getKeyEncryptionAlgorithm(cert);
		byte[] encryptedKey = publicKeyEncrypter.encrypt(cert.getSubjectPublicKeyInfo().getPublicKey(), 
	           keyEncryptionAlgorithm, key, 0, key.length); 
		
		// issuerAndSerialNumber gives version 0, subjectKeyIdentifier version 2
		int version;
		// Any certIdType other than 1 gives version 2.
		if (certIdType == 1)
			version = 0;
		else
			version = 2;
		init(version, recipientId, keyEncryptionAlgorithm, encryptedKey);
    }
    
  
    /**
     * Maps the certificate's public-key algorithm to a key encryption algorithm. Only two cases
     * are accepted. Any other key, or an EC key with a different curve parameter, throws.
     */
    private AlgorithmIdentifier getKeyEncryptionAlgorithm(X509Certificate cert) throws PkiException {

    	AlgorithmIdentifier spkiAlgo = cert.getSubjectPublicKeyInfo().getAlgorithm();

    	String oid = spkiAlgo.getOid();
    	// This OID is carried over unchanged, with NULL parameters.
    	if (oid.equals("1.2.840.113549.1.1.1")){
    		return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(oid);
    	}

    	if (oid.equals("1.2.840.10045.2.1")) {
    		ASN1Object param = spkiAlgo.getParam();
    		// The parameter may arrive already decoded as an identifier or still undecoded. Both
    		// paths compare against the same OID.
    		if (param instanceof ObjectIdentifier){
    			oid = ((ObjectIdentifier)param).getString();
    			if (oid.equals("1.2.156.10197.1.301")){
    				return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.156.10197.1.301.3");
    			}
    		} else if (param instanceof Unknown){
    			// An undecoded parameter is converted to an identifier first. The cast assumes the
    			// conversion either succeeds or throws.
    			oid = ((ObjectIdentifier)param.to(ObjectIdentifierType.getInstance())).getString();
    			if (oid.equals("1.2.156.10197.1.301")){
    				return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.156.10197.1.301.3");
    			}
    		} 

    	} 

    	throw new PkiException("unknown pubkey algorithm");

    }
    
    /**
     * Gets this KeyTransRecipientInfo's version number.
     * <p>
     *
     * @return the version number
     * @exception PkiException if this KeyTransRecipientInfo is corrupt
     */
    public int getVersion() throws PkiException {
		
		return ((net.belrerix.pki.encoding.asn1.Integer)seq.get(0)).getIntegerValue();
    }

    
    /**
     * Gets  the recipient identifier.
     * <p>
     *
     * @return the recipient identifier
     * @exception PkiException if this KeyTransRecipientInfo's rid is corrupt
     */
    public RecipientIdentifier getRid() throws PkiException {
		
		return new RecipientIdentifier((ASN1Object)seq.get(1));
    }
    
    /**
     * Gets the key encryption algorithm.
     * <p>
     *
     * @return the key encryption algorithm
     * @exception PkiException if this KeyTransRecipientInfo's keyEncrytionAlgorithm is corrupt
     */
    public AlgorithmIdentifier getKeyEncryptionAlgorithm() throws PkiException  {
		
		return new AlgorithmIdentifier((Sequence)seq.get(2));
    }


    /**
     * Gets the encrypted key.
     * <p>
     *
     * @return the encrypted key
     * @exception PkiException if this KeyTransRecipientInfo's encryptedKey is corrupt
     */
    public byte[] getEncryptedKey() throws PkiException  {
		
		/*
		EncryptedKey ::= OCTET STRING
		*/
		return ((OctetString)seq.get(3)).getValue();
		
    } 

    
    /**
     * Returns a DER-encoded ASN1 object of this KeyTransRecipientInfo.
     * <p>
     *
     * @return a DER-encoded ASN1 object
     */
    public Sequence getASN1Object() throws PkiException  {
		
    	// Returns the live sequence, not a copy. Changes to it change this instance.
    	return seq;
	}

    /**
	   * Checks whether the given certificate <code>x509</code> matches the KeyTransRecipientInfo
	   * instance.
   	   *<p>
	   * @param x509 the X509 certificate
	   * @return <code>true</code> if the certificate matches this instance;
	   *   <code>false</code> otherwise.
	   */

	  public boolean match(X509Certificate x509) {
		  // Any failure to decode the rid counts as no match rather than an error.
		  try {
			  
			  RecipientIdentifier ri = getRid();
		      return ri.match(x509);
		  }catch(PkiException e) {
			  return false;
		  }
		  
	  }

    
    /**
	 * Decrypts the encrypted key, returning the decrypted data.
	 * <p>
	 *
	 * @param  decrypter the decrypter that will decrypt the encrypted key
	 * @return the decrypted data
	 * @exception PkiException if an error occurs.
	 */
    public byte[] decrypt(PrivateKeyDecrypter decrypter) throws PkiException  {
		if (decrypter == null){
    		throw new PkiException("decrypter is null");
    	}

		byte[] cipher = getEncryptedKey();
		// Uses the algorithm stored in this structure, so a decoded instance decrypts with the
		// algorithm its sender chose.
		return decrypter.decrypt(getKeyEncryptionAlgorithm(), cipher, 0, cipher.length);

	}
	
    public static SequenceType getASN1Type() {
		return type;
	} 
}
