/*
 * Holds a list of Attribute objects and produces their SET OF Attribute ASN.1 form. A decoded or
 * adopted SetOf is cached and returned unchanged by getASN1Object until add or delete clears it.
 * After that, each call builds a new SetOf from the list, passing the inverse of needSort to its
 * constructor.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;

public final class Attributes {
	/**
	 * The list is the source of truth for the attributes; the attrs cache mirrors it only while it
	 * is unmodified.
	 */
	private ArrayList<Attribute> list = new ArrayList<Attribute>();
	
	private static final SetOfType type;
	
	static {
		type = (SetOfType)ASN1TypeManager.getInstance().get("Attributes");
	}
	
	private SetOf attrs;	
	private final boolean needSort;
	
	public Attributes(SetOf encode) throws PkiException {
		
		if(!type.match(encode)){
			throw new PkiException("not Attributes");
		}
		
		int num = encode.size();
		for(int i=0;i<num;i++) {
			ASN1Object obj = encode.get(i);
			add(new Attribute((Sequence)obj));
		}
		
		// Assigned after the loop because each add() above resets attrs to null.
		attrs = encode;
		
		needSort = false;
	}
	
	private Attributes(byte[] encode) throws PkiException{
		SetOf decoded = (SetOf)ASN1Object.decode(encode, type);
		
		int num = decoded.size();
		for(int i=0;i<num;i++) {
			ASN1Object obj = decoded.get(i);
			add(new Attribute((Sequence)obj));
		}
		
		attrs = decoded;
		
		needSort = false;
	}
	
	public static Attributes decode(byte[] encode) throws PkiException {
		return new Attributes(encode);
	}
	
	/**
	 * Instances made with the default constructor have needSort set to true.
	 */
	public Attributes() {
		this(true);
	}
	
	public Attributes(boolean needSort) {
		this.needSort = needSort; 
	}
	
	public void add(Attribute a) {
		list.add(a);
		attrs = null;
	}

	public int size() {
		return list.size();
	}
	
	public Attribute get(int index) {
		return list.get(index);
	}
	
	/**
	 * Returns the first attribute whose OID equals oid, or null if none does.
	 */
	public Attribute get(String oid) {
		for(int i=0;i<list.size();i++) {
			Attribute a = list.get(i);
			if(a.getType().equals(oid)) {
				return a;
			}
		}
		
		return null;
	}	
	
	/**
	 * Out-of-range indexes return null instead of throwing.
	 */
	public Attribute delete(int index) {
		if(index >= 0 && index < list.size()) {
			Attribute a = list.remove(index);
			attrs = null;
			return a;
		}else {
			return null;
		}
	}
	
	public SetOf getASN1Object() throws PkiException {	
		if(attrs != null) {
			return attrs;
		}
		
		// The rebuilt set is not stored in attrs, so every call after a change builds a new one.
		SetOf setof = new SetOf(Attributes.type,!needSort);
		
		int num = size();
		for(int i=0;i<num;i++) {
			Sequence a = get(i).getASN1Object();
			setof.add(a);
		}

		return setof;
	}
	
	
	
	public static SetOfType getASN1Type() {
		return type;
	}
}
