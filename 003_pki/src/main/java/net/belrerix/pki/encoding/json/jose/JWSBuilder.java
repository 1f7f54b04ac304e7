package net.belrerix.pki.encoding.json.jose;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;

/**
 * build a JWS object
 * 
 */
public class JWSBuilder {
	private int type = -1;// JWS类型，紧凑的JSON或者通用的JSON
	private IHash hashInterface = null;

	private int flag = 0;

	private ArrayList<JWSSigner> signers = new ArrayList<JWSSigner>();

	private byte[] payloadData = null;

	/**
	 * create a new JWSBuilder
	 * @param type serialization JWS type
	 * @throws PkiException no supoort type
	 */
	public JWSBuilder(int type) throws PkiException {
		if (type != JWS.COMPACT_SERIALIZATION && type != JWS.JSON_SERIALIZATION) {
			throw new PkiException("no support JWS type " + type);
		}

		this.type = type;
	}

	/**
	 * create a new JWSBuilder
	 * @param type serialization JWS type
	 * @return a JWSBuilder object
	 * @throws PkiException no supoort type
	 */
	public static JWSBuilder getInstance(int type) throws PkiException {
		return new JWSBuilder(type);
	}

	/**
	 * set payload data to be signed
	 * @param payloadData the payload data
	 * @return JWSBuilder object
	 */
	public JWSBuilder setPayload(byte[] payloadData) {
		this.payloadData = payloadData;
		return this;
	}


	/**
	 * set IHash implementation for computing hash
	 * @param hashImp IHash implementation
	 * @return JWSBuilder object
	 */
	public JWSBuilder setHashImplement(IHash hashImp) {
		this.hashInterface = hashImp;
		return this;
	}
	

	/**
	 * set compatible flag, for compatible non-standard UnencodedPayload JWS
	 * @param flag flag
	 * @return JWSBuilder object
	 */
	public JWSBuilder setFlag(int flag) {
		this.flag = flag;
		return this;
	}

	/**
	 * add a signer
	 * @param signer JWSSigner object
	 * @return JWSBuilder object
	 */
	public JWSBuilder addSigner(JWSSigner signer) {
		signers.add(signer);
		return this;
	}

	/**
	 * create JWS(signing) base on information
	 * @return JWS object
	 * @throws PkiException no signer or signing fail
	 */
	public JWS sign() throws PkiException {
		// Payload and flag are fixed here, so setPayload and setFlag must be called before sign();
		// a null payload throws.
		JWS jwsObject = new JWS(type, flag, payloadData);
		
		// Also stored on the JWS so later verification can use the same hash implementation.
		if( hashInterface != null) {
			jwsObject.setHashImplement(hashInterface);
		}

		int size = signers.size();
		if (size <= 0) {
			throw new PkiException("no signer!");
		}

		int i = 0;
		JWSSignerInfo signerInfo = null;

		for (i = 0; i < size; i++) {
			// Signers sign in the order added, each against the same payload.
			signerInfo = signers.get(i).sign(jwsObject, hashInterface);
			jwsObject.addSingerInfo(signerInfo);
		}
	
		return jwsObject;

	}
}
