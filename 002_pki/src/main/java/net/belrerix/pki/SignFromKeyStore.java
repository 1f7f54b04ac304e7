/*
 * Signs an already computed digest in software with a JCA PrivateKey taken from a KeyStoreDevice.
 * The certificate must be within its validity period and have a matching key, and the numeric
 * algorithm code must map to a NONEwith name. A java.security.Signature is then run once over the
 * digest bytes. Checked JCA exceptions are wrapped as PkiException, while a missing key raises
 * NonExistentException so a list of signers can move on.
 */
package net.belrerix.pki;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;

class SignFromKeyStore implements ISignHash {

    private KeyStoreDevice device=null;
    SignFromKeyStore(KeyStoreDevice device){
        this.device=device;
    }

    @Override
    public byte[] sign(Certificate cert, int sigAlgorithm, Object param,byte[] digestToSign) throws PkiException {
        // Checked before the key lookup, so a certificate outside its validity period gives a
        // plain PkiException even when the store has no key for it.
        if(!cert.isInValidity()){
            throw new PkiException("cert not in validity");
        }
        PrivateKey privateKey = device.getPrivateKey(cert);
        if(privateKey == null) throw new NonExistentException("no match keypair");

        String algorithmName = getSignAlgorithmName(sigAlgorithm);
        if(algorithmName == null) throw new PkiException("unsupport sign algorithm "+sigAlgorithm);

        try{
            // NONEwith names sign the given bytes without hashing them again; if no installed
            // provider supports the name, getInstance throws and the exception is wrapped below.
            java.security.Signature signer = java.security.Signature.getInstance(algorithmName);
            signer.initSign(privateKey);
            signer.update(digestToSign);
            return signer.sign();
        }catch(NoSuchAlgorithmException e){
            throw new PkiException(e);
        }catch(InvalidKeyException e){
            throw new PkiException(e);
        }catch(SignatureException e){
            throw new PkiException(e);
        }
    }

    // maps the signature algorithm code to the JCA name used to sign an already computed digest
    private String getSignAlgorithmName(int algo){
        // Codes are grouped by key type: for example, 17 yields NONEwithECDSA and 26 yields
        // NONEwithSM2. Any code not listed returns null, and sign rejects it.
        if(algo == 1
                || algo == 7
                || algo == 2
                || algo == 8
                || algo == 3
                || algo == 9
                || algo == 4
                || algo == 10
                || algo == 5
                || algo == 11
                || algo == 6
                || algo == 12
                || algo == 34
                || algo == 35
                || algo == 36
                || algo == 37
                || algo == 38
                || algo == 39
                || algo == 32
                || algo == 31
                || algo == 24){
            return "NONEwithRSA";
        }
        if(algo == 13
                || algo == 14
                || algo == 15){
            return "NONEwithDSA";
        }
        if(algo == 16
                || algo == 17
                || algo == 18
                || algo == 19
                || algo == 20
                || algo == 40
                || algo == 41
                || algo == 42
                || algo == 43){
            return "NONEwithECDSA";
        }
        if(algo == 26
                || algo == 27
                || algo == 28
                || algo == 29
                || algo == 30
                || algo == 25
                || algo == 33){
            return "NONEwithSM2";
        }
        return null;
    }
}
