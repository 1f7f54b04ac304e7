/*
 * Holds an ACClearAttrs sequence of issuer GeneralName, serial integer and attribute list, in that
 * order. It is built from parts, wrapped after a schema check, or decoded from DER. Getters read
 * positions 0, 1 and 2, and match compares the serial and a directoryName issuer against an
 * attribute certificate.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.GeneralNames;

public final class ACClearAttrs{
	private static final SequenceType type =
		(SequenceType)ASN1TypeManager.getInstance().get("ACClearAttrs");

	private Sequence seq;

	public ACClearAttrs( Sequence seq )throws PkiException{
		if( !type.match(seq) ){
			throw new PkiException("not ACClearAttrs");
		}
		this.seq = seq;
	}

	private ACClearAttrs( byte[] data )throws PkiException{
		seq = (Sequence)ASN1Object.decode(data,type);
	}

	public static ACClearAttrs decode( byte[] data )throws PkiException{
		return new ACClearAttrs(data);
	}

	public ACClearAttrs( GeneralName acIssuer , byte[] acSerial ,
			List< Attribute > attrs )throws PkiException{
		seq = new Sequence(type);
		seq.add( acIssuer.getASN1Object() );
		// BigInteger reads acSerial as big-endian two's complement, so {0x01, 0x00} gives 256; an
		// empty array throws NumberFormatException.
		seq.add( new net.belrerix.pki.encoding.asn1.Integer(new BigInteger(acSerial)) );
		SequenceOf attrSeq = new SequenceOf(
				new SequenceOfType(Attribute.getASN1Type()));
		for( Attribute attr : attrs ){
			attrSeq.add( attr.getASN1Object() );
		}
		seq.add( attrSeq );
	}

	public GeneralName getACIssuer()throws PkiException{
		return new GeneralName( (TaggedValue)seq.get(0) );
	}

	public byte[] getACSerial()throws PkiException{
		// Returns the integer's content octets, which match compares byte for byte against the
		// certificate's serial.
		return ((net.belrerix.pki.encoding.asn1.Integer)seq.get(1)).getContentEncode();
	}

	public ArrayList< Attribute > getAttrs()throws PkiException{
		ArrayList< Attribute > list = new ArrayList< Attribute >();
		SequenceOf attrSeq = (SequenceOf)seq.get(2);
		for( int i = 0 , size = attrSeq.size(); i < size; i++ ){
			list.add( new Attribute((Sequence)attrSeq.get(i)) );
		}
		return list;
	}

	public Sequence getASN1Object(){
		return seq;
	}

	/**
	 * Matches only when the serials are equal, the certificate's v2 issuer holds exactly one name,
	 * and both that name and acIssuer are directoryNames that are equal. Any PkiException raised
	 * along the way yields false.
	 */
	public boolean match( AttributeCertificate cert ){
		try{
			if( !Arrays.equals(getACSerial(),cert.getSerialNumber()) ){
				return false;
			}
			GeneralNames gns = cert.getV2IssuerName();
			if( gns.size() != 1 ){
				return false;
			}
			// 4 is the directoryName choice of GeneralName
			GeneralName gn = gns.get(0);
			if( gn.getType() != 4 ){
				return false;
			}
			GeneralName gn2 = getACIssuer();
			if( gn2.getType() != 4 ){
				return false;
			}
			return gn.getDirectoryName().equals(gn2.getDirectoryName());
		}catch( PkiException e ){}
		return false;
	}

	public static SequenceType getASN1Type(){ return type; }
}
