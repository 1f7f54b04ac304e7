package net.belrerix.pki;

/**
 * Where a revocation status came from: type 1 is a CRL, type 2 an OCSP response, with its encoding.
 */
public class RevokeInfoSource {

	private int type;
	private byte[] encoded;

	public RevokeInfoSource(int type, byte[] encoded) {
		this.type = type;
		this.encoded = encoded;
	}

	public int getType() {
		return type;
	}

	/**
	 * Returns the stored array itself, the same one the constructor received.
	 */
	public byte[] getEncoded() {
		return encoded;
	}
}
