package net.belrerix.pki;

/**
 * RSA-PSS parameters: hash and MGF algorithm codes and the salt length.
 */
public class RSAPSSParam {

	private int hashAlgo;
	private int mgfAlgo;
	private int saltLen;

	/**
	 * Stores the three values unchecked; the getters return them exactly as given.
	 */
	public RSAPSSParam(int hashAlgo, int mgfAlgo, int saltLen) {
		this.hashAlgo = hashAlgo;
		this.mgfAlgo = mgfAlgo;
		this.saltLen = saltLen;
	}

	public int getHashAlgo() {
		return hashAlgo;
	}

	public int getMGFAlgo() {
		return mgfAlgo;
	}

	public int getSaltLen() {
		return saltLen;
	}
}
