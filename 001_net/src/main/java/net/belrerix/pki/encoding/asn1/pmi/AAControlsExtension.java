/*
 * Builds and reads the AAControls extension value: an optional pathLenConstraint integer, optional
 * tagged lists of permitted and excluded attribute OIDs, and a permitUnSpecified boolean. The
 * building constructor appends fields in schema order and skips optional ones it is not given. The
 * getters look fields up by name and return -1 or null when an optional field is absent.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import java.util.ArrayList;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.ExtensionObject;

public final class AAControlsExtension extends ExtensionObject{
	private static final SequenceType type =
		(SequenceType)ASN1TypeManager.getInstance().get("AAControls");

	private Sequence seq;

	private AAControlsExtension( byte[] extValue )throws PkiException{
		// The cast requires decode to yield a Sequence for the AAControls type.
		seq = (Sequence)ASN1Object.decode(extValue,type);
	}

	public static AAControlsExtension decode( byte[] extValue )
			throws PkiException{
		return new AAControlsExtension(extValue);
	}

	public AAControlsExtension( int pathLenConstraint ,
			List< String > permittedAttrs , List< String > excludedAttrs ,
			boolean permitUnSpecified )throws PkiException{
		seq = new Sequence(type);

		// A negative argument leaves the field out; getPathLenConstraint then reports -1, so
		// passing -1 round-trips as -1.
		if( pathLenConstraint >= 0 ){
			seq.add( new net.belrerix.pki.encoding.asn1.Integer(pathLenConstraint) );
		}

		// context-specific, explicit tags [0] and [1]
		if( permittedAttrs != null ){
			seq.add( new TaggedValue(128,0,true,
					getOids(permittedAttrs)) );
		}

		if( excludedAttrs != null ){
			seq.add( new TaggedValue(128,1,true,
					getOids(excludedAttrs)) );
		}

		// Always appended as the last element, whatever optional fields came before.
		seq.add( net.belrerix.pki.encoding.asn1.Boolean.valueOf(permitUnSpecified) );
	}

	/**
	 * Turns dotted OID strings into a SEQUENCE OF OBJECT IDENTIFIER in list order. An empty list
	 * gives an empty sequence, which differs from null, where the field is left out entirely.
	 */
	private SequenceOf getOids( List< String > attrs )
			throws PkiException{
		SequenceOf seqOf = new SequenceOf(
				new SequenceOfType(ObjectIdentifierType.getInstance()));
		for( String oid : attrs ){
			seqOf.add( new ObjectIdentifier(oid) );
		}
		return seqOf;
	}

	@Override
	public ASN1Object getASN1Object()throws PkiException{
		return seq;
	}

	public static SequenceType getASN1Type(){
		return type;
	}

	public int getPathLenConstraint()throws PkiException{
		ASN1Object obj = seq.get("pathLenConstraint");
		if( obj == null ){
			return -1;
		}

		int value = ((net.belrerix.pki.encoding.asn1.Integer)obj).getIntegerValue();
		// Negative encoded values are rejected, so -1 stays reserved to mean absent.
		if( value < 0 ){
			throw new PkiException("pathLenConstraint < 0");
		}

		return value;
	}

	public ArrayList<String> getPermittedAttrs()throws PkiException{
		ASN1Object obj = seq.get("permittedAttrs");
		
		return getAttrs((TaggedValue)obj);
	}
	
	/**
	 * A null tagged value means the field was absent and yields null, not an empty list, so
	 * callers can tell absent apart from empty.
	 */
	private ArrayList<String> getAttrs( TaggedValue obj )throws PkiException{
		if( obj == null ){
			return null;
		}
		
		ArrayList<String> list = new ArrayList<String>();
		
		SequenceOf seqOf = (SequenceOf)obj.getInnerValue();
		
		for( int i = 0,size=seqOf.size(); i < size; i++ ){
			list.add(((ObjectIdentifier)seqOf.get(i)).getString());
		}
		
		return list;
	}

	public ArrayList<String> getExcludedAttrs()throws PkiException{
		ASN1Object obj = seq.get("excludedAttrs");
		
		return getAttrs((TaggedValue)obj);
	}

	public boolean getPermitUnSpecified()throws PkiException{
		ASN1Object obj = seq.get("permitUnSpecified");

		return ((net.belrerix.pki.encoding.asn1.Boolean)obj).isTrue();
	}
}
