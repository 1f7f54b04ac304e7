/*
 * Wraps one value of the DirectoryString choice, held as a TeletexString, PrintableString,
 * UniversalString, BMPString or UTF8String. Factory methods build a value of a chosen kind, and
 * decode parses bytes against the choice type. The public constructor accepts any object the
 * choice type matches. getString and getType test the runtime class of the held object to read the
 * text back or to report a kind constant.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.io.UnsupportedEncodingException;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BMPString;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.PrintableString;
import net.belrerix.pki.encoding.asn1.TeletexString;
import net.belrerix.pki.encoding.asn1.UTF8String;
import net.belrerix.pki.encoding.asn1.UniversalString;

public final class DirectoryString {
    private ASN1Object v;
    private static final ChoiceType type = (ChoiceType) ASN1TypeManager
            .getInstance()
            .get("DirectoryString");

    /**
     * Kind codes reported by getType, which returns -1 when the held object is none of these
     * classes. The numbering differs from DisplayText's codes.
     */
    public static final int TELETEXSTRING_TYPE = 0;
    public static final int PRINTABLESTRING_TYPE = 1;
    public static final int UNIVERSALSTRING_TYPE = 2;
    public static final int BMPSTRING_TYPE = 3;
    public static final int UTF8STRING_TYPE = 4;

    /**
     * Handles only the four text kinds; any other code, including TELETEXSTRING_TYPE, throws
     * PkiException. Teletex values are made through NewTeletexString from raw bytes instead.
     */
    private DirectoryString(
	int type,
	String s) throws PkiException {
	switch (type) {
	case PRINTABLESTRING_TYPE:
	    this.v = new PrintableString(s);
	    break;
	case UNIVERSALSTRING_TYPE:
	    this.v = new UniversalString(s);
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

    private DirectoryString(byte[] value) throws PkiException {
	this.v = new TeletexString(value);
    }
    
    /**
     * Decodes against the choice type, then passes the result through the public constructor,
     * which checks it again.
     */
    public static DirectoryString decode(byte[] b) throws PkiException 
    {
	ASN1Object asn = ASN1Object.decode(b, type);
	return new DirectoryString(asn);
    }

    public static DirectoryString NewTeletexString(byte[] value) throws PkiException {
	return new DirectoryString(value);
    }

    public static DirectoryString NewPrintableString(String s) throws PkiException {
	return new DirectoryString(PRINTABLESTRING_TYPE, s);
    }

    public static DirectoryString NewUniversalString(String s) throws PkiException {
	return new DirectoryString(UNIVERSALSTRING_TYPE, s);
    }

    public static DirectoryString NewBMPString(String s) throws PkiException {
	return new DirectoryString(BMPSTRING_TYPE, s);
    }

    public static DirectoryString NewUTF8String(String s) throws PkiException {
	return new DirectoryString(UTF8STRING_TYPE, s);
    }

    /**
     * Rejects any object the choice type does not match, so the other methods see only members of
     * the choice.
     */
    public DirectoryString(ASN1Object v) throws PkiException {
	if (!type.match(v)) {
	    throw new PkiException("not DirectoryString");
	}
	this.v = v;
    }

    public ASN1Object getASN1Object() {
	return this.v;
    }

    /**
     * Returns null when the held object is none of the five string classes.
     */
    public String getString() throws PkiException {
	if (this.v instanceof PrintableString) {
	    return ((PrintableString) this.v).getString();
	} else if (this.v instanceof UniversalString) {
	    return ((UniversalString) this.v).getString();
	} else if (this.v instanceof BMPString) {
	    return ((BMPString) this.v).getString();
	} else if (this.v instanceof UTF8String) {
	    return ((UTF8String) this.v).getString();
	} else if (this.v instanceof TeletexString) {
	    // Teletex content becomes text by decoding its raw bytes with the ASCII charset. The
	    // checked UnsupportedEncodingException from that String constructor is rethrown as
	    // PkiException.
	    try {
		byte[] bs = ((TeletexString) this.v).getValue();
		String s = new String(bs, "ASCII");
		return s;
	    } catch (UnsupportedEncodingException ex) {
		throw new PkiException("t61string not ascii,unsupport", ex);
            }
	}
	return null;
    }

    public int getType() {
	if (this.v instanceof PrintableString) {
	    return PRINTABLESTRING_TYPE;
	} else if (this.v instanceof UniversalString) {
	    return UNIVERSALSTRING_TYPE;
	} else if (this.v instanceof BMPString) {
	    return BMPSTRING_TYPE;
	} else if (this.v instanceof UTF8String) {
	    return UTF8STRING_TYPE;
	} else if (this.v instanceof TeletexString) {
	    return TELETEXSTRING_TYPE;
	} else {
	    return -1;
	}
    }

    public static ChoiceType getASN1Type() {
        return type;
    }
}
