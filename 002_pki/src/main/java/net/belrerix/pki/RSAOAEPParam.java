package net.belrerix.pki;

/**
 * RSA-OAEP parameters: hash and MGF algorithm codes and the label.
 */
public class RSAOAEPParam {

	private int hashAlgo;
	private int mgfAlgo;
	private byte[] label;

	public RSAOAEPParam(int hashAlgo, int mgfAlgo, byte[] label) {
		this.hashAlgo = hashAlgo;
		this.mgfAlgo = mgfAlgo;
		// The label array is kept itself, not copied.
		this.label = label;
	}
}
