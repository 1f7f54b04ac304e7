package net.belrerix.pki.encoding.asn1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Hex;

public class ASN1BuildTest {

	static byte[] hex(String s) throws PkiException {
		return Hex.decode(s.replace(" ", ""));
	}

	@Test
	public void builtValuesEncodeAsDerAndDecodeBack() throws Exception {
		SetOf set = new SetOf(new SetOfType(IntegerType.getInstance()));
		set.add(new Integer(300));
		set.add(new Integer(2));
		set.add(new Integer(1));
		TaggedValue tagged = new TaggedValue(ASN1Object.Context, 0, false, new Integer(5));
		SequenceType seqType = new SequenceType();
		seqType.add("tagged", tagged.getASN1Type());
		seqType.add("set", set.getASN1Type());
		Sequence seq = new Sequence(seqType);
		seq.add(tagged);
		seq.add(set);
		byte[] der = seq.encode();
		assertArrayEquals(hex("30 11 A0 03 020105 31 0A 020101 020102 0202012C"), der);
		assertEquals(seq, ASN1Object.decode(der, seqType));
	}

	// A built UTCTime or GeneralizedTime decodes back to the same date.
	@Test
	public void builtTimesDecodeBackToTheSameDate() throws Exception {
		Date notBefore = new Date(1700000000000L);
		Date notAfter = new Date(2600000000000L);
		ASN1Type validityType = ASN1TypeManager.getInstance().get("Validity");
		Sequence validity = new Sequence((SequenceType) validityType);
		validity.add(new UTCTime(notBefore));
		validity.add(new GeneralizedTime(notAfter));
		byte[] der = validity.encode();
		assertArrayEquals(hex("170D3233313131343232313332305A"), java.util.Arrays.copyOfRange(der, 2, 17));
		Sequence back = (Sequence) ASN1Object.decode(der, validityType);
		assertEquals(notBefore, ((UTCTime) back.get(0)).getTime());
		assertEquals(notAfter, ((GeneralizedTime) back.get(1)).getTime());
	}

	// Indefinite-length BER (an ANY in a SEQUENCE OF and a SET OF) re-encodes to the same bytes.
	@Test
	public void indefiniteLengthInputReencodesToTheSameBytes() throws Exception {
		byte[] seqOf = hex("30 80 A0 80 04 02 41 42 00 00 00 00");
		byte[] setOf = hex("31 80 A0 80 04 02 41 42 00 00 00 00");
		SequenceOfType seqOfType = new SequenceOfType(AnyType.getInstance());
		assertTrue(ASN1Object.match(true, seqOf, seqOfType));
		assertArrayEquals(seqOf, ASN1Object.decode(seqOf, seqOfType).encode());
		assertArrayEquals(setOf, ASN1Object.decode(setOf, new SetOfType(AnyType.getInstance())).encode());
	}

	// A constructed, indefinite-length OCTET STRING ends with a primitive end-of-contents (00 00).
	@Test
	public void matchAcceptsAnIndefiniteLengthOctetString() throws Exception {
		assertTrue(ASN1Object.match(true, hex("24 80 04 02 41 42 00 00"), OctetStringType.getInstance()));
	}

	// DER orders SET OF items as octet strings with the shorter padded by zeros, so an encoding
	// that is a prefix of another sorts first.
	@Test
	public void setOfPutsAPrefixEncodingFirst() throws Exception {
		Unknown longer = new Unknown(ASN1Object.Context, 0, true, true, hex("0000"));
		Unknown shorter = new Unknown(ASN1Object.Context, 0, true, true, new byte[0]);
		SetOf set = new SetOf(new SetOfType(AnyType.getInstance()));
		set.add(longer);
		set.add(shorter);
		assertArrayEquals(hex("31 80 A0 80 00 00 A0 80 00 00 00 00 00 00"), set.encode());
	}

	// An item added after the set was encoded (and so sorted) still takes its DER place.
	@Test
	public void setOfSortsAnItemAddedAfterEncoding() throws Exception {
		SetOf set = new SetOf(new SetOfType(IntegerType.getInstance()));
		set.add(new Integer(3));
		set.add(new Integer(1));
		set.encode();
		set.add(new Integer(2));
		assertArrayEquals(hex("31 09 020101 020102 020103"), set.encode());
	}

	// Two fields of one element given by path build one element.
	@Test
	public void pathItemsOfOneListElementBuildThatElement() throws Exception {
		ASN1Data data = new ASN1Data("Extensions");
		data.setValue("0.extnID", new ObjectIdentifier("2.5.29.19"));
		data.setValue("0.extnValue", new OctetString(hex("3000")));
		assertArrayEquals(hex("300B 3009 0603551D13 04023000"), data.encode());
	}

	// OriginatorInfo's certs and crls are both OPTIONAL.
	@Test
	public void originatorInfoWithoutCertsOrCrlsDecodes() throws Exception {
		Sequence info = (Sequence) ASN1Object.decode(hex("3000"), ASN1TypeManager.getInstance().get("OriginatorInfo"));
		assertNull(info.get("certs"));
	}

	// AuthEnvelopedData (RFC 5083) carries authAttrs under [1].
	@Test
	public void authEnvelopedDataWithAuthAttrsDecodes() throws Exception {
		byte[] der = hex("3073 020100 3120301E020102800401020304300D06092A864886F70D01010105000404AABBCCDD"
				+ "301E06092A864886F70D010701300B0609608648016503040106800401020304"
				+ "A11A301806092A864886F70D010903310B06092A864886F70D010701 041000112233445566778899AABBCCDDEEFF");
		Sequence aed = (Sequence) ASN1Object.decode(der, ASN1TypeManager.getInstance().get("AuthEnvelopedData"));
		assertTrue(aed.get("authAttrs") instanceof TaggedValue);
	}
}
