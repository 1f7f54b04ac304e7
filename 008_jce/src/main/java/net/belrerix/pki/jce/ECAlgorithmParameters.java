/*
 * Holds elliptic-curve parameters as a single curve object identifier for the JCA
 * AlgorithmParameters API. The OID is set from a spec or from its DER encoding. A named-curve spec
 * is normalised through getCurveOid; an ECParameterSpec is looked up with NamedCurve.getOid. The
 * OID is read back as DER bytes, or as an ECGenParameterSpec, ECParameterSpec or NamedCurve. Only
 * the format name ASN.1 is accepted, ignoring case. An engineInit method must run before any
 * getter, because every getter reads the oid field directly.
 */
package net.belrerix.pki.jce;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import net.belrerix.pki.Logger;
import net.belrerix.pki.LoggerFactory;
import net.belrerix.pki.Util;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;

public final class ECAlgorithmParameters extends AlgorithmParametersSpi {
	
	/**
	 * The only state: written by the init methods and read by every getter.
	 */
	private ObjectIdentifier oid;
	
	private final Logger logger = LoggerFactory.getLogger(ECAlgorithmParameters.class);
	
	public ECAlgorithmParameters(){
		logger.debug("new ECAlgorithmParameters");
	}

	/**
	 * 获取DER编码
	 */
	@Override
	protected final byte[] engineGetEncoded() throws IOException {
		logger.debug("engineGetEncoded");
		return engineGetEncoded("ASN.1");
	}


	/**
	 * 获取DER编码
	 * @param format ASN.1
	 */
	@Override
	protected final byte[] engineGetEncoded(String format) throws IOException {
		logger.debug("in engineGetEncoded(String format),format={}", format);
		
		// Rejects null and any format other than ASN.1 (case ignored) before the OID is touched.
		if(format == null || !"ASN.1".equalsIgnoreCase(format)){
			logger.error("bad format");
			throw new IOException("bad format");
		}
		
		try{
			return oid.encode();
		}catch(ASN1Exception e){
			logger.error("oid encode fail",e);
			throw new IOException("oid encode fail");
		}
	}

	/**
	 * Dotted-string form of the stored OID, used to name or look up the curve.
	 */
	private String getOid(){
		return oid.getString();
	}
	

	@Override
	protected final <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec)
			throws InvalidParameterSpecException {
		
		logger.debug("in engineGetParameterSpec(Class<T> paramSpec),paramSpec={}", paramSpec);

		String oid = getOid();
		logger.debug("oid={}",oid);
		NamedCurve curve = null;
		
		
		// isAssignableFrom also matches supertypes. A request for AlgorithmParameterSpec itself
		// stops here and gets an ECGenParameterSpec named by the dotted OID, not the full curve
		// parameters.
		if(paramSpec.isAssignableFrom(ECGenParameterSpec.class)){
			logger.debug("paramSpec.isAssignableFrom(ECGenParameterSpec.class)");
			ECGenParameterSpec spec = new ECGenParameterSpec(oid);
			return (T)spec;
		}
		
		// These two result types need a curve that NamedCurve knows; an unknown OID is rejected
		// here instead of being returned as a bare name.
		if(paramSpec.isAssignableFrom(ECParameterSpec.class) || paramSpec.isAssignableFrom(NamedCurve.class)){
			
			curve = NamedCurve.getInstance(oid);
			
			if(curve == null){
				logger.error("not supported curve oid,oid={}", oid);
				throw new InvalidParameterSpecException("not supported curve oid");
			}
			
			// A request for NamedCurve gets the curve object itself; otherwise the caller gets the
			// curve's ECParameterSpec.
			if(paramSpec.isAssignableFrom(NamedCurve.class)){
				return (T)curve;
			}else{
				return (T)curve.getECParameterSpec();
			}
		}else{
			logger.error("bad paramSpec");
			throw new InvalidParameterSpecException("not ECParameterSpec");
		}
		
	}

	
	@Override
	protected final void engineInit(AlgorithmParameterSpec paramSpec)
			throws InvalidParameterSpecException {
		
		logger.debug("in engineInit(AlgorithmParameterSpec paramSpec),paramSpec={}", paramSpec);
		String oid;
		
		// An explicit ECParameterSpec is matched back to a known curve OID by NamedCurve; a null
		// result is caught by the unsupported-curve check below.
		if(paramSpec instanceof ECParameterSpec){
			oid = NamedCurve.getOid((ECParameterSpec)paramSpec);
		}else if(paramSpec instanceof ECGenParameterSpec){
			String curveName = ((ECGenParameterSpec)paramSpec).getName();
			logger.debug("curveName:{}",curveName);	
			// Curve names become dotted OIDs here. For example, "secp256r1" or "nist p-256" both
			// give 1.2.840.10045.3.1.7.
			oid = getCurveOid(curveName);
		}else{
			logger.error("bad paramSpec,{}",paramSpec.getClass());
			throw new InvalidParameterSpecException("not ECParameterSpec");
		}
		
		logger.debug("curve oid:{}",oid);
		
		if(oid == null){
			logger.error("not supported ecc curve");
			throw new InvalidParameterSpecException("not supported ecc curve");
		}
		
		decodeOid(oid);
	}
	
	/**
	 * Maps the accepted aliases of six curves to their dotted OID: the OID text must match
	 * exactly, while the names match ignoring case. Any other input comes back unchanged, so an
	 * arbitrary dotted OID still reaches decodeOid and fails only if it cannot be parsed. Null
	 * comes back as null.
	 */
	private String getCurveOid(String oid){
		
		if(oid == null){
			return null;
		}
		
		/* P-192 */
		if(oid.equals("1.2.840.10045.3.1.1") 
			|| oid.equalsIgnoreCase("P-192")
			|| oid.equalsIgnoreCase("NIST P-192") 
			|| oid.equalsIgnoreCase("secp192r1")){
			
			oid = "1.2.840.10045.3.1.1";
		}else if(oid.equals("1.3.132.0.33") 
				|| oid.equalsIgnoreCase("P-224")
				|| oid.equalsIgnoreCase("NIST P-224")
				|| oid.equalsIgnoreCase("secp224r1")){
		
			oid = "1.3.132.0.33";
		}else if(oid.equals("1.2.840.10045.3.1.7") 
				|| oid.equalsIgnoreCase("P-256")
				|| oid.equalsIgnoreCase("NIST P-256")
				|| oid.equalsIgnoreCase("secp256r1")){
		
			oid = "1.2.840.10045.3.1.7";
		}else if(oid.equals("1.3.132.0.34") 
				|| oid.equalsIgnoreCase("P-384")
				|| oid.equalsIgnoreCase("NIST P-384")
				|| oid.equalsIgnoreCase("secp384r1")){
		
			oid = "1.3.132.0.34";
		}else if(oid.equals("1.3.132.0.35") 
				|| oid.equalsIgnoreCase("P-521")
				|| oid.equalsIgnoreCase("NIST P-521")
				|| oid.equalsIgnoreCase("secp521r1")){
		
			oid = "1.3.132.0.35";
		}else if(oid.equals("1.2.156.10197.1.301") 
				|| oid.equalsIgnoreCase("SM2")){
		
			oid = "1.2.156.10197.1.301";
		}
		
		return oid;
	}

	/**
	 * Parses the dotted string into the stored OID and turns an ASN.1 parse failure into
	 * InvalidParameterSpecException.
	 */
	private void decodeOid(String oidString) throws InvalidParameterSpecException{
		try{
			oid = new ObjectIdentifier(oidString);
		}catch(ASN1Exception e){
			logger.error("bad oid,{}",oidString);
			throw new InvalidParameterSpecException("bad oid:" + oidString);
		}
	}

	@Override
	protected final void engineInit(byte[] params) throws IOException {
		engineInit(params,"ASN.1");
	}


	@Override
	protected final void engineInit(byte[] params, String format) throws IOException {
		logger.debug("in engineInit(byte[] params, String format),params={},format={}",
				(params != null)?Util.HexEncode(true, params):null,format);
		
		if(format == null || !"ASN.1".equalsIgnoreCase(format)){
			logger.error("bad format");
			throw new IOException("bad format");
		}
		
		if(params == null){
			logger.error("bad params");
			throw new IOException("params is null");
		}
		
		try{
			// The bytes must decode as a DER object identifier. On failure the input's hex is
			// logged and placed in the IOException message.
			oid = (ObjectIdentifier)ASN1Object.decode(params, ObjectIdentifierType.getInstance());
		}catch(ASN1Exception e){
			String str = Util.HexEncode(true, params);
			logger.error("bad params,{}",str);
			throw new IOException("bad params," + str);
		}
	}

	@Override
	protected final String engineToString() {
		logger.debug("engineToString return EC");
		// A fixed label, whatever curve is stored.
		return "EC";
	}

	
}
