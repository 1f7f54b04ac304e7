/*
 * Wraps the RC2-CBC parameter sequence, which holds an optional version integer followed by an
 * 8-byte IV. An instance comes from values, from an existing Sequence checked against the
 * registered type, or from encoded bytes through decode, and every accessor reads the one seq
 * field. The version table links effective key bits to encoded versions. getVersion(int) maps bits
 * to a version, and getEffectiveKeyBits reverses that by a linear search below 256. Values from
 * 256 to 1024 pass through unchanged both ways.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Integer;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

public final class RC2CBCParameter
{
	private static final SequenceType	type;
	
	static
	{
		type = (SequenceType)ASN1TypeManager.getInstance().get("RC2-CBC-parameter");
	}

	private Sequence		seq;

	public RC2CBCParameter(int version,byte[] iv) throws PkiException
	{
		// The argument is the encoded version, not key bits, and its range of 0 to 1024 matches
		// what getEffectiveKeyBits accepts back.
		if(version<0 || version>1024)throw new PkiException("bad version");
		if(iv.length!=8)throw new PkiException("bad iv length");
		seq=new Sequence(type);
		// When the version is 65 the integer is left out, so the sequence holds only the IV, and
		// getEffectiveKeyBits reports 32 for that one-element form.
		if(version!=65)seq.add(new Integer(version));
		seq.add(new OctetString(iv));
	}

	public RC2CBCParameter(Sequence seq) throws PkiException
	{
		if(!type.match(seq))
			throw new PkiException("not RC2CBCParameter");
		this.seq=seq;
	}

	private RC2CBCParameter(byte[] encoding) throws PkiException
	{
		this.seq=(Sequence)ASN1Object.decode(encoding,type);
	}

	public static RC2CBCParameter decode(byte[] encoding) throws PkiException
	{
		return new RC2CBCParameter(encoding);
	}

	public int getVersion() throws PkiException
	{
		ASN1Object obj=seq.get("rc2ParameterVersion");
		// A result of -1 means the optional version field is absent.
		if(obj==null)return -1;
		return ((Integer)obj).getIntegerValue();
	}

	public int getEffectiveKeyBits()
	{
		if(seq.size()==1)return 32;
		int ver;
		try{ver=((Integer)seq.get(0)).getIntegerValue();}
		catch(PkiException e){return -1;}
		if(ver<0 || ver>1024)return -1;
		// For example, an encoded version of 300 returns 300, while one below 256 returns the
		// index where the table holds it, or -1 if no entry matches.
		if(ver<256)
		{
			for(int i=0;i<256;i++)
				if(ver==version[i])return i;
			return -1;
		}
		return ver;
	}

	public byte[] getIV() throws PkiException
	{
		return ((OctetString)seq.get("iv")).getValue();
	}

	public Sequence getASN1Object()
	{
		return seq;
	}

	static final int getVersion(int keyBits)
	{
		// Out-of-range bits give -1, so 2000 gives -1 and 512 gives 512.
		if(keyBits<0 || keyBits>1024)return -1;
		if(keyBits<256)return version[keyBits];
		return keyBits;
	}

	public static SequenceType getASN1Type()
	{
		return type;
	}

	// maps effective key bits (the index) to the encoded parameter version
	private static int[] version=new int[]{
		189,86,234,242,162,241,172,42,
		176,147,209,156,27,51,253,208,
		48,4,182,220,125,223,50,75,
		247,203,69,155,49,187,33,90,
		65,159,225,217,74,77,158,218,
		160,104,44,195,39,95,128,54,
		62,238,251,149,26,254,206,168,
		52,169,19,240,166,63,216,12,
		120,36,175,35,82,193,103,23,
		245,102,144,231,232,7,184,96,
		72,230,30,83,243,146,164,114,
		140,8,21,110,134,0,132,250,
		244,127,138,66,25,246,219,205,
		20,141,80,18,186,60,6,78,
		236,179,53,17,161,136,142,43,
		148,153,183,113,116,211,228,191,
		58,222,150,14,188,10,237,119,
		252,55,107,3,121,137,98,198,
		215,192,210,124,106,139,34,163,
		91,5,93,2,117,213,97,227,
		24,143,85,81,173,31,11,94,
		133,229,194,87,99,202,61,108,
		180,197,204,112,178,145,89,13,
		71,32,200,79,88,224,1,226,
		22,56,196,111,59,15,101,70,
		190,126,45,123,130,249,64,181,
		29,115,248,235,38,199,135,151,
		37,84,177,40,170,152,157,165,
		100,109,122,212,16,129,68,239,
		73,214,174,46,221,118,92,47,
		167,28,201,9,105,154,131,207,
		41,57,185,233,76,255,67,171,
	};
}
