/*
 * Wraps the ASN.1 sequence for the SCVPKeyAgreePublicKey type. The sequence holds an algorithm
 * identifier, a public-key bit string, a MAC algorithm identifier and an optional KDF identifier,
 * in that order. Instances come from a type-checked sequence, from encoded bytes or from the
 * parts, and each getter reads a fixed position.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1Type;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

public final class KeyAgreePublicKey {
	
	/**
	 * Looked up once by name and shared by all instances, both for matching sequences and for
	 * decoding bytes.
	 */
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("SCVPKeyAgreePublicKey");
	
	private Sequence seq;
	
	public KeyAgreePublicKey(Sequence seq) throws PkiException {
		if(!type.match(seq)){
			throw new PkiException("not KeyAgreePublicKey");
		}
		this.seq = seq;
	}
	
	private KeyAgreePublicKey(byte[] data) throws PkiException {
		seq = (Sequence)ASN1Object.decode(data, type);
	}
	
	public static KeyAgreePublicKey decode(byte[] data) throws PkiException {
		return new KeyAgreePublicKey(data);
	}
	
	/**
	 * algorithm, publicKey and macAlgorithm throw on null. KDF may be null, which leaves a
	 * three-element sequence instead of four.
	 */
	public KeyAgreePublicKey(AlgorithmIdentifier algorithm,BitString publicKey,AlgorithmIdentifier macAlgorithm,AlgorithmIdentifier KDF) throws PkiException {
		if(algorithm == null) {
			throw new PkiException("algorithm is NULL");
		}
		if(publicKey == null) {
			throw new PkiException("publicKey is NULL");
		}
		if(macAlgorithm == null) {
			throw new PkiException("macAlgorithm is NULL");
		}
		seq = new Sequence(type);
		seq.add(algorithm.getASN1Object());
		seq.add(publicKey);
		seq.add(macAlgorithm.getASN1Object());
		if(KDF != null){
			seq.add(KDF.getASN1Object());
		}
	}
	
	public AlgorithmIdentifier getAlgorithm() throws PkiException {
		return new AlgorithmIdentifier((Sequence)(seq.get(0)));
	}
	
	public BitString getPublicKey() throws PkiException {
		return (BitString)seq.get(1);
	}
	
	public AlgorithmIdentifier getMacAlgorithm() throws PkiException {
		return new AlgorithmIdentifier((Sequence)(seq.get(2)));
	}
	
	/**
	 * A three-element sequence means the KDF was left out, so the method returns null. Otherwise
	 * the KDF is read from position 3.
	 */
	public AlgorithmIdentifier getKDF() throws PkiException {
		if(seq.size() == 3){
			return null;
		}
		return new AlgorithmIdentifier((Sequence)(seq.get(3)));
	}
	
	public Sequence getASN1Object(){
		return seq;
	}
	
    public static ASN1Type getASN1Type(){
        return type;
    }
	
}
