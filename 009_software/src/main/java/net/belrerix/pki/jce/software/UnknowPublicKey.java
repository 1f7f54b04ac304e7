/*
 * Holds a public key whose algorithm this package has no specific class for, keeping only an
 * algorithm name and the encoded key bytes. Serialization writes and reads the name and the
 * length-prefixed bytes after the default fields, so both methods must keep the same order.
 */
package net.belrerix.pki.jce.software;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.PublicKey;

final class UnknowPublicKey implements PublicKey {
	private static final long serialVersionUID = -88916326182243728L;

	private String algoName;
	private byte[] encode;

	UnknowPublicKey(String algorithm, byte[] encoded) {
		algoName = getAlgoName(algorithm);
		encode = encoded;
	}

	/**
	 * Maps a few listed OIDs onto JCE algorithm names and otherwise returns the OID itself:
	 * "1.2.840.10045.2.1" gives "EC", while "1.2.3" comes back as "1.2.3". A null argument throws
	 * NullPointerException.
	 */
	static String getAlgoName(String oid) {
		if (oid.equals("1.2.840.113549.1.1.1")
				|| oid.equals("1.2.840.113549.1.1.7")
				|| oid.equals("1.2.840.113549.1.1.10")) {
			return "RSA";
		}
		if (oid.equals("1.2.840.10040.4.1")) {
			return "DSA";
		}
		if (oid.equals("1.2.840.10045.2.1")
				|| oid.equals("1.3.132.1.12")
				|| oid.equals("1.3.132.1.13")) {
			return "EC";
		}
		if (oid.equals("1.2.840.10046.2.1")) {
			return "DH";
		}

		return oid;
	}

	@Override
	public String getAlgorithm() {
		return algoName;
	}

	@Override
	public String getFormat() {
		return "X.509";
	}

	@Override
	public byte[] getEncoded() {
		return encode.clone();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(algoName);
		out.writeInt(encode.length);
		out.write(encode, 0, encode.length);
	}

	// the fields are already restored by defaultReadObject; the extra copy is read and dropped
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
		algoName = (String) in.readObject();
		int len = in.readInt();
		byte[] endodeData = new byte[len];
		in.readFully(endodeData);
	}

}
