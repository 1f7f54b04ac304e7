/*
 * Singleton type that accepts any element except an end-of-contents marker and encodes values by
 * dispatching on their runtime class. On the write side, encodeContent hands each known value
 * class to its own type's content encoder, recurses over sequence and set members, and writes
 * Unknown content as stored. On the read side, ASN1Object.decode, match and getMatchType treat
 * AnyType specially. Definite-length content becomes an Unknown or is skipped, and
 * indefinite-length content goes to decodeIndefiniteForm or matchIndefiniteForm, which walk nested
 * elements up to an end-of-contents element. The inherited content hooks throw or return false,
 * since those readers branch off for AnyType before reaching them.
 */
package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AnyType extends ASN1Type {
	private AnyType() {
	}
	/**
	 * The class has no instance fields, so one shared instance serves every caller.
	 */
	private static final AnyType value = new AnyType();
	public static AnyType getInstance() {
		return value;
	}
	/**
	 * Writes only the content; tag and length come from ASN1Type.encode. The first instanceof test
	 * that matches picks the encoder.
	 */
	@Override
	protected void encodeContent(OutputStream stream, ASN1Object value) throws IOException, ASN1Exception {
		if (value instanceof Boolean) {
			BooleanType.getInstance().encodeContent(stream, value);
		}
		else if (value instanceof Integer) {
			IntegerType.getInstance().encodeContent(stream, value);
		}
		else if (value instanceof OctetString) {
			OctetStringType.getInstance().encodeContent(stream, value);
		}
		else if (value instanceof BitString) {
			BitStringType.getInstance().encodeContent(stream, value);
		}
		else if (value instanceof Null) {
			NullType.getInstance().encodeContent(stream,value);
		}
		else if (value instanceof ObjectIdentifier) {
			ObjectIdentifierType.getInstance().encodeContent(stream, value);
		}
		else if (value instanceof Enumerated) {
			EnumeratedType.getInstance().encodeContent(stream, value);
		}
		else if (value instanceof UTF8String) {
			UTF8StringType.getInstance().encodeContent(stream, value);
		}
		else if (value instanceof NumericString) {
			NumericStringType.getInstance().encodeContent(stream, value);
		}
		else if (value instanceof PrintableString) {
			PrintableStringType.getInstance().encodeContent(stream, value);
		}
		else if (value instanceof TeletexString) {
			TeletexStringType.getInstance().encodeContent(stream, value);
		}
		else if (value instanceof VideotexString) {
			VideotexStringType.getInstance().encodeContent(stream, value);
		}
		else if (value instanceof IA5String) {
			IA5StringType.getInstance().encodeContent(stream, value);
		}
		else if (value instanceof GraphicString) {
			GraphicStringType.getInstance().encodeContent(stream, value);
		}
		else if (value instanceof VisibleString) {
			VisibleStringType.getInstance().encodeContent(stream, value);
		}
		else if (value instanceof GeneralString) {
			GeneralStringType.getInstance().encodeContent(stream, value);
		}
		else if (value instanceof UniversalString) {
			UniversalStringType.getInstance().encodeContent(stream, value);
		}
		else if (value instanceof BMPString) {
			BMPStringType.getInstance().encodeContent(stream, value);
		}
		else if (value instanceof UTCTime) {
			UTCTimeType.getInstance().encodeContent(stream, value);
		}
		else if (value instanceof GeneralizedTime) {
			GeneralizedTimeType.getInstance().encodeContent(stream, value);
		}
		else if (value instanceof Unknown) {
			// Unknown's getEncode() bytes are written unchanged as the content.
			stream.write(((Unknown)value).getEncode());
		}
		else if (value instanceof Sequence) {
			// Members are written as complete elements under their own types; null entries from
			// get(i,true) are skipped and add no bytes.
			Sequence seq = (Sequence)value;
			int size = seq.size(true);
			for (int i = 0; i < size; i++) {
				ASN1Object seqItem = seq.get(i,true);
				if (seqItem == null) {
					continue;
				}
				ASN1Type	type = seqItem.getASN1Type();
				type.encode(stream, seqItem);
			}
		}
		else if (value instanceof SequenceOf) {
			SequenceOf seqof = (SequenceOf)value;
			int size = seqof.size();
			for (int i = 0; i < size; i++) {
				ASN1Object seqItem = seqof.get(i);
				ASN1Type	type = seqItem.getASN1Type();
				type.encode(stream, seqItem);
			}
		}
		else if (value instanceof SetOf) {
			SetOf setof = (SetOf)value;
			int size = setof.size();
			for (int i = 0; i < size; i++) {
				ASN1Object item = setof.get(i);
				ASN1Type	type = item.getASN1Type();
				type.encode(stream, item);
			}
		}
		else if (value instanceof TaggedValue){
			// Implicit tagging writes only the inner content, so the outer tag written by encode
			// takes the inner tag's place. Explicit tagging nests the inner value's full tag,
			// length and content.
			TaggedValue taggedValue = (TaggedValue)value;
			ASN1Object innerValue = taggedValue.getInnerValue();
			ASN1Type type = innerValue.getASN1Type();
			if (taggedValue.isImplicitType()) {
				type.encodeContent(stream, innerValue);
			}
			else {
				type.encode(stream, innerValue);
			}
		}
		else {
			// Any other value class is refused.
			throw new ASN1Exception("unknow asn1 value?");
		}
	}

	/**
	 * Every value except EndofContents can be written under AnyType.
	 */
	@Override
	public boolean match(ASN1Object value) {
		if (value instanceof EndofContents) {
			return false;
		}
		return true;
	}

	/**
	 * Refusing the end-of-contents tag means ASN1Object.decode and match report such an element as
	 * a tag mismatch under AnyType.
	 */
	@Override
	protected boolean matchTag(int tagClass, boolean isConstConstructed,
			int tagNumber) {
		// universal tag 0 is end-of-contents
		if (tagClass == ASN1Object.Universal && tagNumber == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Both length forms pass here; ASN1Object's readers still refuse indefinite length on
	 * primitive elements.
	 */
	@Override
	protected boolean matchLengthForm(boolean isIndefiniteFormLength) {
		return true;
	}

	/**
	 * ASN1Object.decode builds the Unknown itself for AnyType, so this hook and the one below only
	 * throw.
	 */
	@Override
	protected ASN1Object decodeContent(boolean isConstConstructed,
			byte[] content) throws ASN1Exception {
		throw new ASN1Exception("any does not support decodeContent");
	}

	@Override
	protected ASN1Object decodeIndefiniteFormContent(InputStream stream,
			ASN1Object.LongOutputParam readLength) throws IOException, ASN1Exception {
		throw new ASN1Exception("any does not support decodeIndefiniteFormContent");
	}

	/**
	 * Reads the nested elements of an indefinite-length element, each decoded as either Any or
	 * EndofContents, until the end marker. It returns an Unknown marked constructed and
	 * indefinite, built from anyStream.toByteArray(). A nested indefinite element recurses through
	 * ASN1Object.decode back into this method.
	 */
	ASN1Object decodeIndefiniteForm(int tagClass, int tagNumber, InputStream stream, ASN1Object.LongOutputParam readLength) throws IOException, ASN1Exception {
		ChoiceType choiceType = new ChoiceType();
		choiceType.add("any", AnyType.getInstance());
		choiceType.add("endofContents", EndofContentsType.getInstance());

		long length = 0;
		ASN1Object.LongOutputParam param = new ASN1Object.LongOutputParam();
		AnyFilterStream anyStream = new AnyFilterStream(stream);
		// read nested elements until end-of-contents
		while(true) {
			ASN1Object obj = ASN1Object.decode(anyStream, choiceType, param);
			length += param.value;
			if (obj instanceof EndofContents) {
				break;
			}
		}
		// Counts all nested elements including the end marker, but not the outer tag and length,
		// which the caller has already counted.
		readLength.value = length;
		return new Unknown(tagClass,tagNumber,true,true,anyStream.toByteArray());
	}

	@Override
	protected boolean matchConstructed(boolean isConstructed) {
		return true;
	}

	/**
	 * Returns false without reading; ASN1Object.match uses skipContent for AnyType instead.
	 */
	@Override
	protected boolean matchContent(boolean isConstructed,
			boolean allowConstructed, InputStream stream, long length)
			throws IOException {
		return false;
	}

	@Override
	protected boolean matchIndefiniteFormContent(boolean allowConstructed,
			InputStream stream, ASN1Object.LongOutputParam readLength) throws IOException {
		return false;
	}
	
	/**
	 * Checks nested elements one by one with getMatchType until an end-of-contents element. Any
	 * element for which it returns null gives false. On success, readLength holds the bytes of all
	 * nested elements and the marker.
	 */
	boolean matchIndefiniteForm(boolean allowIndefiniteForm, InputStream stream, ASN1Object.LongOutputParam readLength) throws IOException {
		ChoiceType choiceType = null;
		try {
			choiceType = new ChoiceType();
			choiceType.add("any", AnyType.getInstance());
			choiceType.add("endofContents", EndofContentsType.getInstance());
		} catch (ASN1Exception e) {
			return false;
		}

		long length = 0;
		ASN1Object.LongOutputParam param = new ASN1Object.LongOutputParam();
		AnyFilterStream anyStream = new AnyFilterStream(stream);
		while(true) {
			ASN1Type type = ASN1Object.getMatchType(allowIndefiniteForm,anyStream, choiceType, param);
			if (type == null) {
				return false;
			}
			length += param.value;
			if (type instanceof EndofContentsType) {
				break;
			}
		}
		readLength.value = length;
		return true;
	}

}
