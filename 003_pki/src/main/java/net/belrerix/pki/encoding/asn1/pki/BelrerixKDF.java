/*
 * Derives key material from a secret according to an algorithm identifier's OID. Pairs of OIDs go
 * to Util.eccKDF with a fixed first argument of 5 and a per-pair second value. The PBKDF2 OID
 * instead decodes PBKDF2Params from the identifier's parameter and calls Util.pkcs5PBKDF2. The PRF
 * OID inside those parameters is mapped to a numeric code by getHashAlgoFromPrf, and an unmapped
 * PRF or an unmatched KDF OID raises an exception.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.UnsupportedException;
import net.belrerix.pki.Util;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.Sequence;

public class BelrerixKDF
implements IKDF{
    @Override
    public byte[] kdf(AlgorithmIdentifier algo,
    				  byte[] secret,byte[] share,int outBytes) throws PkiException{
    	String oid = algo.getOid();
    	
    	// Each pair of OIDs shares one second argument, and only these eccKDF branches pass the
    	// share bytes along; the PBKDF2 branch ignores share.
    	if(oid.equals("1.3.133.16.840.63.0.3") ||
    	   oid.equals("1.3.133.16.840.63.0.2")){
    		return Util.eccKDF(5, 8192, secret, share, outBytes);
    	}
    	else if(oid.equals("1.3.132.1.14.0") ||
         		oid.equals("1.3.132.1.11.0")){
    		return Util.eccKDF(5, 12288, secret, share, outBytes);
    	}
        else if(oid.equals("1.3.132.1.14.1") ||
         		oid.equals("1.3.132.1.11.1")){
        	return Util.eccKDF(5, 16384, secret, share, outBytes);
        }
        else if(oid.equals("1.3.132.1.14.2") ||
         		oid.equals("1.3.132.1.11.2")){
        	return Util.eccKDF(5, 20480, secret, share, outBytes);
        }
        else if(oid.equals("1.3.132.1.14.3") ||
         		oid.equals("1.3.132.1.11.3")){
        	return Util.eccKDF(5, 24576, secret, share, outBytes);
        }
        else if(oid.equals("1.2.840.113549.1.5.12")){
        	PBKDF2Params kdf_param;
        	int n,netcahash;
        	byte[] salt;
        	
        	ASN1Object param = algo.getParam();
        	if(param == null){
        		throw new PkiException("PBKDF2 no param");
        	}
        	// The cast assumes the converted parameter is a Sequence; if it is not, the language
        	// raises a ClassCastException, not a PkiException.
        	kdf_param = new PBKDF2Params((Sequence)param.to(PBKDF2Params.getASN1Type()));
        	
        	//解析参数
        	salt = kdf_param.getSalt();
        	if(salt == null){
        		throw new PkiException("PBKDF2 param no salt value");
        	}
        	
        	n = kdf_param.getIterationCount();
        	
        	// keyLength is optional; when present it must equal outBytes, so keyLength 32 with
        	// outBytes 16 is rejected, and outBytes alone decides the size only when the field is
        	// absent.
        	if(kdf_param.hasKeyLength() && kdf_param.getKeyLength() != outBytes){
        		throw new PkiException("keyLength mismatch");
        	}
        	
        	AlgorithmIdentifier prf = kdf_param.getPrf();
        	netcahash = this.getHashAlgoFromPrf(prf.getOid());
        	if(netcahash == -1){
        		throw new PkiException("unsupport prf:"+prf.getOid());
        	}
        	
        	return Util.pkcs5PBKDF2(netcahash, secret, salt, n, outBytes);
        }
        
        // Reached only when no OID branch matched; it throws UnsupportedException rather than the
        // PkiException used for malformed parameters.
        throw new UnsupportedException("unsupport kdf algo:"+oid);
    }
    
    /**
     * Maps a PRF OID to the code passed to Util.pkcs5PBKDF2 by exact string equality; -1 is the
     * not-found result, which kdf turns into an exception.
     */
    private int getHashAlgoFromPrf(String prf){
    	if(prf.equals("1.2.840.113549.2.7")){
    		return 8192;
    	}
    	else if(prf.equals("1.2.840.113549.2.8")){
    		return 12288;
    	}
    	else if(prf.equals("1.2.840.113549.2.9")){
    		return 16384;
    	}
    	else if(prf.equals("1.2.840.113549.2.10")){
    		return 20480;
    	}
    	else if(prf.equals("1.2.840.113549.2.11")){
    		return 24576;
    	}
    	else if(prf.equals("1.2.840.113549.2.12")){
    		return 32768;
    	}
    	else if(prf.equals("1.2.840.113549.2.13")){
    		return 36864;
    	}
    	else if(prf.equals("2.16.840.1.101.3.4.2.13")){
    		return 40960;
    	}
    	else if(prf.equals("2.16.840.1.101.3.4.2.14")){
    		return 45056;
    	}
    	else if(prf.equals("2.16.840.1.101.3.4.2.15")){
    		return 49152;
    	}
    	else if(prf.equals("2.16.840.1.101.3.4.2.16")){
    		return 53248;
    	}
    	else if(prf.equals("1.2.156.10197.1.401.3.1")){
    		return 28672;
    	}
    	
    	return -1;
    }
    
}
