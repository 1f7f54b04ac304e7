/*
 * Wraps a content key under a given key by mapping the JOSE key-management name to an AES key wrap
 * OID and calling the native wrapper. It uses the same name table as the unwrap class, so any name
 * accepted there is accepted here. Data wrapped under one name can be unwrapped under any other
 * name with the same size suffix.
 */
package net.belrerix.pki.encoding.json.jose.impl.netcajni;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.BelrerixKeyWrap;
import net.belrerix.pki.encoding.json.jose.IJWEKeyWrap;

public class BelrerixJWEKeyWrap implements IJWEKeyWrap {

	// maps the JOSE algorithm name to the AES key wrap OID of matching key size
	private AlgorithmIdentifier getAlgoId(String algoName) throws PkiException{
		if(algoName.equals("A128KW")) return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.1.5");
		else if(algoName.equals("A192KW")) return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.1.25");
		else if(algoName.equals("A256KW")) return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.1.45");
		else if(algoName.equals("PBES2-HS256+A128KW")) return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.1.5");
		else if(algoName.equals("PBES2-HS384+A192KW")) return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.1.25");
		else if(algoName.equals("PBES2-HS512+A256KW")) return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.1.45");
		else if(algoName.equals("ECDH-ES+A128KW")) return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.1.5");
		else if(algoName.equals("ECDH-ES+A192KW")) return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.1.25");
		else if(algoName.equals("ECDH-ES+A256KW")) return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.1.45");
		else throw new PkiException("no support KeyUnwrap algo"+algoName);
	}
	
	@Override
	public byte[] keywrap(String algo,byte[] key , byte[] data) throws PkiException {
		AlgorithmIdentifier KeyWrapAlgoId = getAlgoId(algo);
		// Created per call and not kept, so the class holds no state between wraps.
		BelrerixKeyWrap keywrap = new BelrerixKeyWrap();
		return keywrap.keywrap(KeyWrapAlgoId, key, data);
	}

}
