/*
 * Adapts a certificate already parsed by the library's ASN.1 layer to the JCE
 * java.security.cert.X509Certificate API. init copies the version, validity, serial, names,
 * signature, algorithm identifier, unique IDs, public key, key usage, basic constraints and
 * extension data into fields, so most getters just return a field. Certificates from other JCE
 * providers are first re-parsed from their DER encoding. Verification turns the signature
 * algorithm OID into a JCE name and runs java.security.Signature. For SM3withSM2 it falls back to
 * the library's own SM2/SM3 code when the provider lacks the algorithm or rejects the key.
 */
package net.belrerix.pki.jce.software;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.ECCPublicKey;
import net.belrerix.pki.algorithm.ecc.ECCSignature;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.BasicConstraintsExtension;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.NamedBitStringExtension;
import net.belrerix.pki.encoding.asn1.pki.SubjectPublicKeyInfo;

/**
 * Instances are not changed after init, except that a signature which failed to parse there is
 * fetched again in getSignature.
 */
final class X509Certificate extends java.security.cert.X509Certificate{
    
    /**
     * The parsed certificate behind this wrapper; getEncoded, toString, getSignature's retry and
     * getCert all read it.
     */
    private net.belrerix.pki.encoding.asn1.pki.X509Certificate cert;
    
    // Version
    private int version;
    
    // BEGIN
    // validity

    private Date notBefore;
    
    private Date notAfter;
    
    // serial number
    private BigInteger sn;
    
    // issuer
    private X500Principal issuer;
    
    // subject
    private X500Principal subject;
    
    /**
     * Null when reading the signature failed during init; getSignature tries again, but verify
     * uses this field directly.
     */
    private byte[] signature;
    
    /**
     * The to-be-signed bytes that verify feeds into Signature.update.
     */
    private byte[] tbs;
    
    /**
     * Dotted OID of the outer signature algorithm; getSigAlgName and verify map it to a JCE name.
     */
    private String signAlgoOid;
    
    /**
     * DER of the algorithm parameters, or null when the identifier carries none.
     */
    private byte[] signAlgoParam;
    
    /**
     * Null when the certificate has no issuerUniqueID field.
     */
    private boolean[] issuerUniqueID;
    
    /**
     * Null when the certificate has no subjectUniqueID field.
     */
    private boolean[] subjectUniqueID;
    
    /**
     * Null without a key usage extension, otherwise at least 9 entries (see
     * getKeyUsage(Extensions)).
     */
    private boolean[] ku;
    
    /**
     * -1 for no extension or a non-CA certificate, Integer.MAX_VALUE for a CA with no path length
     * limit.
     */
    private int bcPath;
    
    // subjectPublicKeyInfo
    private PublicKey publicKey;
    // END
    
    // BEGIN
    // extensions
    private Set<String> criticalExtensionOIDs;
    
    /**
     * Both OID sets are null when the certificate has no extensions at all, while extValueMap is
     * then an empty map.
     */
    private Set<String> nonCriticalExtensionOIDs;
    
    private Map<String,byte[]> extValueMap;
    // END
    
    private X509Certificate(Certificate cert) throws PkiException{
        // The argument is reduced to the library's parsed form first, so both constructors end in
        // the same init.
        this.init(getX509CertFromJCECertificate(cert));
    }
    
    /**
     * An instance of this class is returned as is, with no copy or re-parse.
     */
    static X509Certificate newFromJCECertificate(Certificate jceCert) throws PkiException{
        if(jceCert instanceof X509Certificate){
            return (X509Certificate) jceCert;
        }else{
            return new X509Certificate(jceCert);
        }
    }
    
    /**
     * An instance of this class hands over its parsed object directly; any other certificate makes
     * a round trip through getEncoded and a fresh parse.
     */
    static net.belrerix.pki.encoding.asn1.pki.X509Certificate getX509CertFromJCECertificate(Certificate cert) throws PkiException{
        if(cert instanceof net.belrerix.pki.jce.software.X509Certificate){
            return ((net.belrerix.pki.jce.software.X509Certificate)cert).getCert();
        }else{
            byte[] encoded;
            try {
                encoded = cert.getEncoded();
            } catch (CertificateEncodingException ex) {
                throw new PkiException("cert encode fail",ex);
            }
            // A provider returning null instead of throwing is treated as an encoding failure too.
            if(encoded == null){
                throw new PkiException("no cert encode");
            }
            return new net.belrerix.pki.encoding.asn1.pki.X509Certificate(encoded);
        }
    }
    
    X509Certificate(net.belrerix.pki.encoding.asn1.pki.X509Certificate nscert) throws PkiException{
        this.init(nscert);
    }
    
    private void init(net.belrerix.pki.encoding.asn1.pki.X509Certificate nscert) throws PkiException{
        this.cert = nscert;
        // ASN.1 stores v1 as 0 and v3 as 2, while JCE reports 1 to 3; for example a stored 2
        // becomes 3.
        this.version = nscert.getVersion() + 1;
        this.notBefore = nscert.getNotBefore();
        this.notAfter = nscert.getNotAfter();
        // BigInteger(byte[]) reads the serial bytes as big-endian two's complement.
        this.sn = new BigInteger(nscert.getSerialNumber());
        // The principals are rebuilt from the DER of each name, so their encoding matches the
        // certificate's bytes.
        this.issuer = new X500Principal(nscert.getIssuer().getASN1Object().encode());
        this.subject = new X500Principal(nscert.getSubject().getASN1Object().encode());
        
        // A bad signature field does not stop construction; the field stays null.
        try {
            this.signature = nscert.getSignature();
        } catch (PkiException ex) {
            this.signature = null;
        }
        this.tbs = nscert.getTbs();
        
        AlgorithmIdentifier aoid = nscert.getSignatureAlgorithmIdentifier();
        this.signAlgoOid = aoid.getOid();
        if(!aoid.hasParam()){
            this.signAlgoParam = null;
        }else{
            this.signAlgoParam = aoid.getParam().encode();
        }
        
        
        BitString bs;
        // issueUniqueID
        bs = nscert.getIssuerUniqueID();
        if (bs == null) {
            issuerUniqueID = null;
        } else {
            issuerUniqueID = bitsting2BooleanArray(bs);
        }
        // subjectUniqueID
        bs = nscert.getSubjectUniqueID();
        if (bs == null) {
            subjectUniqueID = null;
        } else {
            subjectUniqueID = bitsting2BooleanArray(bs);
        }
        // Never null: getPublicKey(SubjectPublicKeyInfo) falls back to an opaque key when parsing
        // fails.
        this.publicKey = getPublicKey(nscert);
        
        Extensions exts = nscert.getExtensions();
        // Key usage and basic constraints are read from the same Extensions object, which may be
        // null.
        this.ku = getKeyUsage(exts);
        this.bcPath = getBasicConstraints(exts);
        
        this.criticalExtensionOIDs = getExtensionOIDs(exts, true);
        this.nonCriticalExtensionOIDs = getExtensionOIDs(exts, false);
        this.extValueMap = getExtensionValue(exts);
    }

    /**
     * Always reports no unsupported critical extension, whatever criticalExtensionOIDs contains.
     */
    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return false;
    }
    
    /**
     * Splits the extension OIDs by their critical flag. The HashSet collapses repeated OIDs, and
     * null exts gives null rather than an empty set.
     */
    static Set<String> getExtensionOIDs(Extensions exts, boolean isCritical) throws PkiException {
        if(exts == null){
            return null;
        }
        Set<String> set = new HashSet<String>();
        final int count = exts.size();
        Extension e;
        for(int i = 0 ; i < count ; i++){
            e = exts.get(i);
            if(e.isCritical() == isCritical){
                set.add(e.getOid());
            }
        }
        return set;
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return criticalExtensionOIDs;
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return nonCriticalExtensionOIDs;
    }
    
    /**
     * Each value is wrapped in an OCTET STRING and DER-encoded, as the JCE getExtensionValue
     * contract requires. When an OID repeats, the later extension overwrites the earlier entry.
     */
    static Map<String,byte[]> getExtensionValue(Extensions exts) throws PkiException {
        Map<String,byte[]> valueMap = new HashMap<String,byte[]>();
        if(exts == null){
            return valueMap;
        }
        final int count = exts.size();
        Extension e;
        for(int i = 0 ; i < count ; i++){
            e = exts.get(i);
            valueMap.put(e.getOid(), new OctetString(e.getExtensionValue()).encode());
        }
        return valueMap;
    }
    
    @Override
    public byte[] getExtensionValue(String oid) {
        // Null for any OID the certificate does not contain.
        return extValueMap.get(oid);
    }

    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        this.checkValidity(new Date());
    }

    @Override
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        // Both bounds are inclusive: a date equal to notBefore or notAfter passes.
        if(this.notBefore.after(date)){
            throw new CertificateNotYetValidException();
        }
        if(this.notAfter.before(date)){
            throw new CertificateExpiredException();
        }
    }

    @Override
    public int getVersion() {
        return this.version;
    }

    @Override
    public BigInteger getSerialNumber() {
        return this.sn;
    }

    @Override
    public Principal getIssuerDN() {
        return this.issuer;
    }
    
    @Override
    public X500Principal getIssuerX500Principal() {
        return this.issuer;
    }

    @Override
    public Principal getSubjectDN() {
        return this.subject;
    }
    
    @Override
    public X500Principal getSubjectX500Principal() {
        return this.subject;
    }

    @Override
    public Date getNotBefore() {
        return this.notBefore;
    }

    @Override
    public Date getNotAfter() {
        return this.notAfter;
    }

    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        // Returns the stored array itself.
        return tbs;
    }

    @Override
    public byte[] getSignature() {
        // A failure on this retry becomes a RuntimeException because the overridden method
        // declares no checked exception.
        if (this.signature == null) {
            try {
                this.signature = this.cert.getSignature();
            } catch (PkiException ex) {
                throw new RuntimeException(ex);
            }
        }
        return this.signature;
    }

    @Override
    public String getSigAlgName() {
        return getDefaultSignatureAlgorithmName(signAlgoOid);
    }
    
    /**
     * Maps known OIDs to JCE algorithm names, with two different OIDs both giving SM3withSM2. Any
     * other OID is returned unchanged, so Signature.getInstance is then asked for the dotted OID
     * string.
     */
    static String getDefaultSignatureAlgorithmName(String oid){
    	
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
        }
    	
    	
    	else if (oid.equals("1.2.840.10040.4.3")) {
            return "SHA1withDSA";
        } else if(oid.equals("2.16.840.1.101.3.4.3.1")){
            return "SHA224withDSA";
        } else if(oid.equals("2.16.840.1.101.3.4.3.2")){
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
        }
        
        return oid;
    }
    
    @Override
    public String getSigAlgOID() {
        return this.signAlgoOid;
    }

    @Override
    public byte[] getSigAlgParams() {
        return this.signAlgoParam;
    }
    
    /**
     * The array length is the larger of minLen and the bit count. For example, 5 bits with minLen
     * 9 gives 9 entries, each read through isSet.
     */
    private static boolean[] bitsting2BooleanArray(BitString bs,int minLen){
        final int bitCount = bs.getBitCount();
        int arraylen = minLen;
        if(minLen <= bitCount){
        	arraylen = bitCount;
        }
        boolean[] ret = new boolean[arraylen];
        for(int i = 0 ; i < arraylen ; i++){
            ret[i] = bs.isSet(i);
        }
        return ret;
    }
    
    /**
     * minLen 0 keeps the array exactly as long as the bit string.
     */
    private static boolean[] bitsting2BooleanArray(BitString bs){
    	return bitsting2BooleanArray(bs, 0);
    }

    @Override
    public boolean[] getIssuerUniqueID() {
        return this.issuerUniqueID;
    }

    @Override
    public boolean[] getSubjectUniqueID() {
        return this.subjectUniqueID;
    }
    
    private boolean[] getKeyUsage(Extensions exts) throws PkiException{
        if(null == exts){
            return null;
        }
        Extension ext = exts.get("2.5.29.15");
        if(null == ext){
            return null;
        }
        NamedBitStringExtension keyusageExt = (NamedBitStringExtension) ext.getExtensionObject();
        BitString bs = (BitString) keyusageExt.getASN1Object();
        
        return bitsting2BooleanArray(bs,9);
    }

    @Override
    public boolean[] getKeyUsage() {
        return ku;
    }
    
    private int getBasicConstraints(Extensions exts) throws PkiException {
        if(null == exts){
            return -1;
        }
        Extension ext = exts.get("2.5.29.19");
        if(null == ext){
            return -1;
        }
        BasicConstraintsExtension bc = (BasicConstraintsExtension)ext.getExtensionObject();
        if(!bc.isCA()){
            return -1;
        }
        BigInteger pathLen = bc.getPathLenConstraintValue();
        if(pathLen == null){
            return Integer.MAX_VALUE;
        } else{
            return pathLen.intValue();
        }
    }

    @Override
    public int getBasicConstraints() {
        return this.bcPath;
    }
    
    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        // Returns the DER of the stored parsed certificate, which equals checks byte for byte.
        return cert.derEncode();
    }
    
    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        // A null provider makes verify use the default Signature lookup.
        this.verify(key, (String)null);
    }
    
    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        // Uses the signature field as set in init, so a signature that failed to parse there leads
        // to a SignatureException.
        String algo = getDefaultSignatureAlgorithmName(signAlgoOid);
        verify(algo, tbs, signature, key, sigProvider);
    }
    
    /**
     * The null-signature SignatureException is itself caught by the final catch and thrown again
     * wrapped. NoSuchProviderException and other unexpected exceptions are also turned into
     * SignatureException, so only the two listed exception types can escape unwrapped.
     */
    static void verify(String algo, byte[] data, byte[] sig, PublicKey key, String sigProvider) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        try {
            if(null == sig){
                throw new SignatureException("verify fail,bad signature");
            }
            Signature s ;
            if(null != sigProvider){
                s = Signature.getInstance(algo, sigProvider);
            }else{
                s = Signature.getInstance(algo);
            }
            s.initVerify(key);
            s.update(data);
            if(!s.verify(sig)){
                throw new SignatureException("verify fail");
            }
        } catch (NoSuchAlgorithmException ex) {
        	// No provider offers SM3withSM2, so verification moves to the library's own SM2 code.
        	if("SM3withSM2".equals(algo)){
        		sm2Verify(key, data, sig);
        	}else{
        		throw ex;
        	}
        } catch (InvalidKeyException  ex) {
        	// The provider accepted the name but not this key class, for example the library's
        	// ECPublicKey, so SM2 is verified directly.
        	if("SM3withSM2".equals(algo)){
        		sm2Verify(key, data, sig);
        	}else{
        		throw ex;
        	}
        } catch (Exception ex){
        	throw new SignatureException("verify fail",ex);
        }
    }
    
    /**
     * Checks an SM2 signature. It hashes the key's Z value followed by the data with SM3, then
     * verifies that digest against the parsed signature. A PkiException from key conversion or
     * parsing is rethrown as a SignatureException.
     */
    private static void sm2Verify(PublicKey key, byte[] data, byte[] sig) throws SignatureException{
    	try {
			ECCPublicKey eccPub = ECPublicKey.GetECCPublicKey(key);
			ECCSignature eccSig = ECCSignature.parse(sig);
			// parse signals a malformed signature encoding with null.
			if(null == eccSig){
				throw new SignatureException("verify fail,bad signature");
			}
			SM3 md = new SM3();
			// Z must come before the data in the SM3 input, otherwise the digest differs from the
			// one that was signed.
			byte[] z = eccPub.computeZ();
			md.update(z);
			md.update(data);
			if(!eccPub.SM2VerifyHash(md.doFinal(), eccSig)){
				throw new SignatureException("verify fail");
			}
		} catch (PkiException e) {
			throw new SignatureException(e);
		}
    }
    
    @Override
    public String toString() {
        // The text form is the PEM encoding, not a field dump.
        return cert.pemEncode();
    }
    
    private PublicKey getPublicKey(net.belrerix.pki.encoding.asn1.pki.X509Certificate cert) throws PkiException {
        return getPublicKey(cert.getSubjectPublicKeyInfo());
    }
    
    /**
     * Builds a JCE key from the SubjectPublicKeyInfo. It first checks fixed EC and RSA OIDs, then
     * the SM2 check, then a KeyFactory lookup, and finally an opaque UnknowPublicKey.
     */
    static PublicKey getPublicKey(SubjectPublicKeyInfo spki) throws PkiException {
        net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier aoid = spki.getAlgorithm();
        String oid = aoid.getOid();
        byte[] buf = spki.getASN1Object().encode();
        try {
            if (oid.equals("1.2.840.10045.2.1") || oid.equals("1.3.132.1.12") || oid.equals("1.3.132.1.13") ) {
                ECCPublicKey ecPub = ECCPublicKey.ParseSubjectPublicKeyInfo(buf);
                // When the EC parse returns null, control continues to the SM2 check and
                // KeyFactory below.
                if (ecPub != null) {
                    return new ECPublicKey(ecPub);
                }
            } else if (oid.equals("1.2.840.113549.1.1.1") || oid.equals("1.2.840.113549.1.1.7") || oid.equals("1.2.840.113549.1.1.10")) {
                BitString pubkey = spki.getSubjectPublicKey();
                // The RSA key structure sits in the BIT STRING as whole bytes, so padding bits
                // mean a malformed key.
                if (pubkey.getUnusedBits() != 0) {
                    throw new PkiException("PublicKey has UnusedBits");
                }
                net.belrerix.pki.algorithm.rsa.RSAPublicKey rsaPub = net.belrerix.pki.algorithm.rsa.RSAPublicKey.Parse(pubkey.getValue());
                if (rsaPub == null) {
                    throw new PkiException("bad rsa public key");
                }
                return new RSAPublicKey(rsaPub);
            } 
            
            // 特别判断是否是SM2公钥信息
            if(spki.isSM2()){
            	BitString bs = spki.getSubjectPublicKey();
            	if(bs.getUnusedBits() != 0){
            		throw new PkiException("sm2 PublicKey has UnusedBits");
            	}
            	
            	ECCPublicKey sm2PublicKey = ECCPublicKey.Parse(Curve.getSM2Curve(), bs.getValue());
            	ECPublicKey sm2JceKey = new ECPublicKey(sm2PublicKey);
    			return sm2JceKey;
    		}
            
            // 最后使用jdk的默认实现来解析
            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(buf);

            // UnknowPublicKey.getAlgoName turns the OID into the name passed to
            // KeyFactory.getInstance.
            KeyFactory keyFactory = KeyFactory.getInstance(UnknowPublicKey.getAlgoName(oid));
            return keyFactory.generatePublic(x509EncodedKeySpec);

        } catch (Exception ex) {
            // unparsable keys fall back to an opaque key holding the encoding
        }
        // Every exception in the try, including the PkiExceptions thrown above for RSA and SM2
        // keys, ends here, so callers receive this opaque key instead of an error.
        return new UnknowPublicKey(oid, buf);
    }

    @Override
    public PublicKey getPublicKey() {
        return this.publicKey;
    }
    
    @Override
    public int hashCode() {
        // Hashing only the serial agrees with equals: identical encodings always carry the same
        // serial.
        return sn.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is byte equality of the DER encodings, which also works across providers. An
        // encoding failure counts as not equal.
        if(obj instanceof java.security.cert.X509Certificate){
            try {
                return Arrays.equals(this.getEncoded(), ((java.security.cert.X509Certificate)obj).getEncoded());
            } catch (CertificateEncodingException ex) {
            }
        }
        return false;
    }  
    
    /**
     * getX509CertFromJCECertificate uses this to skip re-parsing its own instances.
     */
    net.belrerix.pki.encoding.asn1.pki.X509Certificate getCert(){
        return this.cert;
    }

    
}
