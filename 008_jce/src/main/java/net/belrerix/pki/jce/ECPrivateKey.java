/*
 * Wraps an elliptic-curve key pair held by a device as a JCA PrivateKey and ECKey, and converts EC
 * private keys from other providers into such pairs. A key arrives in one of three ways. An
 * existing KeyPair has its handle dropped in favour of its pool when it has one. A
 * java.security.interfaces.ECPrivateKey has its scalar and curve rebuilt into a pair. Any PKCS#8
 * PrivateKey has its DER parsed for the curve OID and scalar. Conversion computes the public
 * point, packs everything into a "_KEYPAIR" blob, and finds or imports that blob on the pseudo
 * device under a hash label; decrypt then runs on either the held pair or a pair borrowed from the
 * pool.
 */
package net.belrerix.pki.jce;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.interfaces.ECKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;

import net.belrerix.pki.Device;
import net.belrerix.pki.Hash;
import net.belrerix.pki.KeyPair;
import net.belrerix.pki.KeyPairPool;
import net.belrerix.pki.Logger;
import net.belrerix.pki.LoggerFactory;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.PublicKey;
import net.belrerix.pki.Util;
import net.belrerix.pki.algorithm.ecc.Curve;
import net.belrerix.pki.algorithm.ecc.Point;
import net.belrerix.pki.encoding.Hex;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.AnyType;
import net.belrerix.pki.encoding.asn1.BitStringType;
import net.belrerix.pki.encoding.asn1.IntegerType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.OctetStringType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

final class ECPrivateKey implements PrivateKey, ECKey {
	private static final long serialVersionUID = -1120513553226100006L;

	/**
	 * Held pair handle. After any successful constructor it is non-null exactly when pool is null,
	 * because the first constructor frees it only when a pool exists and the converting
	 * constructors never set a pool.
	 */
	private KeyPair keypair;
	private KeyPairPool pool;
	private int bits;
	/**
	 * Stays -1 for keys converted from other providers.
	 */
	private int keyUsage;
	private boolean isSm2;
	/**
	 * Curve parameters fetched once at construction from the pair's public key. The PKCS#8
	 * constructor never fills this, so getParams returns null for keys built that way.
	 */
	private ECParameterSpec ecParamSpec;

	private final Logger logger = LoggerFactory.getLogger(ECPrivateKey.class);

	ECPrivateKey(KeyPair keypair, int keyUsage) throws Exception {
		logger.debug("ECPrivateKey(KeyPair keypair,int keyUsage),keypair={},keyUsage={}", keypair, keyUsage);
		this.keypair = keypair;
		int algo = keypair.getAlgorithm();
		// Any algorithm code other than 4 is rejected before any other field is set.
		if (algo != 4) {
			logger.error("not ecc private key");
			throw new Exception("not ecc private key");
		}
		// This must run while this.keypair still refers to the handle, because internalGetParams
		// reads the public key from it and the pool branch below frees that handle.
		this.ecParamSpec = this.internalGetParams();
		if (this.ecParamSpec == null) {
			logger.error("internalGetParams fail");
			throw new Exception("get public key fail");
		}

		this.isSm2 = keypair.isSM2();
		this.keyUsage = keyUsage;
		this.bits = keypair.getBits();
		this.pool = keypair.getPool();
		// When the pair belongs to a pool, the handle is freed here and each later operation
		// borrows a pair from the pool instead.
		if (this.pool != null) {
			this.keypair.free();
			this.keypair = null;
		}
		logger.debug("new ECPrivateKey,keyUsage={}", keyUsage);
	}

	ECPrivateKey(java.security.interfaces.ECPrivateKey privKey) throws Exception {
		logger.debug("ECPrivateKey(java.security.interfaces.ECPrivateKey privKey),privKey={}", privKey);
		// Conversion finds or imports a pseudo-device pair, and bits and the SM2 flag are then
		// read from that pair rather than from privKey.
		this.keypair = this.toKeyPair(privKey);
		this.pool = null;
		this.keyUsage = -1;
		this.bits = this.keypair.getBits();
		this.isSm2 = this.keypair.isSM2();
		this.ecParamSpec = this.internalGetParams();
		// The pair was just obtained by this constructor and no object will own it after the
		// throw, so it is freed first.
		if (this.ecParamSpec == null) {
			this.keypair.free();
			this.keypair = null;
			throw new Exception("get public key fail");
		}
	}

	private KeyPair toKeyPair(ECParameterSpec param, BigInteger d) throws Exception {
		logger.debug("toKeyPair(ECParameterSpec param,BigInteger d),param={}", param);
		// Only curves that NamedCurve can name are accepted; explicit parameters matching none of
		// them throw here.
		String oid = NamedCurve.getOid(param);
		if (oid == null) {
			throw new Exception("unknown curve");
		}

		// Bit size of the prime field (for example 256), which later sets the padded byte width of
		// each value. The field is cast to ECFieldFp, so a binary-field curve fails with
		// ClassCastException.
		int bits = param.getCurve().getField().getFieldSize();
		Curve curve = new Curve(
			bits,
			param.getCurve().getA(),
			param.getCurve().getB(),
			((ECFieldFp) param.getCurve().getField()).getP(),
			param.getGenerator().getAffineX(),
			param.getGenerator().getAffineY(),
			param.getOrder(),
			BigInteger.valueOf(param.getCofactor())
		);

		// The public point is recomputed as d·G, because the device blob needs x and y alongside
		// d.
		Point publicKey = curve.getG().multiplek(d);
		BigInteger x = publicKey.getX();
		BigInteger y = publicKey.getY();

		byte[] encode = encodeKeyPair(oid, bits, x, y, d);

		Device device = null;
		Hash hash = null;
		try {
			device = Device.getPseudoDevice();
			int type = 1;

			// The label is the hex of a hash over the whole blob, so the same key on the same
			// curve yields the same label, and an earlier import is found and reused rather than
			// imported a second time.
			hash = device.newHash(16384);
			hash.update(encode);
			String label = Hex.encode(true, hash.doFinal());

			KeyPair keypair = device.findKeyPair(type, label);
			if (keypair == null) {
				keypair = device.importKeyPair(type, label, encode);
				if (keypair == null) {
					throw new Exception("import keypair fail");
				}
			}

			return keypair;
		} finally {
			if (device != null) {
				device.free();
			}
			if (hash != null) {
				hash.free();
			}
		}
	}

	private KeyPair toKeyPair(java.security.interfaces.ECPrivateKey privKey) throws Exception {
		BigInteger d = privKey.getS();
		ECParameterSpec param = privKey.getParams();
		return this.toKeyPair(param, d);
	}

	/**
	 * Maps the six accepted curve OIDs to the device's curve numbers, matching
	 * ECPublicKey.getCurveName in the other direction. Any other OID gives -1, which encodeKeyPair
	 * turns into an exception.
	 */
	private int getCurveNo(String oid) {
		if (oid.equals("1.2.840.10045.3.1.1")) {
			return 1;
		}
		if (oid.equals("1.3.132.0.33")) {
			return 2;
		}
		if (oid.equals("1.2.840.10045.3.1.7")) {
			return 3;
		}
		if (oid.equals("1.3.132.0.34")) {
			return 4;
		}
		if (oid.equals("1.3.132.0.35")) {
			return 5;
		}
		if (oid.equals("1.2.156.10197.1.301")) {
			return 7;
		}

		return -1;
	}

	// Layout: "_KEYPAIR" magic, three 4-byte big-endian ints (4, length of the rest, curve number),
	// the uncompressed point tag 4, then x, y and d, each padded to keyLen bytes.
	private byte[] encodeKeyPair(String oid, int bits, BigInteger x, BigInteger y, BigInteger d) throws Exception {
		int curveNo = this.getCurveNo(oid);
		if (curveNo == -1) {
			throw new Exception("unknow curve: " + oid);
		}
		// Worked size for a 256-bit curve: keyLen = 32, so length = 8 + 4 + 4 + 4 + 1 + 3·32 =
		// 117.
		int keyLen = (bits + 7) / 8;

		int length = 8;

		length += 4;

		length += 4;

		length += 4;

		length += 1;

		length += keyLen;
		length += keyLen;
		length += keyLen;

		byte[] data = new byte[length];

		System.arraycopy("_KEYPAIR".getBytes("UTF-8"), 0, data, 0, 8);

		encodeInt4(data, 8, 4);
		// The second int counts the bytes that follow it. With keyLen 32 that is 117 - 16 = 101:
		// the 4-byte curve number, the 1-byte tag and the 96 bytes of x, y and d.
		encodeInt4(data, 12, length - 16);
		encodeInt4(data, 16, curveNo);

		data[20] = (byte) 4;

		// toByteArray can add a sign byte or be shorter than keyLen, and encodeData normalises
		// each value to exactly keyLen bytes.
		this.encodeData(data, 21, keyLen, x.toByteArray());
		this.encodeData(data, 21 + keyLen, keyLen, y.toByteArray());
		this.encodeData(data, 21 + keyLen * 2, keyLen, d.toByteArray());
		return data;
	}

	/**
	 * Writes a non-negative int as four big-endian bytes by left-padding BigInteger's minimal
	 * two's-complement form with zeros. For example, 101 gives [0x65] and is stored as 00 00 00
	 * 65, while 200 gives [00 C8] and is stored as 00 00 00 C8.
	 */
	static void encodeInt4(byte[] data, int offset, int value) {
		byte[] valueBytes = BigInteger.valueOf(value).toByteArray();
		if (valueBytes.length == 5) {
			System.arraycopy(valueBytes, 1, data, offset, 4);
		} else if (valueBytes.length == 4) {
			System.arraycopy(valueBytes, 0, data, offset, 4);
		} else if (valueBytes.length == 3) {
			data[offset] = (byte) 0;
			System.arraycopy(valueBytes, 0, data, offset + 1, 3);
		} else if (valueBytes.length == 2) {
			data[offset] = (byte) 0;
			data[offset + 1] = (byte) 0;
			System.arraycopy(valueBytes, 0, data, offset + 2, 2);
		} else if (valueBytes.length == 1) {
			data[offset] = (byte) 0;
			data[offset + 1] = (byte) 0;
			data[offset + 2] = (byte) 0;
			data[offset + 3] = valueBytes[0];
		}
	}

	/**
	 * Copies src into exactly length bytes at offset. One surplus leading byte is dropped;
	 * toByteArray adds a zero sign byte when the top bit is set, such as 33 bytes for a 32-byte
	 * value. A shorter src is left-padded with zeros, and a src two or more bytes too long throws.
	 */
	void encodeData(byte[] desc, int offset, int length, byte[] src) throws Exception {
		if (length < src.length) {
			if (length + 1 != src.length) {
				throw new Exception("bad data");
			}
			System.arraycopy(src, 1, desc, offset, length);
		} else if (length != src.length) {
			int preLength = length - src.length;
			for (int i = 0; i < preLength; i++) {
				desc[offset + i] = (byte) 0;
			}
			System.arraycopy(src, 0, desc, offset + preLength, src.length);
		} else {
			System.arraycopy(src, 0, desc, offset, length);
		}
	}

	/**
	 * Accepts a key from any provider whose getFormat reports PKCS#8.
	 */
	ECPrivateKey(PrivateKey privKey) throws Exception {
		logger.debug("ECPrivateKey(PrivateKey privKey),privKey={}", privKey);
		this.keypair = this.toKeyPair(privKey);
		this.pool = null;
		this.keyUsage = -1;
		this.bits = this.keypair.getBits();
		this.isSm2 = this.keypair.isSM2();
	}

	private KeyPair toKeyPair(PrivateKey privKey) throws Exception {
		logger.debug("toKeyPair(PrivateKey privKey),privKey={}", privKey);
		// A null format also fails this test and is rejected.
		if (!"PKCS#8".equals(privKey.getFormat())) {
			throw new Exception("not pkcs#8 privateKey");
		}
		byte[] data = privKey.getEncoded();
		if (data == null) {
			throw new Exception("privateKey getEncoded return null");
		}
		// In the outer PrivateKeyInfo, element 1 is the algorithm identifier and element 2 is the
		// octet string wrapping the inner EC private key structure.
		Sequence seq = this.decodePrivate(data);
		AlgorithmIdentifier algo = new AlgorithmIdentifier((Sequence) seq.get(1));

		// Only the EC public-key algorithm OID is accepted, and its parameter must name the curve
		// by OID.
		if (!algo.getOid().equals("1.2.840.10045.2.1")) {
			throw new Exception("not ec privatekey");
		}

		if (!algo.hasParam()) {
			throw new Exception("bad ec privatekey algorithm,no param");
		}

		ObjectIdentifier oid = (ObjectIdentifier) algo.getParam().to(ObjectIdentifierType.getInstance());
		String oidStr = oid.getString();
		byte[] encode = ((OctetString) seq.get(2)).getValue();

		// Element 1 of the inner structure holds the private scalar d as unsigned big-endian
		// octets.
		Sequence seq2 = (Sequence) ASN1Object.decode(encode, this.newECPrivateKeyType());
		byte[] dOct = ((OctetString) seq2.get(1)).getValue();
		if (dOct == null || dOct.length == 0) {
			throw new Exception("bad ec privatekey,length is zero");
		}

		BigInteger d;
		// A first byte with the top bit set would make BigInteger negative, so a zero byte is
		// prefixed: 0x80 0x01 becomes 0x00 0x80 0x01 and reads as 32769.
		if (dOct[0] < 0) {
			byte[] newdOct = new byte[dOct.length + 1];
			newdOct[0] = 0;
			System.arraycopy(dOct, 0, newdOct, 1, dOct.length);
			d = new BigInteger(newdOct);
		} else {
			d = new BigInteger(dOct);
		}

		NamedCurve namedCurve = NamedCurve.getInstance(oidStr);
		if (namedCurve == null) {
			throw new Exception("unsupported curve :" + oidStr);
		}

		// NamedCurve is passed where an ECParameterSpec is expected, so this conversion shares the
		// same find-or-import path as the ECPrivateKey one.
		return this.toKeyPair(namedCurve, d);
	}

	/**
	 * ASN.1 shape of PKCS#8 PrivateKeyInfo, with the attributes as an optional context tag [0]
	 * that the conversion never reads.
	 */
	SequenceType newPrivateKeyInfoType() throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("version", IntegerType.getInstance());
		seqType.add("privateKeyAlgorithm", ASN1TypeManager.getInstance().get("AlgorithmIdentifier"));
		seqType.add("privateKey", OctetStringType.getInstance());
		seqType.add(
			"attributes",
			new TaggedType(
				0x80,
				0,
				true,
				ASN1TypeManager.getInstance().get("Attributes")
			),
			true
		);
		return seqType;
	}

	Sequence decodePrivate(byte[] data) throws ASN1Exception {
		return (Sequence) ASN1Object.decode(data, this.newPrivateKeyInfoType());
	}

	/**
	 * Inner EC private key structure: version and scalar octets, then optional [0] parameters and
	 * [1] public key bit string, which the conversion ignores after decoding.
	 */
	SequenceType newECPrivateKeyType() throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("version", IntegerType.getInstance());
		seqType.add("privateKey", OctetStringType.getInstance());
		seqType.add("parameters", new TaggedType(0x80, 0, false, AnyType.getInstance()), true);
		seqType.add("publicKey", new TaggedType(0x80, 1, false, BitStringType.getInstance()), true);
		return seqType;
	}

	public String getAlgorithm() {
		logger.debug("getAlgorithm(),return EC");
		return "EC";
	}

	/**
	 * The key material is not exported: getEncoded and getFormat both return null, so this key
	 * cannot be re-encoded through them.
	 */
	public byte[] getEncoded() {
		logger.warn("unsupported getEncoded(),return null");
		return null;
	}

	public String getFormat() {
		logger.warn("unsupported getFormat(),return null");
		return null;
	}

	/**
	 * Returns the held pair, or else a pair from the pool. decrypt frees pool pairs after each use
	 * but never frees the held one.
	 */
	public KeyPair getKeyPair() throws PkiException {
		logger.debug("getKeyPair()");
		if(this.keypair != null){
			return this.keypair;
		}
		return this.pool.getKeyPair();
	}

	int getkeyUsage() {
		logger.debug("getkeyUsage(),return {}", this.keyUsage);
		return this.keyUsage;
	}

	int getKeyBits() {
		logger.debug("getKeyBits(),return {}", this.bits);
		return this.bits;
	}

	/**
	 * For algo 64 the key must be SM2, and the ciphertext is first converted by
	 * Util.decodeSM2Cipher for the key's curve, mirroring encodeSM2Cipher in ECPublicKey.encrypt.
	 * Other algorithms pass the ciphertext through unchanged.
	 */
	byte[] decrypt(int algo, byte[] cipher) throws Exception {
		logger.debug("decrypt(int algo,byte[] cipher)",algo);
		if (algo == 64) {
			if (!this.isSm2) {
				throw new Exception("not sm2 private key");
			}
			byte[] in = null;
			if(this.keypair != null){
				in = Util.decodeSM2Cipher(keypair.getECCCurve(), cipher);
				return this.keypair.decrypt(algo, in, 0, in.length);
			}
			// The pool pair is borrowed for this call only and freed in finally, even when
			// decoding or decryption throws.
			KeyPair kp = this.pool.getKeyPair();
			try {
				in = Util.decodeSM2Cipher(kp.getECCCurve(), cipher);
				byte[] clear = kp.decrypt(algo, in, 0, in.length);
				return clear;
			} finally {
				kp.free();
			}
		}else{
			if(this.keypair != null){
				return this.keypair.decrypt(algo, cipher, 0, cipher.length);
			}
			KeyPair kp = this.pool.getKeyPair();
			try{
				byte[] clear = kp.decrypt(algo, cipher, 0, cipher.length);
				return clear;
			}finally{
				kp.free();
			}
		}
	}

	/**
	 * Serialization of this key always fails with NotSerializableException.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		logger.debug("writeObject(java.io.ObjectOutputStream out),unsupport");
		throw new NotSerializableException();
	}

	boolean isSM2() {
		return this.isSm2;
	}

	/**
	 * Reads the public key from the held pair, maps its curve number to parameters through
	 * ECPublicKey.getParams, and frees the public key handle whatever happens. Null means there is
	 * no public key or the curve number has no mapping.
	 */
	private ECParameterSpec internalGetParams() {
		PublicKey pubkey = null;
		pubkey = this.keypair.getPublicKey();
		if (pubkey == null) {
			return null;
		}
		try {
			return ECPublicKey.getParams(pubkey);
		} finally {
			pubkey.free();
		}
	}

	public ECParameterSpec getParams() {
		logger.debug("getParams(),return {}", this.ecParamSpec);
		return this.ecParamSpec;
	}
}
