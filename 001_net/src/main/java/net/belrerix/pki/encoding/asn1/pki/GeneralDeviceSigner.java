/*
 * Signs data with a device key through one of two backends. One is a certificate-request signing
 * object looked up by container name. The other is a device signing object paired with a
 * duplicated certificate. Each constructor sets exactly one backend, and sign chooses between them
 * by whether certReqSignHashObj is null. Every sign call builds, uses and frees its own Signature,
 * so nothing carries over between calls.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.GeneralDevice;
import net.belrerix.pki.ICertReq;
import net.belrerix.pki.ICertReqSignHash;
import net.belrerix.pki.ISignHash;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.Signature;

public class GeneralDeviceSigner implements Signable,Freeable{
	final private ICertReqSignHash certReqSignHashObj;
	//以下两个字段与certReqSignHashObj互斥
	final private ISignHash signHashObj;
	final private Certificate certObj;
	public GeneralDeviceSigner(ICertReq certReqObj,String containerName) throws PkiException{
		certReqSignHashObj = certReqObj.getCertReqSignHashObject(containerName);
		signHashObj = null;
		certObj = null;
	}
	public GeneralDeviceSigner(GeneralDevice device,Certificate signCert) throws PkiException{
		signHashObj = device.getSignHashObject();
		// dup gives this signer its own certificate, so the caller may free signCert afterwards,
		// as GeneralDeviceList does.
		certObj = signCert.dup();
		certReqSignHashObj = null;
	}
	
	public byte[] sign(AlgorithmIdentifier algorithm, byte[] data, int offset,
			int length) throws PkiException {
		String algOid = algorithm.getOid();
		int belrerixAlgorithm = BelrerixVerifier.getBelrerixSignAlgorithm(algOid);
		// Unknown OIDs are rejected before any Signature is created.
		if(belrerixAlgorithm<0)
			throw new PkiException("unknown signature algorithm "+algOid);
		//暂不支持RSA-PSS
		if(belrerixAlgorithm==22)
			throw new PkiException("unsupported rsa pss signature algorithm");
		Signature dobj = null;
		try{
			if(certReqSignHashObj!=null)
				dobj = new Signature(certReqSignHashObj,belrerixAlgorithm,null);
			else
				dobj = new Signature(signHashObj,certObj,belrerixAlgorithm,null);
			dobj.update(data, offset, length);
			return dobj.sign();
		}finally{
			// The Signature is freed even when update or sign throws.
			if(dobj!=null)
				dobj.free();
		}
	}

	@Override
	public void free() {
		// instanceof is false for null, so the backend the constructor left unset is skipped,
		// while certObj needs its explicit null check.
		if(certReqSignHashObj instanceof Freeable)
			((Freeable )certReqSignHashObj).free();
		if(signHashObj instanceof Freeable)
			((Freeable )signHashObj).free();
		if(certObj!=null)
			certObj.free();
	}

}
