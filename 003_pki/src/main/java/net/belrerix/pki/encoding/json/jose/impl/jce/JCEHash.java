/*
 * Computes digests for JOSE code. hash maps a short hash name to an AlgorithmIdentifier and passes
 * it, with the data slice, to the JCEHasher this instance holds, which may be bound to a named
 * provider. Aliases added through addSignatureAlgorithmAlias go to that same hasher.
 */
package net.belrerix.pki.encoding.json.jose.impl.jce;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.JCEHasher;
import net.belrerix.pki.encoding.json.jose.IHash;

public class JCEHash implements IHash {
	private JCEHasher jceHasher;

    public JCEHash(){
        jceHasher=new JCEHasher();
	}
	
    public JCEHash(String hashProvider){
        jceHasher=new JCEHasher(hashProvider);
    }
	
    public void addSignatureAlgorithmAlias(String oid, String algo){
        jceHasher.addSignatureAlgorithmAlias(oid, algo);
    }

	/**
	 * Static and package-visible so JCEJWEKDF.eccKDF can reuse it. It accepts only SHA1, SHA256,
	 * SHA384, SHA512 and SM3, in exact case, and throws for anything else.
	 */
	static AlgorithmIdentifier getAlgorithmIdentifierAlgo(String algo) throws PkiException{
        if(algo.equals("SHA1"))return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
        if(algo.equals("SHA256"))return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.1");
        if(algo.equals("SHA384"))return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.2");
        if(algo.equals("SHA512"))return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.3");
        if(algo.equals("SM3"))return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.2.156.10197.1.401");
        throw new PkiException("unsupport hash algo "+algo);
	}

    @Override
    public byte[] hash(String algo, byte[] data, int offset, int len) throws PkiException {
        return jceHasher.hash(getAlgorithmIdentifierAlgo(algo), data, offset, len);
    }
}
