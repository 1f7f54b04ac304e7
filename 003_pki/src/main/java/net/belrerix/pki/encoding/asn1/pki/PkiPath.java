/*
 * Holds a certificate path both as an ASN.1 SequenceOf under the registered "PkiPath" schema and
 * as a list of X509Certificate in the same order. Paths can be taken from a matching SequenceOf,
 * built from a list or array, or decoded from bytes. size reads the SequenceOf, while get and
 * getCerts read the list.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

public final class PkiPath {
	private ArrayList<X509Certificate> list;
	private SequenceOf certs;
	
	private static final SequenceOfType type;
	
	static {
		type = (SequenceOfType) ASN1TypeManager.getInstance().get("PkiPath");
	}
	
	/**
	 * The sequence is checked against the schema before each element is cast to Sequence and
	 * wrapped as a certificate.
	 */
	public PkiPath(SequenceOf certs) throws PkiException {
		list = new ArrayList<X509Certificate>();
		
		if(!type.match(certs)) {
			throw new PkiException("not PkiPath");
		}
		
		this.certs = certs;
		int size = certs.size() ;
		for(int i = 0; i < size; i++) {
			ASN1Object cert = certs.get(i);
			list.add(new X509Certificate((Sequence)cert));
		}
	}
	/**
	 * Builds the sequence from each certificate's own ASN.1 object, in list order.
	 */
	public PkiPath(List<X509Certificate> certs) throws PkiException {
		list = new ArrayList<X509Certificate>();
		this.certs = new SequenceOf(type);
		int size = certs.size() ;
		for(int i = 0; i < size; i++) {
			X509Certificate cert = certs.get(i);
			list.add(cert);
			this.certs.add(cert.getASN1Object());
		}
	}
	
	public PkiPath(X509Certificate[] certs) throws PkiException {
		list = new ArrayList<X509Certificate>();
		this.certs = new SequenceOf(type);
		int size = certs.length ;
		for(int i = 0; i < size; i++) {
			X509Certificate cert = certs[i];
			list.add(cert);
			this.certs.add(cert.getASN1Object());
		}
	}

	/**
	 * Decodes against the PkiPath schema, then wraps each element as in the SequenceOf
	 * constructor.
	 */
	private PkiPath(byte[] data) throws PkiException {
		list = new ArrayList<X509Certificate>();
		
		certs = (SequenceOf) ASN1Object.decode(data, type);
		int size = certs.size() ;
		for(int i = 0; i < size; i++) {
			ASN1Object cert = certs.get(i);
			list.add(new X509Certificate((Sequence)cert));
		}
	}

	
	public static PkiPath decode(byte[] data) throws PkiException {
		return new PkiPath(data);
	}
	
	public int size() {
		return certs.size();
	}
	
	public X509Certificate get(int index) {
		return list.get(index);
	}
	
	/**
	 * Returns the internal list itself, so adding to it changes neither size() nor
	 * getASN1Object().
	 */
	public ArrayList<X509Certificate> getCerts(){
		return list;
	}
	
	public SequenceOf getASN1Object() throws PkiException {
		return certs;
	}
	
	public static SequenceOfType getASN1Type() {
		return type;
	}
}
