/*
 * Maps between an EC curve identifier and the JCA AlgorithmParameters API, keeping the curve as
 * one ObjectIdentifier in the field oid. That OID is set either from a parameter spec (an explicit
 * ECParameterSpec resolved through NamedCurve, or a curve name or OID string in ECGenParameterSpec
 * normalised by getCurveOid) or from its ASN.1 DER bytes. engineGetParameterSpec and
 * engineGetEncoded read oid back, so one of the engineInit methods must run before them. Only the
 * named-curve OID form is encoded and decoded, which lets getEncoded output be fed back into
 * engineInit(byte[]).
 */
package net.belrerix.pki.jce.software;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import net.belrerix.pki.encoding.Hex;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;

public class ECAlgorithmParameters extends AlgorithmParametersSpi {
	private ObjectIdentifier oid;
	@Override
	protected void engineInit(AlgorithmParameterSpec paramSpec)
			throws InvalidParameterSpecException {
		// Stays null when NamedCurve.getOid cannot match the explicit parameters or the name is
		// null, and that case is rejected below as an unsupported curve.
		String oidstring=null;
		if (paramSpec instanceof ECParameterSpec) {
			oidstring=NamedCurve.getOid((ECParameterSpec)paramSpec);
		}
		else if (paramSpec instanceof ECGenParameterSpec) {
			oidstring=getCurveOid(((ECGenParameterSpec)paramSpec).getName());
		}
		else
			throw new InvalidParameterSpecException("not ECParameterSpec");

		if(oidstring==null)
             throw new InvalidParameterSpecException("not supported ecc curve");

		// A name not found in getCurveOid reaches this constructor unchanged, so a string that is
		// not a valid OID ends up as InvalidParameterSpecException rather than ASN1Exception.
		try {
			oid=new ObjectIdentifier(oidstring);
		} catch (ASN1Exception e) {
			throw new InvalidParameterSpecException("bad oidstring:"+oidstring);
		}

	}

	// maps a curve name or OID to its OID; unknown values are returned unchanged
	private String getCurveOid(String oidstring) {
		if(oidstring==null) return null;
		// OID strings are compared exactly and names ignore case, so "SECP256R1" and "p-256" both
		// become "1.2.840.10045.3.1.7".
		if (oidstring.equals("1.2.840.10045.3.1.7") || 
				oidstring.equalsIgnoreCase("P-256") || oidstring.equalsIgnoreCase("NIST P-256") || oidstring.equalsIgnoreCase("secp256r1") ||
			    oidstring.equalsIgnoreCase("X9.62 prime256v1"))
			oidstring="1.2.840.10045.3.1.7";
		else if (oidstring.equals("1.2.840.10045.3.1.1") ||
				oidstring.equalsIgnoreCase("P-192") || oidstring.equalsIgnoreCase("NIST P-192") ||
				oidstring.equalsIgnoreCase("secp192r1") || oidstring.equalsIgnoreCase("X9.62 prime192v1"))
			oidstring="1.2.840.10045.3.1.1";
		else if (oidstring.equals("1.3.132.0.34") ||
				oidstring.equalsIgnoreCase("P-384") || oidstring.equalsIgnoreCase("NIST P-384") || oidstring.equalsIgnoreCase("secp384r1"))
			oidstring="1.3.132.0.34";
		else if (oidstring.equals("1.3.132.0.35") ||
				oidstring.equalsIgnoreCase("P-521") || oidstring.equalsIgnoreCase("NIST P-521") || oidstring.equalsIgnoreCase("secp521r1"))
				oidstring="1.3.132.0.35";
		else if (oidstring.equals("1.3.132.0.33") ||
				oidstring.equalsIgnoreCase("P-224") || oidstring.equalsIgnoreCase("NIST P-224") || oidstring.equalsIgnoreCase("secp224r1"))
				oidstring="1.3.132.0.33";
		else if (oidstring.equals("1.2.156.10197.1.301") ||
				oidstring.equalsIgnoreCase("SM2"))
			oidstring="1.2.156.10197.1.301";
		else if (oidstring.equals("1.2.156.11235.1.1.2.1") ||
				oidstring.equalsIgnoreCase("WAPI"))
			oidstring="1.2.156.11235.1.1.2.1";
		else if(oidstring.equals("1.3.132.0.10")||
				oidstring.equalsIgnoreCase("secp256k1"))
			oidstring="1.3.132.0.10";
		else if(oidstring.equals("1.3.36.3.3.2.8.1.1.7")||
				oidstring.equalsIgnoreCase("BRAINPOOLP256R1"))
			oidstring="1.3.36.3.3.2.8.1.1.7";
		else if(oidstring.equals("1.3.36.3.3.2.8.1.1.11")||
				oidstring.equalsIgnoreCase("BRAINPOOLP384R1"))
			oidstring="1.3.36.3.3.2.8.1.1.11";
		else if(oidstring.equals("1.3.36.3.3.2.8.1.1.13")||
				oidstring.equalsIgnoreCase("BRAINPOOLP512R1"))
			oidstring="1.3.36.3.3.2.8.1.1.13";
		else if(oidstring.equals("1.2.250.1.223.101.256.1")||
				oidstring.equalsIgnoreCase("FRP256V1"))
			oidstring="1.2.250.1.223.101.256.1";
		
		return oidstring;
		 
	}

	@Override
	protected void engineInit(byte[] params) throws IOException {
		// ASN.1 is the only format this class accepts, so the no-format call uses it.
		engineInit(params, "ASN.1");

	}

	@Override
	protected void engineInit(byte[] params, String format) throws IOException {
		// Any format other than "ASN.1" (case ignored) is refused, including null.
		if(format==null || !"ASN.1".equalsIgnoreCase(format))
			  throw new IOException("bad format");
		if(params==null) throw new IOException("params is null");
		try {
			// The bytes must be a bare DER OBJECT IDENTIFIER naming the curve; explicit curve
			// parameters in any other ASN.1 form fail to decode.
			oid=(ObjectIdentifier) ASN1Object.decode(params, ObjectIdentifierType.getInstance());
		} catch (ASN1Exception e) {
			// Hex of the rejected input goes into the message so the caller can see what failed to
			// decode.
			String hexparams=Hex.encode(true, params);
			throw new IOException("bad params,"+hexparams);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(
			Class<T> paramSpec) throws InvalidParameterSpecException {
		String oidstring=oid.getString();
		// isAssignableFrom is true for ECGenParameterSpec and its supertypes, so asking for
		// AlgorithmParameterSpec.class also yields an ECGenParameterSpec whose name is the dotted
		// OID string.
		if(paramSpec.isAssignableFrom(ECGenParameterSpec.class)){
			return (T) new ECGenParameterSpec(oidstring);
		}
		else if(paramSpec.isAssignableFrom(ECParameterSpec.class)||paramSpec.isAssignableFrom(NamedCurve.class)){
			NamedCurve nc=NamedCurve.getInstance(oidstring);
			// The OID decoded or built by engineInit may have no NamedCurve entry, and then no
			// full parameter spec can be given.
			if(nc==null) throw new InvalidParameterSpecException("not supported curve oid");
			// Checked before ECParameterSpec, so a request matching NamedCurve gets the NamedCurve
			// object itself; any other match gets its ECParameterSpec.
			if(paramSpec.isAssignableFrom(NamedCurve.class)) 
				return (T) nc;
			else return (T) nc.getECParameterSpec();
		}
		else{
			throw new InvalidParameterSpecException("not ECParameterSpec");
		}
	}

	@Override
	protected byte[] engineGetEncoded() throws IOException {
		return engineGetEncoded("ASN.1");
	}

	@Override
	protected byte[] engineGetEncoded(String format) throws IOException {
		if(format==null || !"ASN.1".equalsIgnoreCase(format))
			throw new IOException("bad format");
		else
			try {
				// Produces the same DER OID form that engineInit(byte[]) accepts.
				return oid.encode();
			} catch (ASN1Exception e) {
				throw new IOException("oid encode fail");
			}
	}

	@Override
	protected String engineToString() {
		return "EC";
	}

}
