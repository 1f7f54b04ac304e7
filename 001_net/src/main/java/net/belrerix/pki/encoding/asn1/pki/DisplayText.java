/*
 * Wraps one value of the DisplayText choice, held as an IA5String, VisibleString, BMPString or
 * UTF8String. Values come from the string factories, from decode, or from an existing object that
 * the choice type accepts. getString and getType test the held object's class to return its text
 * or its kind code.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BMPString;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.IA5String;
import net.belrerix.pki.encoding.asn1.UTF8String;
import net.belrerix.pki.encoding.asn1.VisibleString;

public final class DisplayText {
    private ASN1Object v;
    private static final ChoiceType type = (ChoiceType) ASN1TypeManager
            .getInstance()
            .get("DisplayText");

    /**
     * Kind codes used by the factories and by getType, which yields -1 for an object of none of
     * these classes. BMP is 2 here but 3 in DirectoryString.
     */
    public static final int IA5STRING_TYPE = 0;
    public static final int VISIBLESTRING_TYPE = 1;
    public static final int BMPSTRING_TYPE = 2;
    public static final int UTF8STRING_TYPE = 3;

    /**
     * Maps a kind code to the matching string class; an unknown code throws PkiException.
     */
    private DisplayText(
        int type,
        String s) throws PkiException {
	switch (type) {
	case IA5STRING_TYPE:
	    this.v = new IA5String(s);
	    break;
	case VISIBLESTRING_TYPE:
	    this.v = new VisibleString(s);
	    break;
	case BMPSTRING_TYPE:
	    this.v = new BMPString(s);
	    break;
	case UTF8STRING_TYPE:
	    this.v = new UTF8String(s);
	    break;
	default:
	    throw new PkiException("bad type " + type);
	}
    }

    /**
     * Checks the object against the choice type before keeping it.
     */
    public DisplayText(ASN1Object v) throws PkiException {
	if (!type.match(v)) {
	    throw new PkiException("not DisplayText");
	}
	this.v = v;
    }
    
    /**
     * Decodes against the choice type, then passes the result through the checking constructor.
     */
    public static DisplayText decode(byte[] b) throws PkiException 
    {
	ASN1Object asn = ASN1Object.decode(b, type);
	return new DisplayText(asn);
    }

    public static DisplayText NewIA5String(String s) throws PkiException {
	return new DisplayText(IA5STRING_TYPE, s);
    }

    public static DisplayText NewVisibleString(String s) throws PkiException {
	return new DisplayText(VISIBLESTRING_TYPE, s);
    }

    public static DisplayText NewBMPString(String s) throws PkiException {
	return new DisplayText(BMPSTRING_TYPE, s);
    }

    public static DisplayText NewUTF8String(String s) throws PkiException {
	return new DisplayText(UTF8STRING_TYPE, s);
    }

    public ASN1Object getASN1Object() {
	return this.v;
    }

    /**
     * Returns null when the held object is none of the four string classes.
     */
    public String getString() throws PkiException {
	if (this.v instanceof IA5String) {
	    return ((IA5String) this.v).getString();
	} else if (this.v instanceof VisibleString) {
	    return ((VisibleString) this.v).getString();
	} else if (this.v instanceof BMPString) {
	    return ((BMPString) this.v).getString();
	} else if (this.v instanceof UTF8String) {
	    return ((UTF8String) this.v).getString();
	}
	return null;
    }

    public int getType() {
	if (this.v instanceof IA5String) {
	    return IA5STRING_TYPE;
	} else if (this.v instanceof VisibleString) {
	    return VISIBLESTRING_TYPE;
	} else if (this.v instanceof BMPString) {
	    return BMPSTRING_TYPE;
	} else if (this.v instanceof UTF8String) {
	    return UTF8STRING_TYPE;
	} else {
	    return -1;
	}
    }

    public static ChoiceType getASN1Type() {
        return type;
    }
}
