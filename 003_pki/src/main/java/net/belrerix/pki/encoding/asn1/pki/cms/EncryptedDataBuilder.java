/*
 * Builds a password-based CMS EncryptedData. encypt draws a random salt and IV, derives a key from
 * the password through the configured IKDF using PBKDF2 parameters, and encrypts the data with the
 * configured SymEncrypter. It then wraps the result with PBES2 parameters, the content type, a
 * version and any unprotected attributes. The fluent setters only store fields, so they can be
 * called in any order, but setSymEncrypter, a password setter and setPkcs5KDFImplement must all
 * come before encypt. The private getters turn the stored integer codes into OIDs and key and IV
 * lengths.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.IKDF;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.PBES2Params;
import net.belrerix.pki.encoding.asn1.pki.PBKDF2Params;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SymEncrypter;

public final class EncryptedDataBuilder { 
	private static final String SM2DATA_OID=  "1.2.156.10197.6.1.4.2.1";
	private static final String DATA_OID= "1.2.840.113549.1.7.1";
	
	/**
	 * Fixed at construction. It picks the default content type and cipher, and getVersion returns
	 * 1 whenever it is set.
	 */
	private boolean isSM2=false;
	/**
	 * Holds the caller's array itself, not a copy, so later changes to that array change the
	 * password that encypt uses.
	 */
	private byte[] pwd;
	/**
	 * Null until setPkcs5KDFImplement succeeds. encypt refuses to run while it is null, which also
	 * guarantees that hashAlgo, saltLen and iterCount were validated by that call.
	 */
	private IKDF pkcs5KdfObj;
	private int hashAlgo;
	private int saltLen;
	private int iterCount;
	private String contentType;
	private int symEncAlgo;
	private SymEncrypter symEncrypter;
	/**
	 * Stays null unless a generator is set. encypt then fills it with the JCE generator and keeps
	 * that generator for later calls.
	 */
	private SecureRandomGenerator randGenerator;
	/**
	 * Kept in insertion order, and duplicates are not removed.
	 */
	private ArrayList<Attribute> attrs=new ArrayList<Attribute>();
	
    /**
     * <h1>AES_128</h1>
     * 
     */
	public static final int AES_128=1;
    /**
     * <h1>AES_192</h1>
     * 
     */
	public static final int AES_192=2;
    /**
     * <h1>AES_256</h1>
     * 
     */
	public static final int AES_256=3;
    /**
     * <h1>SM1</h1>
     * 
     */
	public static final int SM1=4;
    /**
     * <h1>SSF33</h1>
     * 
     */
	public static final int SSF33=5;
    /**
     * <h1>SM4</h1>
     * 
     */
	public static final int SM4=6;
    /**
     * <h1>SHA1</h1>
     * 
     */
	public static final int SHA1=1;
    /**
     * <h1>SHA224</h1>
     * 
     */
	public static final int SHA224=2;
    /**
     * <h1>SHA256</h1>
     * 
     */
	public static final int SHA256=3;
    /**
     * <h1>SHA384</h1>
     * 
     */
	public static final int SHA384=4;
    /**
     * <h1>SHA512</h1>
     * 
     */
	public static final int SHA512=5;
    /**
     * <h1>SHA512_224</h1>
     * 
     */
	public static final int SHA512_224=6;
    /**
     * <h1>SHA512_256</h1>
     * 
     */
	public static final int SHA512_256=7;
    /**
     * <h1>SHA3_224</h1>
     * 
     */
	public static final int SHA3_224=8;
    /**
     * <h1>SHA3_256</h1>
     * 
     */
	public static final int SHA3_256=9;
    /**
     * <h1>SHA3_384</h1>
     * 
     */
	public static final int SHA3_384=10;
    /**
     * <h1>SHA3_512</h1>
     * 
     */
	public static final int SHA3_512=11;
    /**
     * <h1>SM3</h1>
     * 
     */
	public static final int SM3=12;
	
    public EncryptedDataBuilder() {
    	this(false);
    }
    
    /**
     * Shared by both factories and the public constructor. It sets defaults that setContentType
     * and setEncryptAlgorithm may later override, and nothing checks that the overrides suit the
     * isSM2 flag.
     */
    private EncryptedDataBuilder(boolean isSM2) {
    	this.isSM2=isSM2;
    	if(isSM2) {
    		contentType=SM2DATA_OID;
    		symEncAlgo=SM4;
    	}
    	else {
    		contentType=DATA_OID;
    		symEncAlgo=AES_256;
    	}    
    }
    
    /**
     * <h1>获取PKCS7 EncryptedData构建器实例</h1>
     * 
     */
    public static EncryptedDataBuilder getInstance() {
        return new EncryptedDataBuilder(false);
    }
    
    /**
     * <h1>获取国密PKCS7 SM2EncryptedData构建器实例</h1>
     * 
     */
    public static EncryptedDataBuilder getQ7Instance() {
        return new EncryptedDataBuilder(true);
    }
    
    /**
     * <h1>设置加密密码</h1>
     * 
     */
    public EncryptedDataBuilder setPwd(byte[] pwd) throws PkiException {
    	this.pwd=pwd;
    	return this;
    }
    
    /**
     * <h1>设置加密密码</h1>
     * 
     */
    public EncryptedDataBuilder setPwd(String pwd) throws PkiException {
    	try {
			// A null string throws NullPointerException here rather than PkiException.
			this.pwd=pwd.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("UTF-8 encode fail");
		}
    	return this;
    }    
    
    /**
     * <h1>设置pkcs5 kdf实现类</h1>
     * 
     * <p>
     */
    public EncryptedDataBuilder setPkcs5KDFImplement(IKDF kdfObj,int hashAlgo,int saltLen,int iterCount) throws PkiException {
		// Only the twelve hash codes 1 to 12 pass, and non-positive salt lengths and iteration
		// counts below 1000 are rejected. All checks run before any field is assigned, so a failed
		// call leaves the earlier settings intact.
		if(hashAlgo!=SHA1 && hashAlgo!=SHA224 && hashAlgo!=SHA256 && hashAlgo!=SHA384 && hashAlgo!=SHA512 &&
			hashAlgo!=SHA512_224 && hashAlgo!=SHA512_256 && hashAlgo!=SHA3_224 && hashAlgo!=SHA3_256 && hashAlgo!=SHA3_384 && 
			hashAlgo!=SHA3_512 && hashAlgo!=SM3
		)
			throw new PkiException("bad hash algothm "+hashAlgo);
		if(saltLen<=0)
			throw new PkiException("bad saltLen");
		if(iterCount<1000)
			throw new PkiException("iterCount<1000");
		if(kdfObj==null)
			throw new PkiException("kdfObj is null");
    	this.pkcs5KdfObj=kdfObj;	
    	this.hashAlgo=hashAlgo;
    	this.saltLen=saltLen;
    	this.iterCount=iterCount;
    	return this;
    } 
    
    /**
     * <h1>设置ContentType</h1>
     * <p>
     * 默认为 data
     */
    public EncryptedDataBuilder setContentType(String contentType) throws PkiException {
		this.contentType=contentType;
		return this;
	}
    
    /**
     * <h1>添加未保护的Attribute</h1>
     * <p>
     */
    public EncryptedDataBuilder addunprotectedAttribute(Attribute attr) throws PkiException {
    	attrs.add(attr);
		return this;
	}
    
    /**
     * <h1>设置加密算法</h1>
     * <p>
     * 默认为 AES_256,国密默认为 SM4
     */
    public EncryptedDataBuilder setEncryptAlgorithm(int algo) throws PkiException {
		// Only codes 1 to 6 pass, and the constructor sets only AES_256 or SM4. So getKeyLen,
		// getIVLen and getEncryptAlgoOid never reach their default branches.
		if(algo!=AES_128 && algo!=AES_192 && algo!=AES_256 && algo!=SM1 && algo!=SSF33 && algo!=SM4)
			throw new PkiException("bad encrypt algothm "+algo);
		this.symEncAlgo=algo;
		return this;
	}
 
	
	/**
	 * <h1>设置 SymEncrypter</h1>
	 */
    public EncryptedDataBuilder setSymEncrypter(SymEncrypter symEncrypter) {
    	this.symEncrypter=symEncrypter;
    	return this;
    }
    
	/**
	 * <h1>设置 SecureRandomGenerator</h1>
	 * <p>
	 * 不设置:采用默认JCESecureRandomGenerator
	 */
    public EncryptedDataBuilder setSecureRandomGenerator(SecureRandomGenerator randomGenerator) {
    	this.randGenerator=randomGenerator;
    	return this;
    }
	 
	 
	 
	 /**
	  * <h1>加密</h1>
	  * <p>
	  */    
    public EncryptedData encypt(byte[] clear) throws PkiException {
		// A null array throws NullPointerException before any configuration check runs.
		return encypt(clear,0,clear.length);
	}
	 
	 /**
	  * <h1>加密</h1>
	  * <p>
	  */    
    public EncryptedData encypt(byte[] clear,int offset,int length) throws PkiException {
    	
    	if(symEncrypter==null)
    		throw new PkiException("no symEncrypter");    	
		if(pwd==null)
			throw new PkiException("no pwd");
    	if(pkcs5KdfObj==null)
    		throw new PkiException("no kdfObj");
    	if(randGenerator==null){
			randGenerator=JCESecureRandomGenerator.getInstance();
		}


    	// Salt and IV come from separate generate calls, so each encypt call gets a fresh pair
    	// even when the password is unchanged.
    	byte[] salt=randGenerator.generate(saltLen);						

    	int keyLen=getKeyLen();
    	int ivLen=getIVLen();
    	byte[] iv=randGenerator.generate(ivLen);
    	// The PRF chosen by hashAlgo goes into the PBKDF2 parameters. The same AlgorithmIdentifier
    	// is handed to the KDF and later serialized, so the derived key matches the parameters a
    	// reader will see.
    	PBKDF2Params kdfParam=new PBKDF2Params(salt,iterCount,getPkcs5Prf());
    	AlgorithmIdentifier keyDerivationFunc=new AlgorithmIdentifier("1.2.840.113549.1.5.12",kdfParam.getASN1Object());
    	// Example: with the default AES_256 the requested key is 32 bytes, and with AES_128, SM1,
    	// SSF33 or SM4 it is 16. The third argument is passed as null.
    	byte[] key=pkcs5KdfObj.kdf(keyDerivationFunc, pwd, null,keyLen);						
    	// The finally block zeroes the derived key whether the cipher and encoding steps succeed
    	// or throw.
    	try {
    		// The IV travels as the OctetString parameter of this identifier. The same identifier
    		// is given to the SymEncrypter and embedded in the PBES2 parameters, so encryption and
    		// the encoded description agree.
    		AlgorithmIdentifier encryptionScheme=new AlgorithmIdentifier(getEncryptAlgoOid(),new OctetString(iv));
    		byte[] cipher=symEncrypter.cipher(true, key, encryptionScheme, clear,offset,length);
    		
    		PBES2Params pbeParam=new PBES2Params(keyDerivationFunc, encryptionScheme);
    		AlgorithmIdentifier algo=new AlgorithmIdentifier("1.2.840.113549.1.5.13",pbeParam.getASN1Object());
    		EncryptedContentInfo encryptedContentInfo=new EncryptedContentInfo(contentType,algo,cipher);
    		
    		Attributes unprotectedAttrs=getUnprotectedAttrs();
    		
    		int version=getVersion();
    		return new EncryptedData(version, encryptedContentInfo, unprotectedAttrs,isSM2);					  		
    	}
    	finally {
    		Arrays.fill(key, (byte)0);
    	}
    		
    }
    
    /**
     * Maps the symEncAlgo code to its cipher OID.
     */
    private String getEncryptAlgoOid() {
    	switch(symEncAlgo) {
    	case AES_128:
    		return "2.16.840.1.101.3.4.1.2";	
    	case AES_192:
    		return "2.16.840.1.101.3.4.1.22";
    	case AES_256:
    		return "2.16.840.1.101.3.4.1.42";
    	case SM1:
    		return "1.3.6.1.4.1.18760.8.1";	
    	case SSF33:
    		return "1.3.6.1.4.1.18760.8.2";
    	case SM4:
    		return "1.2.156.10197.1.104.1";
    	default:
    		return null;
    	}
    }
    
    
	/**
	 * Maps hashAlgo to a PRF identifier with a NULL parameter. encypt calls this only after
	 * setPkcs5KDFImplement has validated the code, so the exception branch is not reached from
	 * there.
	 */
	private AlgorithmIdentifier getPkcs5Prf() throws PkiException {
		switch(this.hashAlgo){
			case SHA1:
				return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.7");
			case SHA224:
				return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.8");
			case SHA256:
				return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.9");
			case SHA384:
				return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.10");
			case SHA512:
				return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.11");
			case SHA512_224:
				return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.12");
			case SHA512_256:
				return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.840.113549.2.13");
			case SHA3_224:
				return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.2.13");
			case SHA3_256:
				return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.2.14");
			case SHA3_384:
				return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.2.15");
			case SHA3_512:
				return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("2.16.840.1.101.3.4.2.16");
			case SM3:
				return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.156.10197.1.401.3.1");
			default:
				throw new PkiException("unsupport algo:"+this.hashAlgo);
		}
	}
	
	/**
	 * Key length in bytes for each cipher code: 16, 24 or 32.
	 */
	private int getKeyLen() {
		switch(this.symEncAlgo){
			case AES_128:
			case SM1:
			case SSF33:
			case SM4:
				return 16;
			case AES_192:
				return 24;
			case AES_256:
				return 32;
			default:
				return -1;
		}
	}
	
	/**
	 * Every accepted cipher code uses a 16-byte IV.
	 */
	private int getIVLen() {
		switch(this.symEncAlgo){
			case AES_128:
			case AES_192:
			case AES_256:
			case SM1:
			case SSF33:
			case SM4:
				return 16;
			default:
				return -1;
		}
	}
	
	/**
	 * Example: a builder from getQ7Instance returns 1 regardless of attributes. Otherwise one
	 * added attribute gives 2 and none gives 0.
	 */
	private int getVersion() {
		if(isSM2)
			return 1;
		if(attrs.size()>0)
			return 2;
		return 0;
	}

	/**
	 * Returns null rather than an empty set when nothing was added, so EncryptedData then receives
	 * no unprotected attributes. Otherwise it copies the list into a new Attributes in insertion
	 * order.
	 */
	private Attributes getUnprotectedAttrs() throws PkiException {
		if(attrs.size()==0)
			return null;
		Attributes attributes=new Attributes();
    	for(int i=0;i<attrs.size();i++) {
    		attributes.add(attrs.get(i));
    	}
		return attributes;
	}
}
