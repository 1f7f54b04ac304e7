/*
 * Collects settings for a JWE, and in encrypt generates a random content key, wraps it once per
 * recipient, completes the protected header and encrypts the data under that key. Type 1 allows a
 * single recipient and no extra aad, and copies that recipient's key-management parameters into
 * the protected header. Type 2 accepts several recipients and an aad. The protected header must be
 * complete before content encryption, because its base64url encoding, optionally joined with the
 * encoded aad, is the AAD of the content cipher. Cryptographic primitives come from the injected
 * implementation objects and are passed through to the recipients and to content encryption.
 */
package net.belrerix.pki.encoding.json.jose;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.jose.impl.jce.JCEGenerateRandom;

public class JWEBuilder {
	/**
	 * Set to 1 or 2 by the constructor. Type 1 rejects a second recipient and any aad; type 2
	 * allows both.
	 */
	private int type = -1;
	/**
	 * Optional. It is passed to every recipient and to the certificate info step, and set on the
	 * resulting JWE when not null.
	 */
	private IHash hashInterface = null;

	//所有的接收者
	private ArrayList<JWERecipienter> recipienters = new ArrayList<JWERecipienter>();
	
	private Header protectedHeader = new Header();
	private Header shareUnprotectedHeader = new Header();
	
	private String contentEncryptedAlgo = null;
	/**
	 * Extra authenticated data, allowed only for type 2. When set, it is base64url-encoded into
	 * both the content AAD and the JWE.
	 */
	private byte[] aad;
	private IJWEKeyWrap  keywrapObj;
	private IRandomGenerator randGenerator;
	private IJWEPublicKeyEncrypter publicKeyEncrypter;
	private IJWECipher symEncrypter;
	private IJWEKDF kdfObj;
	private IJWEKeyAgreement keyAgreementObj;
	
	/**
	 * Passed to Utils.addCertInfo for RSA and SM2 key algorithms in type 1; it may stay null.
	 */
	private ArrayList<X509Certificate> certsChain;

	
	public JWEBuilder(int type) throws PkiException {
		if((type != 1) && (type != 2))
			throw new PkiException("no support JWE type "+type);
		this.type = type;
	}
	
	public static JWEBuilder getInstance(int type) throws PkiException {
		return new JWEBuilder(type);
	}
	
	public JWEBuilder setKeyAgreementImplement(IJWEKeyAgreement keyAgreementObj) {
		this.keyAgreementObj = keyAgreementObj;
		return this;
	}
	
	public JWEBuilder setKDFImplement(IJWEKDF kdfObj) {
		this.kdfObj = kdfObj;
		return this;
	}
	
	public JWEBuilder setHashImplement(IHash hashImp){
		this.hashInterface = hashImp;
		return this;
	}
	
	public JWEBuilder setKeyWrapImplement(IJWEKeyWrap keywrapObj){
		this.keywrapObj = keywrapObj;
		return this;
	}
	
	public JWEBuilder setAad(byte[] aad) throws PkiException {
		if(type == 1)
			throw new PkiException("Serialization type no support add param");
		this.aad = aad;
		return this;
	}
	
	public JWEBuilder setContentEncAlgo(String algo) throws PkiException {
		// Any name outside this list is rejected here, so getCekKeyLength can assume a known name.
		// algo must not be null.
		if(	algo.equals("A128CBC-HS256") ||
							algo.equals("A192CBC-HS384") ||
							algo.equals("A256CBC-HS512") ||
							algo.equals("A128GCM") ||
							algo.equals("A192GCM") ||
							algo.equals("A256GCM") ||
							algo.equals("SM4CBC-HSM3")){
			contentEncryptedAlgo = algo;
		}else {
			throw new PkiException("bad ContentEncAlgo  "+algo);
		}
		return this;
	}

	public JWEBuilder setSymEncrypter(IJWECipher symEncrypter){
		this.symEncrypter = symEncrypter;
		return this;
	}
	
	public JWEBuilder setPublicKeyEncrypter(IJWEPublicKeyEncrypter publicKeyEncrypter) {
		this.publicKeyEncrypter = publicKeyEncrypter;
		return this;
	}
	
	/**
	 * alg and enc are refused because updateProtectedHeader sets them from the recipients and the
	 * content algorithm.
	 */
	public JWEBuilder addProtectedHeader(String key,String value) throws PkiException {
		checkPublicHeaderParam(key);
		protectedHeader.addHeaderValue(key, value);
		return this;
	}
	
	public JWEBuilder addProtectedHeader(String key, JSON value) throws PkiException {
		checkPublicHeaderParam(key);
		protectedHeader.addHeaderValue(key, value);
		return this;
	}
	
	public JWEBuilder addShareUnProtectedHeader(String key,String value) throws PkiException {
		checkPublicHeaderParam(key);
		shareUnprotectedHeader.addHeaderValue(key, value);
		return this;
	}
	
	public JWEBuilder addShareUnProtectedHeader(String key, JSON value) throws PkiException {
		checkPublicHeaderParam(key);
		shareUnprotectedHeader.addHeaderValue(key, value);
		return this;
	}
	
	public JWEBuilder setSecureRandomGenerator(IRandomGenerator randomGenerator) {
		this.randGenerator = randomGenerator;
		return this;
	}
	
	public JWEBuilder addRecipienter(JWERecipienter recipienter) throws PkiException {
		// Type 1 accepts only the first recipient; a second call throws.
		if((type == 1) && recipienters.size() > 0)
			throw new PkiException("COMPACT_SERIALIZATION type cannt set multi recipienter");
		recipienters.add(recipienter);
		return this;
	}
	
	//一般是用公钥证书或对应私钥用于加密cek的均在此
	public JWEBuilder addCertChain(ArrayList<X509Certificate> certsChain){
		this.certsChain = certsChain;
		return this;
	}
	
	/**
	 * Order matters here. checkParams must run first because it supplies the default random
	 * generator that genCekKey uses. updateProtectedHeader must run before content encryption and
	 * before the JWE is built, since both read the encoded protected header.
	 */
	public JWE encrypt(byte[] data) throws PkiException{
		checkParams(data);
		byte[] cekKey = genCekKey();
		
		try{
			ArrayList<JWERecipientInfo>  recipientInfolist = new ArrayList<JWERecipientInfo>();
			// One recipient info is built per added recipient, in the order they were added, each
			// from the same cekKey.
			boolean bMulitiRecipienter = (recipienters.size() > 1?true:false);
			for(int i = 0;i<recipienters.size();i++)
				recipientInfolist.add(recipienters.get(i).encryptKek(type,contentEncryptedAlgo,cekKey,publicKeyEncrypter,symEncrypter,
						randGenerator,keywrapObj,kdfObj,keyAgreementObj,hashInterface,bMulitiRecipienter));
			
			updateProtectedHeader(recipientInfolist);
			JWEEncryptedContentInfo contentInfo = JWEEncryptedContentInfo.getEncryptedContentInfo(contentEncryptedAlgo, data, cekKey, getEncryptedContentInfoAad(), symEncrypter, randGenerator);
			
			JWE jwe = new JWE(type,protectedHeader,getProtectHeaderEncode(),shareUnprotectedHeader,recipientInfolist,contentEncryptedAlgo,
					(aad == null ? null:Utils.getBase64URLEncode(aad)),contentInfo);
			if(hashInterface != null)
				jwe.setHashImplement(hashInterface);
			return jwe;
		}finally{
			// The content key is zeroed on every exit, after the recipients and content encryption
			// have used it.
			Arrays.fill(cekKey, (byte)0);
		}
	}
	
	/**
	 * Lengths are in bytes. CBC-HMAC names need the MAC and cipher parts together, so
	 * A128CBC-HS256 gives 32 = 16 + 16, the split CbcHmac expects. GCM names need only the cipher
	 * key, and SM4CBC-HSM3 gives 32 for its two 16-byte parts.
	 */
	private int getCekKeyLength() throws PkiException{
		if(contentEncryptedAlgo.equals("A128CBC-HS256"))
			return  256/8;
		else if(contentEncryptedAlgo.equals("A192CBC-HS384"))
			return  384/8;
		else if(contentEncryptedAlgo.equals("A256CBC-HS512"))
			return  512/8;
		else if(contentEncryptedAlgo.equals("A128GCM"))
			return  128/8;
		else if(contentEncryptedAlgo.equals("A192GCM"))
			return  192/8;
		else if(contentEncryptedAlgo.equals("A256GCM"))
			return  256/8;
		else if(contentEncryptedAlgo.equals("SM4CBC-HSM3"))
			return  256/8;
		else 
			throw new PkiException("unknown cek algo");
	}
	
	private byte[] genCekKey() throws PkiException {
		return randGenerator.generate(getCekKeyLength());
	}
	
	/**
	 * Without aad, the content AAD is the ASCII bytes of the encoded protected header. With aad,
	 * both encodings are combined by Utils.genJWEEncryptedContentInfoAad.
	 */
	private byte[] getEncryptedContentInfoAad() throws PkiException {
		byte[] headerByte = null;
		String encode = getProtectHeaderEncode();
		headerByte = getProtectHeaderEncodeBytes(encode);

		if(aad == null)
			return headerByte;
		
		String addEncode = Utils.getBase64URLEncode(aad);
		byte[] addEncodeByte = getAadEncodeBytes(addEncode);

		return Utils.genJWEEncryptedContentInfoAad(headerByte,addEncodeByte);
	}
	
	private void checkParams(byte[] data) throws PkiException{
		if(data == null || data.length == 0)
			throw new PkiException("bad  encrypt data");
		if(contentEncryptedAlgo == null)
			throw new PkiException("no set contentEncAlgo");
		if(recipienters.size() == 0)
			throw new PkiException("no set recipienter");
		if(symEncrypter == null)
			throw new PkiException("no set symEncrypter");
		// A missing random generator is filled with the JCE one here instead of being rejected,
		// and genCekKey relies on that.
		if(randGenerator == null)
			randGenerator = new JCEGenerateRandom();
		// Runs before updateProtectedHeader adds alg, enc and the type 1 parameters, so only names
		// set by the caller are compared.
		checkHasDupHeaderParams();
		
	}

	/**
	 * Type 1 has a single recipient, so values that recipient put in its own unprotected header
	 * are lifted into the protected header. That means iv and tag for AES-GCM key wrap, p2s and
	 * p2c for PBES2, and epk plus any apu and apv for ECDH-ES; RSA and SM2 get certificate info
	 * instead. Other names get only alg.
	 */
	private void addCompactTypeKEKHeader(JWERecipientInfo recipientInfo) throws PkiException {
		String cekAlgo = recipientInfo.getCekAlgo();
		if(cekAlgo.equals("RSA1_5") || cekAlgo.equals("RSA-OAEP") || 
		   cekAlgo.equals("RSA-OAEP-256") || cekAlgo.equals("SM2_3")) {
			Utils.addCertInfo(protectedHeader,recipientInfo.getCertIdType(), recipientInfo.getCert(),hashInterface,certsChain);
		}else if(cekAlgo.equals("A128GCMKW") || 
				cekAlgo.equals("A192GCMKW") || cekAlgo.equals("A256GCMKW")) {
			JSON ivJson = recipientInfo.getUnProtectedHeader("iv");
			JSON tagJson = recipientInfo.getUnProtectedHeader("tag");
			if(ivJson == null || tagJson == null)
				throw new PkiException(cekAlgo+"addCompactTypeKEKHeader fail, no iv or tag header");
			protectedHeader.addHeaderValue("iv", ivJson);
			protectedHeader.addHeaderValue("tag", tagJson);
		}else if(cekAlgo.equals("PBES2-HS256+A128KW") || 
				cekAlgo.equals("PBES2-HS384+A192KW") || cekAlgo.equals("PBES2-HS512+A256KW")) {
			JSON saltJson = recipientInfo.getUnProtectedHeader("p2s");
			JSON countJson = recipientInfo.getUnProtectedHeader("p2c");
			if(saltJson == null || countJson == null)
				throw new PkiException(cekAlgo+"addCompactTypeKEKHeader fail, no salt or count header");
			protectedHeader.addHeaderValue("p2s", saltJson);
			protectedHeader.addHeaderValue("p2c", countJson);
		}else if(cekAlgo.equals("ECDH-ES") || cekAlgo.equals("ECDH-ES+A128KW") ||
				 cekAlgo.equals("ECDH-ES+A192KW") || cekAlgo.equals("ECDH-ES+A256KW")) {
			JSON epkJson = recipientInfo.getUnProtectedHeader("epk");
			JSON apuJson = recipientInfo.getUnProtectedHeader("apu");
			JSON apvJson = recipientInfo.getUnProtectedHeader("apv");
			// Only epk is required; apu and apv are copied when present.
			if(epkJson == null)
				throw new PkiException(cekAlgo+"addCompactTypeKEKHeader fail, no epk ,apu or apv header");
			protectedHeader.addHeaderValue("epk", epkJson);
			
			if(apuJson != null)
				protectedHeader.addHeaderValue("apu", apuJson);
			
			if(apvJson != null)
				protectedHeader.addHeaderValue("apv", apvJson);
		}
		
		protectedHeader.addHeaderValue("alg", cekAlgo);
	}
	
	private void updateProtectedHeader(ArrayList<JWERecipientInfo> recipientInfolist) throws PkiException {
		// For type 1, alg is written in addCompactTypeKEKHeader and then put again below with the
		// same value, which replaces it in place.
		if(type == 1)
			addCompactTypeKEKHeader(recipientInfolist.get(0));
		
		boolean bMulitiRecipienter = (recipienters.size() > 1?true:false);
		// With more than one recipient, the protected header carries no alg.
		if(!bMulitiRecipienter)
			protectedHeader.addHeaderValue("alg", recipientInfolist.get(0).getCekAlgo());
		
		// enc is always added, so the header is non-empty whenever getProtectHeaderEncode runs and
		// getJSONObject does not return null there.
		protectedHeader.addHeaderValue("enc", contentEncryptedAlgo);
	}
	
	private String getProtectHeaderEncode() throws PkiException {
		// Computed twice per encrypt, once for the content AAD and once for the JWE, with no
		// header change in between.
		byte[] headerJsonByte = protectedHeader.getJSONObject().normalize();
		if(headerJsonByte == null)
			throw new PkiException("getProtectHeaderEncode fail");
		return Utils.getBase64URLEncode(headerJsonByte);	
	}
	
	private byte[] getProtectHeaderEncodeBytes(String headerEncode) throws PkiException {
		try{
			// Base64url text is ASCII, so this gives one byte per character.
			return headerEncode.getBytes("US-ASCII");
		}catch(UnsupportedEncodingException e){
			throw new PkiException("getProtectHeaderEncodeBytes fail");
		}
	}
	
	private byte[] getAadEncodeBytes(String aadEncode) throws PkiException {
		try{
			return aadEncode.getBytes("US-ASCII");
		}catch(UnsupportedEncodingException e){
			throw new PkiException("getAadEncodeBytes fail");
		}
	}
	
	/**
	 * Each recipient's unprotected header is checked together with the protected and shared
	 * unprotected headers, and any name found in more than one of them aborts encryption.
	 */
	private void checkHasDupHeaderParams() throws PkiException {
		int count = recipienters.size();
		for( int it = 0 ;  it < count;it++ ){
			if(Utils.hasDupItemInThreeHeaders(protectedHeader,shareUnprotectedHeader,recipienters.get(it).getUnProtectHeader()))		
				throw new PkiException("hasDupItem In  headerparams");
		}
	}
	
	private void checkPublicHeaderParam(String key) throws PkiException {
		if(key.equals("alg"))
			throw new PkiException("Cannt set PublicHeaderParam alg");
		if(key.equals("enc"))
			throw new PkiException("Cannt set PublicHeaderParam enc");
	}
	
}
