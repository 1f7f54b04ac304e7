/*
 * Singleton ASN.1 end-of-contents element with tag class 0, tag number 0, primitive form and
 * zero-length content. Its header and length are 00 00 with no value octets, which is the marker
 * that closes an indefinite-length encoding. Any two EndofContents objects compare equal.
 */
package net.belrerix.pki.encoding.asn1;

public final class EndofContents extends ASN1Object {
	
	private static final EndofContents value=new EndofContents();
	
	private EndofContents() {
	}

	public static EndofContents getInstance() {
		return value;
	}
	
	/** a fixed TCL
		tagClass:0
		tag:0
		length:0
		CL:00
		V:  */
	public int getTagClass(){
		return 0;
	}
	public int getTagNumber(){
		return 0;
	}
	public boolean isConstructed(){
		return false;
	}
	public boolean isIndefiniteFormLength(){
		return false;
	}
	public long getContentLength(){
		return 0;
	}
	public ASN1Type getASN1Type(){
		return EndofContentsType.getInstance();
	}
	public boolean equals(Object obj){
		if(!(obj instanceof EndofContents)) {
			return false;
		}
		return true;
	}

}
