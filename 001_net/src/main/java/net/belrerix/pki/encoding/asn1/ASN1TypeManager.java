/*
 * Keeps one process-wide registry that maps ASN.1 structure names to ASN1Type trees built from the
 * package's primitive, sequence, choice, set-of, sequence-of, tagged and instance-of types. The
 * private constructor fills the map through init, whose builder groups run in a fixed order
 * because later definitions fetch earlier ones by name and embed those same objects rather than
 * copies. Callers reach the registry through getInstance. They resolve a bare name or a dotted
 * field path with get, and may register more names with the public add, which rejects duplicates.
 * Both public methods lock the map object itself, the same lock init holds while building.
 */
package net.belrerix.pki.encoding.asn1;

import java.util.ArrayList;
import java.util.HashMap;

public final class ASN1TypeManager {
	/**
	 * Name-to-type table used by every lookup and registration. The HashMap object is also the
	 * lock, so it is created before anything synchronizes on it, and the private field is assigned
	 * only in the constructor.
	 */
	private HashMap<String, ASN1Type> map;
	
	/**
	 * Built eagerly when the class is initialised, so the whole init sequence runs on first use of
	 * the class; the private constructor leaves this field as the only instance.
	 */
	private static ASN1TypeManager manager = new ASN1TypeManager();
	
	public static ASN1TypeManager getInstance() {
		return manager;
	}
	
	/**
	 * Registers a caller-defined type under a new name. Names are exact, case-sensitive keys, and
	 * registering a name that is already present, including one built in by init, throws
	 * ASN1Exception and leaves the earlier entry in place. The new type is visible to get at once
	 * and can serve as the root segment of dotted paths.
	 */
	public void add(String name, ASN1Type type) throws ASN1Exception {
		synchronized (map) {
			if (map.containsKey(name)) {
				throw new ASN1Exception("name " + name + " exisit");
			}
			map.put(name, type);
		}
	}
	
	/**
	 * Unsynchronized twin of the public add, used only by the builders, which already run inside
	 * init's synchronized block. A duplicate name anywhere in the build throws here and aborts the
	 * rest of init.
	 */
	private void add(HashMap<String, ASN1Type> map, String name, ASN1Type type) throws ASN1Exception {
		if (map.containsKey(name)) {
			throw new ASN1Exception("name " + name + " exisit");
		}
		map.put(name, type);
	}
	
	/**
	 * Raw lookup used while building. It returns null for a name not yet registered, so each
	 * builder only sees names added by builders that ran before it in init; calling a builder
	 * ahead of its dependencies feeds null into the new definition instead of failing here.
	 */
	private ASN1Type get(HashMap<String, ASN1Type> map, String name) {
		return map.get(name);
	}
	
	// Resolves either a registered name or a dotted path such as "Certificate.tbsCertificate.subject".
	public ASN1Type get(String name) {
		// The whole resolution holds the map lock, so a concurrent public add cannot change the
		// table partway through a path walk.
		synchronized (map) {
			// A registered name wins outright, even if it contains dots; the string is treated as
			// a path only when it is not itself a key.
			ASN1Type type = map.get(name);
			if (type != null) {
				return type;
			}
			// An empty string is never split. A null name gets past map.get, since HashMap accepts
			// a null key, and then throws NullPointerException here at name.length().
			if (name.length() == 0) {
				return null;
			}
			// A trailing dot would leave an empty last segment, so it is rejected before
			// splitting; split itself only catches doubled dots.
			if (name.charAt(name.length() -1) == '.') {
				return null;
			}
			// For "Certificate.tbsCertificate.subject", split yields "Certificate",
			// "tbsCertificate" and "subject"; it returns null when two dots are adjacent.
			String[] item = split(name);
			if (item == null || item.length == 0) {
				return null;
			}
			
			// The first segment must be a registered root name. A leading dot makes the first
			// segment an empty string, which is not a key, so such paths return null here.
			type = map.get(item[0]);
			if (type == null) {
				return null;
			}
			if (item.length == 1) {
				return null;
			}
			ASN1Type subType = null;
			// Each later segment steps one level down through getFieldType, and type is replaced
			// by the child's type. In the example, Certificate gives its tbsCertificate sequence,
			// whose subject field is the shared Name choice, and that choice is what the call
			// returns. A segment that matches nothing ends the walk with null rather than a
			// partial result.
			for (int i = 1; i < item.length; i++) {
				subType = getFieldType(type, item[i]);
				if (subType == null) {
					return null;
				}
				type = subType;
			}
			return subType;
		}
	}
	
	/**
	 * Records every dot position first and then cuts the char array between them, so n dots give
	 * n+1 segments. Example: "Extensions.0.extnID" has dots at 10 and 12, giving "Extensions" from
	 * offset 0, "0" from offset 11 and "extnID" from offset 13 to the end. Two dots in a row
	 * return null. A leading dot gives an empty first segment, which the caller's root lookup then
	 * rejects.
	 */
	private static String[] split(String data) {
		// java.lang.Integer is written in full because this package has its own Integer class (the
		// builders call new Integer(0L)), which shadows the java.lang one inside the package.
		ArrayList<java.lang.Integer> list = new ArrayList<java.lang.Integer>();
		char[] chs = data.toCharArray();
		
		for (int i = 0; i < chs.length; i++) {
			if (chs[i] == '.') {
				// Checking i against the last index first keeps chs[i+1] in bounds when the dot is
				// the final character.
				if (i != chs.length - 1 && chs[i+1] == '.') {
					return null;
				}
				list.add(new java.lang.Integer(i));
			}
		}
		// One more slot than there are dots; with no dots the whole input becomes the single
		// segment.
		String[] strs = new String[list.size()+1];
		if (list.size() == 0) {
			strs[0] = data;
			return strs;
		}
		
		int beginPos = 0;
		int endPos = 0;
		// Each segment runs from just past the previous dot up to the current one; beginPos then
		// moves past the dot itself.
		for (int i = 0; i < list.size(); i++) {
			endPos = (list.get(i)).intValue();
			strs[i] = new String(chs, beginPos, endPos - beginPos);
			beginPos = endPos+1;
		}
		// The tail after the last dot is copied separately, and it is empty when the input ends in
		// a dot.
		strs[list.size()] = new String(chs, beginPos, chs.length - beginPos);
		return strs;
	}
	
	/**
	 * Maps one path segment to the type of the child it names. Choice alternatives and sequence
	 * fields match by exact field name. For SEQUENCE OF and SET OF, the segment only has to parse
	 * as a non-negative int, with no bound check, so "0" and "999" both give the element type. A
	 * TaggedType accepts only "0" and gives its inner type, so tagged fields need an extra step,
	 * as in "TBSCertificate.extensions.0.0.extnID". Any type that is not one of these five kinds
	 * yields null.
	 */
	private ASN1Type getFieldType(ASN1Type type, String name) {
		// The instanceof tests run in this order, so an object that matches more than one branch
		// is handled by the first matching one.
		if (type instanceof ChoiceType) {
			ChoiceType choice = (ChoiceType)type;
			ChoiceItem item = choice.get(name);
			if (item == null) {
				return null;
			}
			return item.type;
		} else if (type instanceof SequenceOfType) {
			SequenceOfType seqof = (SequenceOfType)type;
			try {
				// A non-numeric segment, or one beyond int range, makes parseInt throw
				// NumberFormatException, which becomes null; a negative number is rejected just
				// below.
				int index = java.lang.Integer.parseInt(name);
				if (index < 0) {
					return null;
				}
			} catch (NumberFormatException e) {
				return null;
			}
			return seqof.getItemType();
		} else if (type instanceof SequenceType) {
			SequenceType seq = (SequenceType)type;
			SequenceItem item = seq.get(name);
			if (item == null) {
				return null;
			}
			return item.type;
		} else if (type instanceof SetOfType) {
			SetOfType setof = (SetOfType)type;
			try {
				int index = java.lang.Integer.parseInt(name);
				if (index < 0) {
					return null;
				}
			} catch (NumberFormatException e) {
				return null;
			}
			return setof.getItemType();
		} else if (type instanceof TaggedType) {
			// This is a string comparison, so "00" is rejected even though it would parse to zero.
			if (!name.equals("0")) {
				return null;
			}
			return ((TaggedType)type).getInnerType();
		}

		return null;
	}
	
	/**
	 * Builds the table once. If any registration throws, the exception is only printed and init
	 * stops at that point. The singleton is still returned, holding just the names registered
	 * before the failure, so lookups of the rest return null rather than failing.
	 */
	private ASN1TypeManager() {
		map = new HashMap<String, ASN1Type>();
		try {
			init();
		} catch (ASN1Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the builder groups under the map lock in a fixed order. Basic types come first, then
	 * X.509, whose names the request, algorithm, CMS, S/MIME, OCSP, TSP, CAdES, SCVP and CMP
	 * groups reuse. ContentInfo runs late because it pulls in CMS content types, SCVP policy
	 * messages and PKIStatusInfo from the TSP group. PKCS#12 follows it because PFX embeds
	 * ContentInfo.
	 */
	private void init() throws ASN1Exception {
		synchronized (map) {
			addBasicType(map);
			addX509Type(map);
			addCertificationRequestType(map);
			addX509AlgorithmType(map);
			addCMSType(map);
			// Must follow addCMSType, which registers the RecipientInfos, EncryptedContentInfo,
			// CertificateSet, RevocationInfoChoices and SignerInfos that this builder fetches.
			addSignedAndEnvelopedDataType(map);
			addCMSAlgorithmProtectionType(map);
			addSESealType(map);
			// Runs before the OCSP group, whose preferred-signature type fetches SMIMECapability,
			// and before the CAdES group, which needs ESSCertID_IssuerSerial.
			addSMIMEAttributeType(map);
			addSM2Type(map);
			addBelrerixIdentificationItemsType(map);
			// Must precede the CAdES group, whose revocation references embed OCSPResponderID, and
			// the revocation-archival builder, which fetches OCSPResponse.
			addOCSPType(map);
			addTSPType(map);
			addCAdESType(map);
			addRevocationInfoArchivalType(map);
			// Runs before addContentInfoType, which maps two of its dotted keys to
			// SCVPValPolRequest and SCVPValPolResponse registered here.
			addSCVP(map);
			// CMP reuses PKIStatusInfo and PKIFreeText from the TSP group and EnvelopedData from
			// the CMS group, all registered earlier.
			addCMPType(map);
			addContentInfoType(map);
			addPKCS12Type(map);
			addPKCS5Type(map);
		}
	}
	
	
	/**
	 * Registers the shared primitive singletons under plain names. Later builders embed the
	 * getInstance objects directly rather than looking these names up, so these entries serve
	 * callers and act as roots for path lookups.
	 */
	private void addBasicType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		add(map, "Any", AnyType.getInstance());
		add(map, "BitString", BitStringType.getInstance());
		add(map, "BMPString", BMPStringType.getInstance());
		add(map, "Boolean", BooleanType.getInstance());
		add(map, "Enumerated", EnumeratedType.getInstance());
		add(map, "GeneralizedTime", GeneralizedTimeType.getInstance());
		add(map, "GeneralString", GeneralStringType.getInstance());
		add(map, "GraphicString", GraphicStringType.getInstance());
		add(map, "IA5String", IA5StringType.getInstance());
		add(map, "Integer", IntegerType.getInstance());
		add(map, "Null", NullType.getInstance());
		add(map, "NumericString", NumericStringType.getInstance());
		add(map, "ObjectIdentifier", ObjectIdentifierType.getInstance());
		add(map, "OctetString", OctetStringType.getInstance());
		add(map, "PrintableString", PrintableStringType.getInstance());
		add(map, "TeletexString", TeletexStringType.getInstance());
		add(map, "UniversalString", UniversalStringType.getInstance());
		add(map, "UTCTime", UTCTimeType.getInstance());
		add(map, "UTF8String", UTF8StringType.getInstance());
		add(map, "VideotexString", VideotexStringType.getInstance());
		add(map, "VisibleString", VisibleStringType.getInstance());
	}
	
	/**
	 * Order inside this group matters. Attribute and Name come before the types that embed them,
	 * and AlgorithmIdentifier and Validity come before Certificate. GeneralNames precedes the
	 * key-identifier, distribution-point and attribute-certificate types, and AttributeCertificate
	 * precedes Targets, which fetches IssuerSerial and ObjectDigestInfo registered with it.
	 */
	private void addX509Type(HashMap<String, ASN1Type> map) throws ASN1Exception {
		addAttributeType(map);
		addNameType(map);
		addDirectoryStringType(map);
		addAlgorithmIdentifierType(map);
		addValidityType(map);
		addSubjectPublicKeyInfoType(map);
		addExtensionsType(map);
		addCertificateType(map);
		addCertificateListType(map);
		addGeneralNamesType(map);
		addAuthorityKeyIdentifierType(map);
		addPrivateKeyUsagePeriodType(map);
		addCertificatePoliciesType(map);
		addPolicyMappingsType(map);
		addSubjectDirectoryAttributesType(map);
		addBasicConstraintsType(map);
		addNameConstraintsType(map);
		addPolicyConstraintsType(map);
		addCRLDistributionPointsType(map);
		addExtKeyUsageSyntaxType(map);
		addAuthorityInfoAccessSyntaxType(map);
		addIssuingDistributionPointType(map);
		addAttributeCertificateType(map);
		addTargetsType(map);
		addIetfAttrSyntaxType(map);
		addSvceAuthInfoType(map);
		addRoleSyntaxType(map);
		addClearanceType(map);
		addACClearAttrsType(map);
		addAAControlsType(map);
		addCertificatePairType(map);
		addCertPathType(map);
	}
	
	
	/**
	 * Algorithm parameter and key structures. addRSAParamType casts AlgorithmIdentifier to
	 * SequenceType, so it relies on the X.509 group having registered that name as a SequenceType.
	 */
	private void addX509AlgorithmType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		addDssParmsType(map);
		addDssSigValueType(map);
		addRSAPublicKeyType(map);
		addDomainParametersType(map);
		addEcpkParametersType(map);
		addRSAPrivateKeyType(map);
		addRSAParamType(map);
		addDHParameterType(map);
		addDigestInfoType(map);
	}
	
	/**
	 * Request types come first, since the basic response fetches the OCSPCertID sequence
	 * registered by addOCSPRequestType. OCSPServiceLocator needs AuthorityInfoAccessSyntax from
	 * the X.509 group.
	 */
	private void addOCSPType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		addOCSPRequestType(map);
		addOCSPResponseType(map);
		addBasicOCSPResponseType(map);
		addOCSPCRLReferencesType(map);
		addAcceptableResponsesType(map);
		addOCSPServiceLocatorType(map);
		addOCSPPreferredSignatureAlgorithmsType(map);
	}
	
	
	/**
	 * The values field is a SET OF ANY, so attribute values are not broken down at this level.
	 * seqType is then reused: Attributes is a SET OF this same Attribute object, not a copy.
	 */
	private void addAttributeType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SetOfType setofType = new SetOfType(AnyType.getInstance());
		SequenceType seqType = new SequenceType();
		seqType.add("type", ObjectIdentifierType.getInstance());
		seqType.add("values", setofType);
		
		add(map, "Attribute", seqType);
		
		setofType = new SetOfType(seqType);
		
		add(map, "Attributes", setofType);
	}
	
	/**
	 * Registered by name; addSignerLocationType later fetches it for the country, locality and
	 * postal-address fields.
	 */
	private void addDirectoryStringType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		ChoiceType choiceType = new ChoiceType();
		choiceType.add("printableString", PrintableStringType.getInstance());
		choiceType.add("utf8String", UTF8StringType.getInstance());
		choiceType.add("bmpString", BMPStringType.getInstance());
		choiceType.add("universalString", UniversalStringType.getInstance());
		choiceType.add("teletexString", TeletexStringType.getInstance());
		
		add(map, "DirectoryString", choiceType);
	}
	
	/**
	 * One object chain serves four names. The AttributeTypeAndValue sequence sits inside the
	 * RelativeDistinguishedName set, which sits inside the sequence registered as both
	 * DistinguishedName and RDNSequence, which is the only alternative of the Name choice. A path
	 * such as "Name.rdnSequence.0.0.type" walks that chain down to the ObjectIdentifier.
	 */
	private void addNameType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("type", ObjectIdentifierType.getInstance());
		seqType.add("value", AnyType.getInstance());
		
		add(map, "AttributeTypeAndValue", seqType);
		
		SetOfType setofType = new SetOfType(seqType, 1);
		
		add(map, "RelativeDistinguishedName", setofType);
		
		SequenceOfType seqofType = new SequenceOfType(setofType);
		
		add(map, "DistinguishedName", seqofType);
		add(map, "RDNSequence", seqofType);
		
		ChoiceType choiceType = new ChoiceType();
		choiceType.add("rdnSequence", seqofType);
		
		add(map, "Name", choiceType);
	}
	
	/**
	 * Later builders fetch this one object wherever an algorithm identifier appears, and several
	 * cast it to SequenceType to build Sequence values in its shape.
	 */
	private void addAlgorithmIdentifierType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("algorithm", ObjectIdentifierType.getInstance());
		seqType.add("parameters", AnyType.getInstance(), true);
		
		add(map, "AlgorithmIdentifier", seqType);
	}
	
	/**
	 * The one Time choice is registered by name and used for both bounds, so Validity.notBefore
	 * and Validity.notAfter resolve to the identical type; the CRL builder later fetches it back
	 * as Time.
	 */
	private void addValidityType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		ChoiceType choiceType = new ChoiceType();
		choiceType.add("utcTime", UTCTimeType.getInstance());
		choiceType.add("generalTime", GeneralizedTimeType.getInstance());
		
		add(map, "Time", choiceType);
		
		SequenceType seqType = new SequenceType();
		seqType.add("notBefore", choiceType);
		seqType.add("notAfter", choiceType);
		
		add(map, "Validity", seqType);
	}
	
	/**
	 * This lookup finds AlgorithmIdentifier only because addAlgorithmIdentifierType ran just
	 * before it in addX509Type.
	 */
	private void addSubjectPublicKeyInfoType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("algorithm", get(map, "AlgorithmIdentifier"));
		seqType.add("subjectPublicKey", BitStringType.getInstance());
		
		add(map, "SubjectPublicKeyInfo", seqType);
	}
	
	/**
	 * Boolean.False is the package's own value class, since java.lang.Boolean has no False member.
	 * It goes in the third argument of add, where other fields pass a plain true flag. Extensions
	 * wraps this same Extension object.
	 */
	private void addExtensionsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("extnID", ObjectIdentifierType.getInstance());
		seqType.add("critical", BooleanType.getInstance(), Boolean.False);
		seqType.add("extnValue", OctetStringType.getInstance());
		
		add(map, "Extension", seqType);
		
		SequenceOfType seqofType = new SequenceOfType(seqType, 1);
		
		add(map, "Extensions", seqofType);
	}
	
	/**
	 * The tbsCertificate sequence is registered as TBSCertificate and also embedded, as the same
	 * object, in Certificate, so both names reach identical fields. issuer and subject share one
	 * Name instance, and signature and signatureAlgorithm share one AlgorithmIdentifier.
	 */
	private void addCertificateType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		// The TaggedValue repeats the three tag arguments of its TaggedType around an Integer 0
		// value, so the value has the same tagged shape as the field.
		seqType.add("version", 
				new TaggedType(128, 0, false, IntegerType.getInstance()), 
				new TaggedValue(128, 0, false, new Integer(0L)));
		seqType.add("serialNumber", IntegerType.getInstance());
		ASN1Type algorithm = get(map, "AlgorithmIdentifier");
		seqType.add("signature", algorithm);
		ASN1Type name = get(map, "Name");
		seqType.add("issuer", name);
		seqType.add("validity", get(map, "Validity"));
		seqType.add("subject", name);
		seqType.add("subjectPublicKeyInfo", get(map, "SubjectPublicKeyInfo"));
		// The unique-ID fields and extensions share the first tag argument but use distinct second
		// ones (1, 2 and 3), and take the true flag instead of a value.
		seqType.add("issuerUniqueID", 
				new TaggedType(128, 1, true, BitStringType.getInstance()), 
				true);
		seqType.add("subjectUniqueID", 
				new TaggedType(128, 2, true, BitStringType.getInstance()), 
				true);
		// Reaching an Extension from a certificate path takes a step through the tag, as in
		// "Certificate.tbsCertificate.extensions.0.2.extnValue".
		seqType.add("extensions", 
				new TaggedType(128, 3, false, get(map, "Extensions")), 
				true);
		
		add(map, "TBSCertificate", seqType);
		
		SequenceType certType = new SequenceType();
		certType.add("tbsCertificate", seqType);
		certType.add("signatureAlgorithm", algorithm);
		certType.add("signature", BitStringType.getInstance());
		
		add(map, "Certificate", certType);
	}
	
	/**
	 * CRLEntry, CRLEntries, TBSCertList and the sequence registered as both CertificateList and
	 * CRL form one chain, with Time and Extensions fetched once and reused. Only crlExtensions is
	 * tagged, so "CRL.tbsCertList.revokedCertificates.0.crlEntryExtensions.0.extnID" needs no tag
	 * step at the entry level.
	 */
	private void addCertificateListType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("userCertificate", IntegerType.getInstance());
		ASN1Type time = get(map, "Time");
		seqType.add("revocationDate", time);
		ASN1Type exts = get(map, "Extensions");
		seqType.add("crlEntryExtensions", exts, true);
		
		add(map, "CRLEntry", seqType);
		
		SequenceOfType seqofType = new SequenceOfType(seqType);
		
		add(map, "CRLEntries", seqofType);
		
		seqType = new SequenceType();
		seqType.add("version", IntegerType.getInstance(), true);
		ASN1Type algorithm = get(map, "AlgorithmIdentifier");
		seqType.add("signature", algorithm);
		ASN1Type name = get(map, "Name");
		seqType.add("issuer", name);
		seqType.add("thisUpdate", time);
		seqType.add("nextUpdate", time, true);
		seqType.add("revokedCertificates", seqofType, true);
		seqType.add("crlExtensions", 
				new TaggedType(128, 0, false, exts), 
				true);
		
		add(map, "TBSCertList", seqType);
		
		SequenceType crlType = new SequenceType();
		
		crlType.add("tbsCertList", seqType);
		crlType.add("signatureAlgorithm", algorithm);
		crlType.add("signature", BitStringType.getInstance());
		
		add(map, "CertificateList", crlType);
		add(map, "CRL", crlType);
	}
	
	/**
	 * GeneralName is a choice whose alternatives carry second tag arguments 0 to 8. ediPartyName
	 * is added at 5 only after EDIPartyName has been built, so the choice is filled in across the
	 * whole method. AnotherName and OtherName name one sequence, and directoryName reuses the
	 * shared Name.
	 */
	private void addGeneralNamesType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("type-id", ObjectIdentifierType.getInstance());
		seqType.add("value", new TaggedType(128, 0, false, AnyType.getInstance()));
		
		add(map, "AnotherName", seqType);
		add(map, "OtherName", seqType);
		
		ChoiceType choiceType = new ChoiceType();
		
		choiceType.add("otherName", new TaggedType(128, 0, true, seqType));
		choiceType.add("rfc822Name", new TaggedType(128, 1, true, IA5StringType.getInstance()));
		choiceType.add("dNSName", new TaggedType(128, 2, true, IA5StringType.getInstance()));
		choiceType.add("x400Address", new TaggedType(128, 3, true, AnyType.getInstance()));
		ASN1Type name = get(map, "Name");
		choiceType.add("directoryName", new TaggedType(128, 4, false, name));
		
		seqType = new SequenceType();
		// seqType is reassigned here; the otherName alternative above already holds the earlier
		// sequence object, so the reassignment does not change it.
		seqType.add("nameAssigner", new TaggedType(128, 0, false, name), true);
		seqType.add("partyName", new TaggedType(128, 1, false, name));
		add(map, "EDIPartyName", seqType);
		
		choiceType.add("ediPartyName", new TaggedType(128, 5, true, seqType));
		
		choiceType.add("uniformResourceIdentifier", new TaggedType(128, 6, true, IA5StringType.getInstance()));
		choiceType.add("iPAddress", new TaggedType(128, 7, true, OctetStringType.getInstance()));
		choiceType.add("registeredID", new TaggedType(128, 8, true, ObjectIdentifierType.getInstance()));
		
		add(map, "GeneralName", choiceType);
		
		// GeneralNames is a SEQUENCE OF the finished choice; later builders fetch both GeneralName
		// and GeneralNames by name.
		SequenceOfType seqofType = new SequenceOfType(choiceType, 1);
		
		add(map, "GeneralNames", seqofType);
	}
	
	/**
	 * Each of the three fields takes the true flag; authorityCertIssuer embeds the shared
	 * GeneralNames object inside its tag.
	 */
	private void addAuthorityKeyIdentifierType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("keyIdentifier", 
				new TaggedType(128, 0, true, OctetStringType.getInstance()), 
				true);
		seqType.add("authorityCertIssuer", 
				new TaggedType(128, 1, true, get(map, "GeneralNames")), 
				true);
		seqType.add("authorityCertSerialNumber", 
				new TaggedType(128, 2, true, IntegerType.getInstance()), 
				true);
		
		add(map, "AuthorityKeyIdentifier", seqType);
	}
	
	private void addPrivateKeyUsagePeriodType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("notBefore", 
				new TaggedType(128, 0, true, GeneralizedTimeType.getInstance()), 
				true);
		seqType.add("notAfter", 
				new TaggedType(128, 1, true, GeneralizedTimeType.getInstance()), 
				true);
		
		add(map, "PrivateKeyUsagePeriod", seqType);
	}
	
	/**
	 * Builds the policy structures bottom-up while reusing variables. PolicyQualifierInfo feeds
	 * PolicyInformation, which feeds CertificatePolicies. DisplayText then backs both
	 * NoticeReference.organization and UserNotice.explicitText as one choice object. The CAdES
	 * builders later fetch PolicyQualifierInfo and PolicyInformation by name.
	 */
	private void addCertificatePoliciesType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("policyQualifierId", ObjectIdentifierType.getInstance());
		seqType.add("qualifier", AnyType.getInstance());
		
		add(map, "PolicyQualifierInfo", seqType);
		
		SequenceType policyQualifierInfo = seqType;
		
		seqType = new SequenceType();
		seqType.add("policyIdentifier", ObjectIdentifierType.getInstance());
		SequenceOfType seqofType = new SequenceOfType(policyQualifierInfo, 1);
		seqType.add("policyQualifiers", seqofType, true);
		
		add(map, "PolicyInformation", seqType);
		
		seqofType = new SequenceOfType(seqType, 1);
		
		add(map, "CertificatePolicies", seqofType);
		
		ChoiceType choiceType = new ChoiceType();
		choiceType.add("utf8String", UTF8StringType.getInstance());
		choiceType.add("bmpString", BMPStringType.getInstance());
		choiceType.add("visibleString", VisibleStringType.getInstance());
		choiceType.add("ia5String", IA5StringType.getInstance());
		
		add(map, "DisplayText", choiceType);
		
		seqType = new SequenceType();
		seqType.add("organization", choiceType);
		seqofType = new SequenceOfType(IntegerType.getInstance());
		seqType.add("noticeNumbers", seqofType);
		
		add(map, "NoticeReference", seqType);
		
		SequenceType noticeReference = seqType;
		
		seqType = new SequenceType();
		seqType.add("noticeRef", noticeReference, true);
		seqType.add("explicitText", choiceType, true);
		
		add(map, "UserNotice", seqType);
	}
	
	/**
	 * PolicyMappings wraps the one registered PolicyMapping sequence.
	 */
	private void addPolicyMappingsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("issuerDomainPolicy", ObjectIdentifierType.getInstance());
		seqType.add("subjectDomainPolicy", ObjectIdentifierType.getInstance());
		
		add(map, "PolicyMapping", seqType);
		
		SequenceOfType seqofType = new SequenceOfType(seqType, 1);
		
		add(map, "PolicyMappings", seqofType);
	}
	
	/**
	 * Relies on addAttributeType having registered Attribute earlier in addX509Type; the element
	 * type is that same object.
	 */
	private void addSubjectDirectoryAttributesType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceOfType seqofType = new SequenceOfType(get(map, "Attribute"), 1);
		
		add(map, "SubjectDirectoryAttributes", seqofType);
	}
	
	/**
	 * cA takes a Boolean.False value while pathLenConstraint takes only the true flag.
	 */
	private void addBasicConstraintsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("cA", BooleanType.getInstance(), Boolean.False);
		seqType.add("pathLenConstraint", IntegerType.getInstance(), true);
		
		add(map, "BasicConstraints", seqType);
	}
	
	/**
	 * GeneralSubtree fetches GeneralName, so this runs after addGeneralNamesType. The one
	 * GeneralSubtrees object is wrapped twice, under second tag arguments 0 and 1, for the
	 * permitted and excluded fields. minimum's value repeats its type's tag arguments around
	 * Integer 0.
	 */
	private void addNameConstraintsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("base", get(map, "GeneralName"));
		seqType.add("minimum", 
				new TaggedType(128, 0, true, IntegerType.getInstance()), 
				new TaggedValue(128, 0, true, new Integer(0L)));
		seqType.add("maximum", 
				new TaggedType(128, 1, true, IntegerType.getInstance()), 
				true);
		
		add(map, "GeneralSubtree", seqType);
		
		SequenceOfType seqofType = new SequenceOfType(seqType, 1);
		
		add(map, "GeneralSubtrees", seqofType);
		
		seqType = new SequenceType();
		seqType.add("permittedSubtrees", 
				new TaggedType(128, 0, true, seqofType), 
				true);
		seqType.add("excludedSubtrees", 
				new TaggedType(128, 1, true, seqofType), 
				true);
		
		add(map, "NameConstraints", seqType);
	}
	
	private void addPolicyConstraintsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("requireExplicitPolicy", 
				new TaggedType(128, 0, true, IntegerType.getInstance()), 
				true);
		seqType.add("inhibitPolicyMapping", 
				new TaggedType(128, 1, true, IntegerType.getInstance()), 
				true);
		
		add(map, "PolicyConstraints", seqType);
	}
	
	/**
	 * DistributionPointName chooses between GeneralNames and the RelativeDistinguishedName set
	 * from addNameType; the same gns object also backs cRLIssuer. IssuingDistributionPoint later
	 * fetches DistributionPointName, so this runs before it.
	 */
	private void addCRLDistributionPointsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		ChoiceType choiceType = new ChoiceType();
		ASN1Type gns = get(map, "GeneralNames");
		choiceType.add("fullName", 
				new TaggedType(128, 0, true, gns));
		choiceType.add("nameRelativeToCRLIssuer", 
				new TaggedType(128, 1, true, get(map, "RelativeDistinguishedName")));
		
		add(map, "DistributionPointName", choiceType);
		
		SequenceType seqType = new SequenceType();
		seqType.add("distributionPoint", 
				new TaggedType(128, 0, false, choiceType), 
				true);
		seqType.add("reasons", 
				new TaggedType(128, 1, true, BitStringType.getInstance()), 
				true);
		seqType.add("cRLIssuer", 
				new TaggedType(128, 2, true, gns), 
				true);
		
		add(map, "DistributionPoint", seqType);
		
		SequenceOfType seqofType = new SequenceOfType(seqType, 1);
		
		add(map, "CRLDistributionPoints", seqofType);
	}
	
	private void addExtKeyUsageSyntaxType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceOfType seqofType = new SequenceOfType(ObjectIdentifierType.getInstance(), 1);
		
		add(map, "ExtKeyUsageSyntax", seqofType);
	}
	
	/**
	 * One sequence-of object is registered as both AuthorityInfoAccessSyntax and
	 * SubjectInfoAccessSyntax; OCSPServiceLocator later fetches it under the first name.
	 */
	private void addAuthorityInfoAccessSyntaxType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("accessMethod", ObjectIdentifierType.getInstance());
		seqType.add("accessLocation", get(map, "GeneralName"));
		
		add(map, "AccessDescription", seqType);
		
		SequenceOfType seqofType = new SequenceOfType(seqType, 1);
		
		add(map, "AuthorityInfoAccessSyntax", seqofType);
		add(map, "SubjectInfoAccessSyntax", seqofType);	
	}
	
	/**
	 * The four boolean fields carry TaggedValue objects whose tag arguments match their TaggedType
	 * exactly (1, 2, 4 and 5) around Boolean.False, so each value and its type have the same tag.
	 */
	private void addIssuingDistributionPointType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("distributionPoint", 
				new TaggedType(128, 0, false, get(map, "DistributionPointName")), 
				true);
		seqType.add("onlyContainsUserCerts", 
				new TaggedType(128, 1, true, BooleanType.getInstance()), 
				new TaggedValue(128, 1, true, Boolean.False));
		seqType.add("onlyContainsCACerts", 
				new TaggedType(128, 2, true, BooleanType.getInstance()), 
				new TaggedValue(128, 2, true, Boolean.False));
		seqType.add("onlySomeReasons", 
				new TaggedType(128, 3, true, BitStringType.getInstance()), 
				true);
		seqType.add("indirectCRL", 
				new TaggedType(128, 4, true, BooleanType.getInstance()), 
				new TaggedValue(128, 4, true, Boolean.False));
		seqType.add("onlyContainsAttributeCerts", 
				new TaggedType(128, 5, true, BooleanType.getInstance()), 
				new TaggedValue(128, 5, true, Boolean.False));
		
		add(map, "IssuingDistributionPoint", seqType);
	}
	
	/**
	 * Runs after the whole X.509 group, so Name, SubjectPublicKeyInfo, Attributes and
	 * AlgorithmIdentifier all resolve. CertificationRequestInfo is embedded as the same object in
	 * CertificationRequest, which CMP's PKIBody later fetches for its p10cr alternative.
	 */
	private void addCertificationRequestType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("version", IntegerType.getInstance());
		seqType.add("subject", get(map, "Name"));
		seqType.add("subjectPKInfo", get(map, "SubjectPublicKeyInfo"));
		seqType.add("attributes", 
				new TaggedType(128, 0, true, get(map, "Attributes")), 
				true);
		
		add(map, "CertificationRequestInfo", seqType);
		
		SequenceType certificationRequestInfo = seqType;
		
		seqType = new SequenceType();
		
		seqType.add("certificationRequestInfo", certificationRequestInfo);
		seqType.add("signatureAlgorithm", get(map, "AlgorithmIdentifier"));
		seqType.add("signature", BitStringType.getInstance());
		
		add(map, "CertificationRequest", seqType);
	}
	
	private void addDssParmsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("p", IntegerType.getInstance());
		seqType.add("q", IntegerType.getInstance());
		seqType.add("g", IntegerType.getInstance());
		
		add(map, "Dss-Parms", seqType);
	}
	
	/**
	 * One r and s sequence is registered under two names, so Dss-Sig-Value and ECDSA-Sig-Value are
	 * the identical object.
	 */
	private void addDssSigValueType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("r", IntegerType.getInstance());
		seqType.add("s", IntegerType.getInstance());
		
		add(map, "Dss-Sig-Value", seqType);
		add(map, "ECDSA-Sig-Value", seqType);
	}
	
	private void addRSAPublicKeyType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("modulus", IntegerType.getInstance());
		seqType.add("publicExponent", IntegerType.getInstance());
		
		add(map, "RSAPublicKey", seqType);
	}
	
	/**
	 * The local pgenCounter holds the whole ValidationParms sequence registered just above, not a
	 * counter field; it becomes the flagged validationParms field of DomainParameters.
	 */
	private void addDomainParametersType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("seed", BitStringType.getInstance());
		seqType.add("pgenCounter", IntegerType.getInstance());
		
		add(map, "ValidationParms", seqType);
		
		SequenceType pgenCounter = seqType;

		seqType = new SequenceType();
		seqType.add("p", IntegerType.getInstance());
		seqType.add("g", IntegerType.getInstance());
		seqType.add("q", IntegerType.getInstance());
		seqType.add("j", IntegerType.getInstance(), true);
		seqType.add("validationParms", pgenCounter, true);
		
		add(map, "DomainParameters", seqType);
	}
	
	/**
	 * Builds the EC parameter pieces in dependency order. Curve and FieldID are kept in locals and
	 * embedded in ECParameters, which becomes the ecParameters alternative of EcpkParameters.
	 * Pentanomial and Characteristic-two are registered but not embedded here. ECPrivateKey in the
	 * PKCS#12 group later fetches EcpkParameters.
	 */
	private void addEcpkParametersType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("k1", IntegerType.getInstance());
		seqType.add("k2", IntegerType.getInstance());
		seqType.add("k3", IntegerType.getInstance());
		
		add(map, "Pentanomial", seqType);
		
		seqType = new SequenceType();
		seqType.add("a", OctetStringType.getInstance());
		seqType.add("b", OctetStringType.getInstance());
		seqType.add("seed", BitStringType.getInstance(), true);
		
		add(map, "Curve", seqType);
		
		SequenceType curve = seqType;
		
		seqType = new SequenceType();
		seqType.add("m", IntegerType.getInstance());
		seqType.add("basis", ObjectIdentifierType.getInstance());
		seqType.add("parameters", AnyType.getInstance());
		
		add(map, "Characteristic-two", seqType);
		
		seqType = new SequenceType();
		seqType.add("fieldType", ObjectIdentifierType.getInstance());
		seqType.add("parameters", AnyType.getInstance());
		
		add(map, "FieldID", seqType);
		
		SequenceType fieldID = seqType;
		
		seqType = new SequenceType();
		seqType.add("version", IntegerType.getInstance());
		seqType.add("fieldID", fieldID);
		seqType.add("curve", curve);
		seqType.add("base", OctetStringType.getInstance());
		seqType.add("order", IntegerType.getInstance());
		seqType.add("cofactor", IntegerType.getInstance(), true);
		
		add(map, "ECParameters", seqType);
		
		ChoiceType choiceType = new ChoiceType();
		choiceType.add("namedCurve", ObjectIdentifierType.getInstance());
		choiceType.add("implicitlyCA", NullType.getInstance());
		choiceType.add("ecParameters", seqType);
		
		add(map, "EcpkParameters", choiceType);
	}
	
	/**
	 * OtherPrimeInfos wraps the registered OtherPrimeInfo object and is then embedded as the last
	 * field of RSAPrivateKey, which takes the true flag.
	 */
	private void addRSAPrivateKeyType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("prime", IntegerType.getInstance());
		seqType.add("exponent", IntegerType.getInstance());
		seqType.add("coefficient", IntegerType.getInstance());
		
		add(map, "OtherPrimeInfo", seqType);
		
		SequenceType otherPrimeInfo = seqType;
		
		SequenceOfType seqofType = new SequenceOfType(otherPrimeInfo, 1);
		
		add(map, "OtherPrimeInfos", seqofType);
		
		seqType = new SequenceType();
		seqType.add("version", IntegerType.getInstance());
		seqType.add("modulus", IntegerType.getInstance());
		seqType.add("publicExponent", IntegerType.getInstance());
		seqType.add("privateExponent", IntegerType.getInstance());
		seqType.add("prime1", IntegerType.getInstance());
		seqType.add("prime2", IntegerType.getInstance());
		seqType.add("exponent1", IntegerType.getInstance());
		seqType.add("exponent2", IntegerType.getInstance());
		seqType.add("coefficient", IntegerType.getInstance());
		seqType.add("otherPrimeInfos", seqofType, true);
		
		add(map, "RSAPrivateKey", seqType);
	}
	
	/**
	 * Builds default values as Sequence objects in AlgorithmIdentifier's shape. sha1 holds an
	 * object identifier and a Null, mgf1SHA1 holds an identifier with sha1 itself as its second
	 * element, and pSpecifiedEmpty holds an identifier and an empty OctetString. The OAEP and PSS
	 * types share these instances, so their defaults point at the same objects.
	 */
	private void addRSAParamType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType algoIdType = (SequenceType)get(map, "AlgorithmIdentifier");
		Sequence sha1 = new Sequence(algoIdType);
		sha1.add(new ObjectIdentifier("1.3.14.3.2.26"));
		sha1.add(Null.getInstance());
		
		Sequence mgf1SHA1 = new Sequence(algoIdType);
		mgf1SHA1.add(new ObjectIdentifier("1.2.840.113549.1.1.8"));
		mgf1SHA1.add(sha1);
		
		Sequence pSpecifiedEmpty = new Sequence(algoIdType);
		pSpecifiedEmpty.add(new ObjectIdentifier("1.2.840.113549.1.1.9"));
		pSpecifiedEmpty.add(new OctetString(new byte[0]));
		
		SequenceType seqType = new SequenceType();
		// Each TaggedValue repeats its TaggedType's tag arguments (0, 1 and 2) and wraps one of
		// the default sequences above.
		seqType.add(
				"hashAlgorithm", 
				new TaggedType(128, 0, false, algoIdType),
				new TaggedValue(128, 0, false, sha1));
		seqType.add(
				"maskGenAlgorithm", 
				new TaggedType(128, 1, false, algoIdType),
				new TaggedValue(128, 1, false, mgf1SHA1));
		seqType.add(
				"pSourceAlgorithm", 
				new TaggedType(128, 2, false, algoIdType),
				new TaggedValue(128, 2, false, pSpecifiedEmpty));
		
		add(map, "RSAES-OAEP-params", seqType);
		
		// The PSS sequence reuses the first two default objects from OAEP and adds Integer values
		// 20 and 1 under second tag arguments 2 and 3.
		seqType = new SequenceType();
		seqType.add(
				"hashAlgorithm", 
				new TaggedType(128, 0, false, algoIdType),
				new TaggedValue(128, 0, false, sha1));
		seqType.add(
				"maskGenAlgorithm", 
				new TaggedType(128, 1, false, algoIdType),
				new TaggedValue(128, 1, false, mgf1SHA1));
		seqType.add(
				"saltLength", 
				new TaggedType(128, 2, false, IntegerType.getInstance()),
				new TaggedValue(128, 2, false, new Integer(20L)));
		seqType.add(
				"trailerField", 
				new TaggedType(128, 3, false, IntegerType.getInstance()),
				new TaggedValue(128, 3, false, new Integer(1L)));
		
		add(map, "RSASSA-PSS-params", seqType);
	}
	
	private void addDHParameterType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("prime", IntegerType.getInstance());
		seqType.add("base", IntegerType.getInstance());
		seqType.add("privateValueLength", IntegerType.getInstance(), true);
		
		add(map, "DHParameter", seqType);
	}
	
	/**
	 * DigestInfo is fetched again by MacData in the PKCS#12 group; BelrerixPrevCertThumbPrint is a
	 * SEQUENCE OF this same DigestInfo object.
	 */
	private void addDigestInfoType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("digestAlgorithm", get(map, "AlgorithmIdentifier"));
		seqType.add("digest", OctetStringType.getInstance());
		add(map, "DigestInfo", seqType);
		
		SequenceOfType seqofType = new SequenceOfType(seqType, 1);
		add(map, "BelrerixPrevCertThumbPrint", seqofType);
	}
	
	/**
	 * Not in init's list: addSMIMEAttributeType calls it, and the OCSP group later fetches
	 * SMIMECapability for OCSPPreferredSignatureAlgorithm.
	 */
	private void addSMIMECapabilitiesType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("capabilityID", ObjectIdentifierType.getInstance());
		seqType.add("parameters", AnyType.getInstance(), true);
		
		add(map, "SMIMECapability", seqType);
		
		SequenceOfType seqofType = new SequenceOfType(seqType);
		
		add(map, "SMIMECapabilities", seqofType);
	}
	
	/**
	 * Builds the request from the inside out, keeping each registered piece in a local so it can
	 * be embedded directly. OCSPCertID goes into OCSPSingleRequest, that into the requestList of
	 * OCSPTBSRequest, and OCSPSignature into the optional signature of OCSPRequest.
	 * addBasicOCSPResponseType fetches OCSPCertID by name, so this runs first.
	 */
	private void addOCSPRequestType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("hashAlgorithm", get(map, "AlgorithmIdentifier"));
		seqType.add("issuerNameHash", OctetStringType.getInstance());
		seqType.add("issuerKeyHash", OctetStringType.getInstance());
		seqType.add("serialNumber", IntegerType.getInstance());
		add(map, "OCSPCertID", seqType);
		
		SequenceType certIDType = seqType;
		
		seqType = new SequenceType();
		seqType.add("reqCert", certIDType);
		seqType.add("singleRequestExtensions",
				new TaggedType(128, 0, false, get(map, "Extensions")),
				true);
		add(map, "OCSPSingleRequest", seqType);
		
		SequenceType OCSPSingleRequestType = seqType;
		
		seqType = new SequenceType();
		seqType.add("signatureAlgorithm", get(map, "AlgorithmIdentifier"));
		seqType.add("signature", BitStringType.getInstance());
		// certs needs Certificate from the X.509 group. This SEQUENCE OF is a new object, separate
		// from the certs list built in BasicOCSPResponse.
		SequenceOfType seqofType = new SequenceOfType(get(map, "Certificate"));
		seqType.add("certs", 
				new TaggedType(128, 0, false, seqofType),
				true);
		add(map, "OCSPSignature", seqType);
		
		SequenceType OCSPSignatureType = seqType;
		
		seqType = new SequenceType();
		// version pairs a TaggedType with a TaggedValue around Integer 0, the same pattern as the
		// certificate version field.
		seqType.add("version", 
				new TaggedType(128, 0, false, IntegerType.getInstance()),
				new TaggedValue(128, 0, false, new Integer(0L)));
		seqType.add("requestorName", 
				new TaggedType(128, 1, false, get(map, "GeneralName")),
				true);
		seqofType = new SequenceOfType(OCSPSingleRequestType);
		seqType.add("requestList", seqofType);
		seqType.add("requestExtensions", 
				new TaggedType(128, 2, false, get(map, "Extensions")),
				true);
		add(map, "OCSPTBSRequest", seqType);
		
		SequenceType OCSPTBSRequestType = seqType;
		
		seqType = new SequenceType();
		seqType.add("tbsRequest", OCSPTBSRequestType);
		seqType.add("optionalSignature", 
				new TaggedType(128, 0, false, OCSPSignatureType),
				true);
		add(map, "OCSPRequest", seqType);
	}
	
	/**
	 * OCSPResponseBytes keeps the inner response as an OctetString, so no path leads from
	 * OCSPResponse into BasicOCSPResponse; that type is reached through its own root name.
	 */
	private void addOCSPResponseType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("responseType", ObjectIdentifierType.getInstance());
		seqType.add("response", OctetStringType.getInstance());
		
		add(map, "OCSPResponseBytes", seqType);
		
		SequenceType OCSPResponseBytesType = seqType;
		
		seqType = new SequenceType();
		seqType.add("responseStatus", EnumeratedType.getInstance());
		seqType.add("responseBytes", 
				new TaggedType(128, 0, false, OCSPResponseBytesType),
				true);
		
		add(map, "OCSPResponse", seqType);
	}
	
	/**
	 * OCSPCertStatus is a three-way choice tagged 0, 1 and 2, with good and unknown both wrapping
	 * Null. OCSPResponderID, tagged 1 and 2, is registered because CAdES's OcspIdentifier fetches
	 * it. OCSPSingleResponse, OCSPResponseData and BasicOCSPResponse each embed the previous piece
	 * as the same object.
	 */
	private void addBasicOCSPResponseType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("revocationTime", GeneralizedTimeType.getInstance());
		seqType.add("revocationReason", 
				new TaggedType(128, 0, false, EnumeratedType.getInstance()), 
				true);
		add(map, "OCSPRevokedInfo", seqType);
		
		SequenceType OCSPRevokedInfoType = seqType;
		
		ChoiceType choiceType = new ChoiceType();
		choiceType.add("good", new TaggedType(128, 0, true, NullType.getInstance()));
		choiceType.add("revoked", new TaggedType(128, 1, true, OCSPRevokedInfoType));
		choiceType.add("unknown", new TaggedType(128, 2, true, NullType.getInstance()));
		add(map, "OCSPCertStatus", choiceType);
		
		ChoiceType OCSPCertStatusType = choiceType;
		
		seqType = new SequenceType();
		seqType.add("certID", get(map, "OCSPCertID"));
		seqType.add("certStatus", OCSPCertStatusType);
		seqType.add("thisUpdate", GeneralizedTimeType.getInstance());
		seqType.add("nextUpdate", 
				new TaggedType(128, 0, false, GeneralizedTimeType.getInstance()),
				true);
		seqType.add("singleExtensions", 
				new TaggedType(128, 1, false, get(map, "Extensions")),
				true);
		add(map, "OCSPSingleResponse", seqType);
		
		SequenceType OCSPSingleResponseType = seqType;
		
		choiceType = new ChoiceType();
		choiceType.add("byName", 
				new TaggedType(128, 1, false, get(map, "Name")));
		choiceType.add("byKey", 
				new TaggedType(128, 2, false, OctetStringType.getInstance()));
		add(map, "OCSPResponderID", choiceType);
		
		ChoiceType OCSPResponderID = choiceType;
		
		seqType = new SequenceType();
		seqType.add("version", 
				new TaggedType(128, 0, false, IntegerType.getInstance()),
				new TaggedValue(128, 0, false, new Integer(0L)));
		seqType.add("responderID", OCSPResponderID);
		seqType.add("producedAt", GeneralizedTimeType.getInstance());
		seqType.add("responses", new SequenceOfType(OCSPSingleResponseType));
		seqType.add("responseExtensions", 
				new TaggedType(128, 1, false, get(map, "Extensions")),
				true);
		add(map, "OCSPResponseData", seqType);
		
		SequenceType OCSPResponseDataType = seqType;
		
		seqType = new SequenceType();
		seqType.add("tbsResponseData", OCSPResponseDataType);
		seqType.add("signatureAlgorithm", get(map, "AlgorithmIdentifier"));
		seqType.add("signature", BitStringType.getInstance());
		seqType.add("certs", 
				new TaggedType(128, 0, false, new SequenceOfType(get(map, "Certificate"))),
				true);
		add(map, "BasicOCSPResponse", seqType);
	}
	
	/**
	 * All three fields take the true flag and are tagged 0, 1 and 2.
	 */
	private void addOCSPCRLReferencesType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("crlUrl", 
				new TaggedType(128, 0, false, IA5StringType.getInstance()),
				true);
		seqType.add("crlNum", 
				new TaggedType(128, 1, false, IntegerType.getInstance()),
				true);
		seqType.add("crlTime", 
				new TaggedType(128, 2, false, GeneralizedTimeType.getInstance()),
				true);
		add(map, "OCSPCrlID", seqType);
	}
	
	private void addAcceptableResponsesType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		add(map, "OCSPAcceptableResponses", new SequenceOfType(ObjectIdentifierType.getInstance()));
	}
	
	
	/**
	 * Needs both Name and AuthorityInfoAccessSyntax from the X.509 group.
	 */
	private void addOCSPServiceLocatorType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("issuer", get(map, "Name"));
		seqType.add("locator", 
				get(map, "AuthorityInfoAccessSyntax"), true);
		
		add(map, "OCSPServiceLocator", seqType);
	}
	
	/**
	 * pubKeyAlgIdentifier reuses SMIMECapability, which resolves here only because
	 * addSMIMEAttributeType runs before addOCSPType in init.
	 */
	private void addOCSPPreferredSignatureAlgorithmsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("sigIdentifier", get(map, "AlgorithmIdentifier"));
		seqType.add("pubKeyAlgIdentifier", get(map, "SMIMECapability"), true);
		
		add(map, "OCSPPreferredSignatureAlgorithm", seqType);
		
		add(map, "OCSPPreferredSignatureAlgorithms", new SequenceOfType(seqType));
	}
	
	/**
	 * First of the CMS builders; the signer, recipient and S/MIME key-preference types all fetch
	 * IssuerAndSerialNumber by name.
	 */
	private void addIssuerAndSerialNumberType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("issuer", get(map, "Name"));
		seqType.add("serialNumber", IntegerType.getInstance());
		
		add(map, "IssuerAndSerialNumber", seqType);
	}
	
	/**
	 * SignerIdentifier chooses between IssuerAndSerialNumber and a tagged OctetString. signedAttrs
	 * and unsignedAttrs both wrap the shared Attributes set, under tag arguments 0 and 1.
	 * SignerInfos is a SET OF this SignerInfo object, fetched later by SignedData and
	 * SignedAndEnvelopedData.
	 */
	private void addSignerInfoType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		ChoiceType choiceType = new ChoiceType();
		choiceType.add("issuerAndSerialNumber", get(map, "IssuerAndSerialNumber"));
		choiceType.add("subjectKeyIdentifier", 
				new TaggedType(128, 0, true, OctetStringType.getInstance()));
		
		add(map, "SignerIdentifier", choiceType);
		
		SequenceType seqType = new SequenceType();
		seqType.add("version", IntegerType.getInstance());
		seqType.add("sid", choiceType);
		seqType.add("digestAlgorithm", get(map, "AlgorithmIdentifier"));
		seqType.add("signedAttrs", 
				new TaggedType(128, 0, true, get(map, "Attributes")),
				true);
		seqType.add("signatureAlgorithm", get(map, "AlgorithmIdentifier"));
		seqType.add("signature", OctetStringType.getInstance());
		seqType.add("unsignedAttrs", 
				new TaggedType(128, 1, true, get(map, "Attributes")),
				true);
		
		add(map, "SignerInfo", seqType);
		
		SetOfType setofType = new SetOfType(seqType);
		
		add(map, "SignerInfos", setofType);
	}
	
	/**
	 * CertificateChoices mixes the plain Certificate with alternatives tagged 0 to 3; v2AttrCert
	 * needs AttributeCertificate from the X.509 group. OtherCertificateFormat is a
	 * SequenceWithAnyDefinedByType built with no constructor arguments and one ANY field named
	 * other.
	 */
	private void addCertificateSetType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceWithAnyDefinedByType OtherCertificateFormatType = new SequenceWithAnyDefinedByType();
		OtherCertificateFormatType.add("other", AnyType.getInstance());
		
		add(map, "OtherCertificateFormat", OtherCertificateFormatType);
		
		ChoiceType choiceType = new ChoiceType();
		choiceType.add("certificate", get(map, "Certificate"));
		choiceType.add("extendedCertificate",
				new TaggedType(128, 0, true, AnyType.getInstance()));
		choiceType.add("v1AttrCert",
				new TaggedType(128, 1, true, AnyType.getInstance()));
		choiceType.add("v2AttrCert",
				new TaggedType(128, 2, true, get(map, "AttributeCertificate")));
		choiceType.add("other",
				new TaggedType(128, 3, true, OtherCertificateFormatType));
	
		add(map, "CertificateChoices", choiceType);
		
		SetOfType setofType = new SetOfType(choiceType);
		
		add(map, "CertificateSet", setofType);
	}
	
	
	/**
	 * RevocationInfoChoice fetches CRL, the alias registered in addCertificateListType, and wraps
	 * OtherRevocationInfoFormat under tag argument 1.
	 */
	private void addRevocationInfoChoicesType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceWithAnyDefinedByType otherRevocationInfoFormatType = new SequenceWithAnyDefinedByType();
		otherRevocationInfoFormatType.add("other", AnyType.getInstance());
		
		add(map, "OtherRevocationInfoFormat", otherRevocationInfoFormatType);
		
		ChoiceType choiceType = new ChoiceType();
		choiceType.add("crl", get(map, "CRL"));
		choiceType.add("other", new TaggedType(128, 1, true, otherRevocationInfoFormatType));
		
		add(map, "RevocationInfoChoice", choiceType);
		
		SetOfType setofType = new SetOfType(choiceType);
		
		add(map, "RevocationInfoChoices", setofType);
	}
	
	/**
	 * The eContent choice has no registered name, so it is reached as
	 * EncapsulatedContentInfo.eContent.0, with alternatives octetString and other. SignedData then
	 * fetches EncapsulatedContentInfo, CertificateSet, RevocationInfoChoices and SignerInfos,
	 * which is why addCMSType calls those builders first.
	 */
	private void addSignedDataType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		ChoiceType choiceType = new ChoiceType();
		choiceType.add("octetString", OctetStringType.getInstance());
		choiceType.add("other", AnyType.getInstance());
		
		SequenceType seqType = new SequenceType();
		seqType.add("eContentType", ObjectIdentifierType.getInstance());
		seqType.add("eContent", 
				new TaggedType(128, 0, false, choiceType), 
				true);
		
		add(map, "EncapsulatedContentInfo", seqType);
		
		seqType = new SequenceType();
		seqType.add("version", IntegerType.getInstance());
		// digestAlgorithms is a new SET OF around the shared AlgorithmIdentifier.
		seqType.add("digestAlgorithms", new SetOfType(get(map, "AlgorithmIdentifier")));
		seqType.add("encapContentInfo", get(map, "EncapsulatedContentInfo"));
		seqType.add("certificates", 
				new TaggedType(128, 0, true, get(map, "CertificateSet")), 
				true);
		seqType.add("crls", 
				new TaggedType(128, 1, true, get(map, "RevocationInfoChoices")), 
				true);
		seqType.add("signerInfos", get(map, "SignerInfos"));
		
		add(map, "SignedData", seqType);
	}
	
	/**
	 * Builds each recipient variant and collects them into the RecipientInfo choice: ktri
	 * untagged, and kari, kekri, pwri and ori under tags 1 to 4. RecipientIdentifier and
	 * OriginatorIdentifierOrKey are separate choice objects even though they share two
	 * alternatives. RecipientInfos is fetched by EnvelopedData, AuthenticatedData,
	 * AuthEnvelopedData and SignedAndEnvelopedData.
	 */
	private void addRecipientInfosType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		ChoiceType choiceType = new ChoiceType();
		choiceType.add("issuerAndSerialNumber", get(map, "IssuerAndSerialNumber"));
		choiceType.add("subjectKeyIdentifier", 
				new TaggedType(128, 0, true, OctetStringType.getInstance()));
		add(map, "RecipientIdentifier", choiceType);
		
		SequenceType seqType = new SequenceType();
		seqType.add("version", IntegerType.getInstance());
		seqType.add("rid", choiceType);
		seqType.add("keyEncryptionAlgorithm", get(map, "AlgorithmIdentifier"));
		seqType.add("encryptedKey", OctetStringType.getInstance());
		
		add(map, "KeyTransRecipientInfo", seqType);
		
		seqType = new SequenceType();
		seqType.add("algorithm", get(map, "AlgorithmIdentifier"));
		seqType.add("publicKey", BitStringType.getInstance());
		
		add(map, "OriginatorPublicKey", seqType);
		
		choiceType = new ChoiceType();
		choiceType.add("issuerAndSerialNumber", get(map, "IssuerAndSerialNumber"));
		choiceType.add("subjectKeyIdentifier", 
				new TaggedType(128, 0, true, OctetStringType.getInstance()));
		choiceType.add("originatorKey", 
				new TaggedType(128, 1, true, seqType));
		
		add(map, "OriginatorIdentifierOrKey", choiceType);
		
		// OtherKeyAttribute uses the two-argument SequenceWithAnyDefinedByType constructor and is
		// embedded as the same object in both RecipientKeyIdentifier and KEKIdentifier.
		SequenceWithAnyDefinedByType otherKeyAttributeType = new SequenceWithAnyDefinedByType(ObjectIdentifierType.getInstance(), true);
		otherKeyAttributeType.add("other", AnyType.getInstance());
		
		add(map, "OtherKeyAttribute", otherKeyAttributeType);
		
		seqType = new SequenceType();
		seqType.add("subjectKeyIdentifier", OctetStringType.getInstance());
		seqType.add("date", GeneralizedTimeType.getInstance(), true);
		seqType.add("other", otherKeyAttributeType, true);
		
		add(map, "RecipientKeyIdentifier", seqType);
		
		choiceType = new ChoiceType();
		choiceType.add("issuerAndSerialNumber", get(map, "IssuerAndSerialNumber"));
		choiceType.add("rKeyId", new TaggedType(128, 0, true, seqType));
		
		add(map, "KeyAgreeRecipientIdentifier", choiceType);
		
		seqType = new SequenceType();
		seqType.add("rid", choiceType);
		seqType.add("encryptedKey", OctetStringType.getInstance());
		
		add(map, "RecipientEncryptedKey", seqType);
		
		seqType = new SequenceType();
		seqType.add("version", IntegerType.getInstance());
		seqType.add("originator", new TaggedType(128, 0, false, get(map, "OriginatorIdentifierOrKey")));
		seqType.add("ukm", new TaggedType(128, 1, false, OctetStringType.getInstance()), true);
		seqType.add("keyEncryptionAlgorithm", get(map, "AlgorithmIdentifier"));
		seqType.add("recipientEncryptedKeys", new SequenceOfType(get(map, "RecipientEncryptedKey")));
		
		add(map, "KeyAgreeRecipientInfo", seqType);
		
		seqType = new SequenceType();
		seqType.add("keyIdentifier", OctetStringType.getInstance());
		seqType.add("date", GeneralizedTimeType.getInstance(), true);
		seqType.add("other", otherKeyAttributeType, true);
		
		add(map, "KEKIdentifier", seqType);
		
		seqType = new SequenceType();
		seqType.add("version", IntegerType.getInstance());
		seqType.add("kekid", get(map, "KEKIdentifier"));
		seqType.add("keyEncryptionAlgorithm", get(map, "AlgorithmIdentifier"));
		seqType.add("encryptedKey", OctetStringType.getInstance());
		
		add(map, "KEKRecipientInfo", seqType);
		
		seqType = new SequenceType();
		seqType.add("version", IntegerType.getInstance());
		seqType.add("keyDerivationAlgorithm", 
				new TaggedType(128, 0, true, get(map, "AlgorithmIdentifier")),
				true);
		seqType.add("keyEncryptionAlgorithm", get(map, "AlgorithmIdentifier"));
		seqType.add("encryptedKey", OctetStringType.getInstance());
		
		add(map, "PasswordRecipientInfo", seqType);
		
		SequenceWithAnyDefinedByType otherRecipientInfoType = new SequenceWithAnyDefinedByType();
		otherRecipientInfoType.add("other", AnyType.getInstance());
		
		add(map, "OtherRecipientInfo", otherRecipientInfoType);
		
		choiceType = new ChoiceType();
		choiceType.add("ktri", get(map, "KeyTransRecipientInfo"));
		choiceType.add("kari", new TaggedType(128, 1, true, get(map, "KeyAgreeRecipientInfo")));
		choiceType.add("kekri", new TaggedType(128, 2, true, get(map, "KEKRecipientInfo")));
		choiceType.add("pwri", new TaggedType(128, 3, true, get(map, "PasswordRecipientInfo")));
		choiceType.add("ori", new TaggedType(128, 4, true, otherRecipientInfoType));
		
		add(map, "RecipientInfo", choiceType);
		
		SetOfType setofType = new SetOfType(choiceType, 1);
		
		add(map, "RecipientInfos", setofType);		
		
		// This sequence is registered under two spellings. entityUInfo takes the true flag, while
		// suppPubInfo, tagged 2, takes none.
		seqType = new SequenceType();
		seqType.add("keyInfo", get(map, "AlgorithmIdentifier"));
		seqType.add("entityUInfo", 
				new TaggedType(128, 0, false, OctetStringType.getInstance()),
				true);
		seqType.add("suppPubInfo", 
				new TaggedType(128, 2, false, OctetStringType.getInstance()));
		
		add(map, "ECC-CMS-SharedInfo", seqType);
		add(map, "ECCCMSSharedInfo", seqType);
		
		// MQVuserKeyingMaterial embeds the OriginatorPublicKey sequence registered earlier in this
		// method.
		seqType = new SequenceType();
		seqType.add("ephemeralPublicKey", get(map, "OriginatorPublicKey"));
		seqType.add("addedukm", 
				new TaggedType(128, 0, false, OctetStringType.getInstance()),
				true);
		
		add(map, "MQVuserKeyingMaterial", seqType);
	}
	
	
	/**
	 * OriginatorInfo is built first because EnvelopedData fetches it by name, as do
	 * AuthenticatedData and AuthEnvelopedData later in addCMSType. EncryptedContentInfo is
	 * likewise shared with EncryptedData, AuthEnvelopedData and SignedAndEnvelopedData.
	 */
	private void addEnvelopedDataType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("certs", new TaggedType(128, 0, true, get(map, "CertificateSet")), true);
		seqType.add("crls", new TaggedType(128, 1, true, get(map, "RevocationInfoChoices")), true);
		
		add(map, "OriginatorInfo", seqType);
		
		seqType = new SequenceType();
		seqType.add("contentType", ObjectIdentifierType.getInstance());
		seqType.add("contentEncryptionAlgorithm", get(map, "AlgorithmIdentifier"));
		seqType.add("encryptedContent", 
				new TaggedType(128, 0, true, OctetStringType.getInstance()),
				true);
		
		add(map, "EncryptedContentInfo", seqType);
		
		seqType = new SequenceType();
		seqType.add("version", IntegerType.getInstance());
		seqType.add("originatorInfo", new TaggedType(128, 0, true, get(map, "OriginatorInfo")), true);
		seqType.add("recipientInfos", get(map, "RecipientInfos"));
		seqType.add("encryptedContentInfo", get(map, "EncryptedContentInfo"));
		seqType.add("unprotectedAttrs", new TaggedType(128, 1, true, get(map, "Attributes")), true);
		
		add(map, "EnvelopedData", seqType);
	}
	
	/**
	 * Needs EncapsulatedContentInfo from addSignedDataType, which addCMSType runs earlier.
	 */
	private void addDigestedDataType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("version", IntegerType.getInstance());
		seqType.add("digestAlgorithm", get(map, "AlgorithmIdentifier"));
		seqType.add("encapContentInfo", get(map, "EncapsulatedContentInfo"));
		seqType.add("digest", OctetStringType.getInstance());
		
		add(map, "DigestedData", seqType);
	}
	
	private void addEncryptedDataType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("version", IntegerType.getInstance());
		seqType.add("encryptedContentInfo", get(map, "EncryptedContentInfo"));
		seqType.add("unprotectedAttrs", new TaggedType(128, 1, true, get(map, "Attributes")), true);
		
		add(map, "EncryptedData", seqType);
	}
	
	/**
	 * encapContentInfoType is a local sequence, not the registered EncapsulatedContentInfo: its
	 * tagged eContent wraps an OctetString directly instead of the two-way choice. The tagged
	 * fields use 0 for originatorInfo and 1, 2 and 3 for digestAlgorithm, authAttrs and
	 * unauthAttrs.
	 */
	private void addAuthenticatedDataType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType encapContentInfoType = new SequenceType();
		encapContentInfoType.add("eContentType", ObjectIdentifierType.getInstance());
		encapContentInfoType.add("eContent", new TaggedType(128, 0, false, OctetStringType.getInstance()), true);
		
		SequenceType seqType = new SequenceType();
		seqType.add("version", IntegerType.getInstance());
		seqType.add("originatorInfo", new TaggedType(128, 0, true, get(map, "OriginatorInfo")), true);
		seqType.add("recipientInfos", get(map, "RecipientInfos"));
		seqType.add("macAlgorithm", get(map, "AlgorithmIdentifier"));
		seqType.add("digestAlgorithm", new TaggedType(128, 1, true, get(map, "AlgorithmIdentifier")), true);
		seqType.add("encapContentInfo", encapContentInfoType);
		seqType.add("authAttrs", new TaggedType(128, 2, true, get(map, "Attributes")), true);
		seqType.add("mac", OctetStringType.getInstance());
		seqType.add("unauthAttrs", new TaggedType(128, 3, true, get(map, "Attributes")), true);
		
		add(map, "AuthenticatedData", seqType);
	}
	
	/**
	 * authEncryptedContentInfo reuses the EncryptedContentInfo sequence, and authAttrs and
	 * unauthAttrs share the Attributes set under tags 1 and 2.
	 */
	private void addAuthEnvelopedDataType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("version", IntegerType.getInstance());
		seqType.add("originatorInfo", new TaggedType(128, 0, true, get(map, "OriginatorInfo")), true);
		seqType.add("recipientInfos", get(map, "RecipientInfos"));
		seqType.add("authEncryptedContentInfo", get(map, "EncryptedContentInfo"));
		seqType.add("authAttrs", new TaggedType(128, 1, true, get(map, "Attributes")), true);
		seqType.add("mac", OctetStringType.getInstance());
		seqType.add("unauthAttrs", new TaggedType(128, 2, true, get(map, "Attributes")), true);

		add(map, "AuthEnvelopedData", seqType);
	}

	/**
	 * ContentInfo is an InstanceOfType keyed by dotted-number strings, each mapped to a type
	 * fetched from earlier groups, plus an "other" key mapped to ANY. Keys under two different
	 * prefixes map to the same SignedData, EnvelopedData, SignedAndEnvelopedData and EncryptedData
	 * objects. SCVPResponses and TimeStampResp are built here because both embed ContentInfo, and
	 * TimeStampResp also needs PKIStatusInfo from the TSP group.
	 */
	private void addContentInfoType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		InstanceOfType type = new InstanceOfType();
		type.add("1.2.840.113549.1.7.1", OctetStringType.getInstance());
		type.add("1.2.840.113549.1.7.2", get(map, "SignedData"));
		type.add("1.2.840.113549.1.7.3", get(map, "EnvelopedData"));
		type.add("1.2.840.113549.1.7.4", get(map, "SignedAndEnvelopedData"));
		type.add("1.2.840.113549.1.7.5", get(map, "DigestedData"));
		type.add("1.2.840.113549.1.7.6", get(map, "EncryptedData"));
		type.add("1.2.840.113549.1.9.16.1.2", get(map, "AuthenticatedData"));
		type.add("1.2.840.113549.1.9.16.1.23", get(map, "AuthEnvelopedData"));
		type.add("1.2.156.10197.6.1.4.2.2", get(map, "SignedData"));//SignedData
		type.add("1.2.156.10197.6.1.4.2.3", get(map, "EnvelopedData"));//EnvelopedData
		type.add("1.2.156.10197.6.1.4.2.4", get(map, "SignedAndEnvelopedData"));//SignedAndEnvelopedData
		type.add("1.2.156.10197.6.1.4.2.5", get(map, "EncryptedData"));//EncryptedData
		type.add("1.2.156.10197.6.1.4.2.2", get(map, "SignedData"));
		
		type.add("1.2.840.113549.1.9.16.1.12", get(map, "SCVPValPolRequest"));
		type.add("1.2.840.113549.1.9.16.1.13", get(map, "SCVPValPolResponse"));
		
		type.add("other", AnyType.getInstance());

		add(map, "ContentInfo", type);
		
		SequenceOfType seqOfType = new SequenceOfType(get(map, "ContentInfo"));
		add(map, "SCVPResponses", seqOfType);
		
		SequenceType seqType = new SequenceType();
		seqType.add("status", get(map, "PKIStatusInfo"));
		seqType.add("timeStampToken", get(map, "ContentInfo"), true);
		add(map, "TimeStampResp", seqType);
	}
	/**
	 * PKCS#7 SignedAndEnvelopedData; needs the CMS group.
	 */
	private void addSignedAndEnvelopedDataType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("version", IntegerType.getInstance());
		seqType.add("recipientInfos", get(map, "RecipientInfos"));
		// Field order differs from SignedData: recipientInfos follows version, and
		// encryptedContentInfo takes the place of the encapsulated content. certificates and crls
		// keep tag arguments 0 and 1.
		seqType.add("digestAlgorithms", new SetOfType(get(map, "AlgorithmIdentifier")));
		seqType.add("encryptedContentInfo", get(map, "EncryptedContentInfo"));
		seqType.add("certificates", new TaggedType(128, 0, true, get(map, "CertificateSet")), true);
		seqType.add("crls", new TaggedType(128, 1, true, get(map, "RevocationInfoChoices")), true);
		seqType.add("signerInfos", get(map, "SignerInfos"));
		
		add(map, "SignedAndEnvelopedData", seqType);
	}
	
	/**
	 * Only needs AlgorithmIdentifier; each of the two tagged fields takes the true flag.
	 */
	private void addCMSAlgorithmProtectionType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("digestAlgorithm", get(map, "AlgorithmIdentifier"));
		seqType.add("signatureAlgorithm", new TaggedType(128, 1, true, get(map, "AlgorithmIdentifier")), true);
		seqType.add("macAlgorithm", new TaggedType(128, 2, true, get(map, "AlgorithmIdentifier")), true);
		
		add(map, "CMSAlgorithmProtection", seqType);
	}
	
	/**
	 * Electronic seals: SES_* are GM/T 0031, GBSES_* are GB/T 38540. The GB/T 38540 property
	 * info keeps its certList as ANY, since certListType says whether it holds certificates or
	 * certificate digests.
	 */
	private void addSESealType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("id", IA5StringType.getInstance());
		seqType.add("version", IntegerType.getInstance());
		seqType.add("vid", IA5StringType.getInstance());
		add(map, "SES_Header", seqType);
		
		seqType = new SequenceType();
		seqType.add("type", IA5StringType.getInstance());
		seqType.add("data", OctetStringType.getInstance());
		seqType.add("width", IntegerType.getInstance());
		seqType.add("height", IntegerType.getInstance());
		add(map, "SES_ESPictureInfo", seqType);
		
		// SES_ExtData repeats the Extension field layout as a separate object, so the seal types
		// do not share the X.509 Extension instance.
		seqType = new SequenceType();
		seqType.add("extnID", ObjectIdentifierType.getInstance());
		seqType.add("critical", BooleanType.getInstance(), Boolean.False);
		seqType.add("extnValue", OctetStringType.getInstance());
		add(map, "SES_ExtData", seqType);
		add(map, "SES_ExtensionDatas", new SequenceOfType(seqType));
		
		seqType = new SequenceType();
		seqType.add("type", PrintableStringType.getInstance());
		seqType.add("value", OctetStringType.getInstance());
		add(map, "SES_CertDigestObj", seqType);
		add(map, "SES_CertDigestList", new SequenceOfType(seqType));
		
		// SES_ESPropertyInfo keeps certList as a SEQUENCE OF OctetString with UTCTime dates, while
		// the GBSES_ variant below uses GeneralizedTime for its dates.
		seqType = new SequenceType();
		seqType.add("type", IntegerType.getInstance());
		seqType.add("name", UTF8StringType.getInstance());
		seqType.add("certList", new SequenceOfType(OctetStringType.getInstance()));
		seqType.add("createDate", UTCTimeType.getInstance());
		seqType.add("validStart", UTCTimeType.getInstance());
		seqType.add("validEnd", UTCTimeType.getInstance());
		add(map, "SES_ESPropertyInfo", seqType);
		
		seqType = new SequenceType();
		seqType.add("type", IntegerType.getInstance());
		seqType.add("name", UTF8StringType.getInstance());
		seqType.add("certListType", IntegerType.getInstance());
		seqType.add("certList", AnyType.getInstance());
		seqType.add("createDate", GeneralizedTimeType.getInstance());
		seqType.add("validStart", GeneralizedTimeType.getInstance());
		seqType.add("validEnd", GeneralizedTimeType.getInstance());
		add(map, "GBSES_ESPropertyInfo", seqType);
		
		// Both SealInfo variants use the same header, picture and extension objects and differ
		// only in property, which is looked up as prefix + "ESPropertyInfo". Both property types
		// must be registered before this loop, or get returns null for that field.
		String[] prefixes = {"SES_", "GBSES_"};
		for (String prefix : prefixes) {
			seqType = new SequenceType();
			seqType.add("header", get(map, "SES_Header"));
			seqType.add("esID", IA5StringType.getInstance());
			seqType.add("property", get(map, prefix + "ESPropertyInfo"));
			seqType.add("picture", get(map, "SES_ESPictureInfo"));
			seqType.add("extDatas", get(map, "SES_ExtensionDatas"), true);
			add(map, prefix + "SealInfo", seqType);
		}
		
		// SESeal embeds SES_SealInfo and SES_SignInfo. SESeal_TBS follows SES_SealInfo with cert
		// and signatureAlgorithm instead of an embedded SES_SignInfo. GBSESeal uses the
		// GBSES_SealInfo built in the loop.
		seqType = new SequenceType();
		seqType.add("cert", OctetStringType.getInstance());
		seqType.add("signatureAlgorithm", ObjectIdentifierType.getInstance());
		seqType.add("signData", BitStringType.getInstance());
		add(map, "SES_SignInfo", seqType);
		
		seqType = new SequenceType();
		seqType.add("esealInfo", get(map, "SES_SealInfo"));
		seqType.add("signInfo", get(map, "SES_SignInfo"));
		add(map, "SESeal", seqType);
		
		seqType = new SequenceType();
		seqType.add("esealInfo", get(map, "SES_SealInfo"));
		seqType.add("cert", OctetStringType.getInstance());
		seqType.add("signatureAlgorithm", ObjectIdentifierType.getInstance());
		add(map, "SESeal_TBS", seqType);
		
		seqType = new SequenceType();
		seqType.add("esealInfo", get(map, "GBSES_SealInfo"));
		seqType.add("cert", OctetStringType.getInstance());
		seqType.add("signAlgID", ObjectIdentifierType.getInstance());
		seqType.add("signedValue", BitStringType.getInstance());
		add(map, "GBSESeal", seqType);
		
		// The two signature wrappers mirror each other. SES_TBS_Sign embeds SESeal with a
		// BitString timeInfo; GBSES_TBS_Sign embeds GBSESeal with a GeneralizedTime timeInfo and a
		// tagged extDatas that takes the true flag.
		seqType = new SequenceType();
		seqType.add("version", IntegerType.getInstance());
		seqType.add("eseal", get(map, "SESeal"));
		seqType.add("timeInfo", BitStringType.getInstance());
		seqType.add("dataHash", BitStringType.getInstance());
		seqType.add("propertyInfo", IA5StringType.getInstance());
		seqType.add("cert", OctetStringType.getInstance());
		seqType.add("signatureAlgorithm", ObjectIdentifierType.getInstance());
		add(map, "SES_TBS_Sign", seqType);
		
		seqType = new SequenceType();
		seqType.add("toSign", get(map, "SES_TBS_Sign"));
		seqType.add("signature", BitStringType.getInstance());
		add(map, "SES_Signature", seqType);
		
		seqType = new SequenceType();
		seqType.add("version", IntegerType.getInstance());
		seqType.add("eseal", get(map, "GBSESeal"));
		seqType.add("timeInfo", GeneralizedTimeType.getInstance());
		seqType.add("dataHash", BitStringType.getInstance());
		seqType.add("propertyInfo", IA5StringType.getInstance());
		seqType.add("extDatas", new TaggedType(128, 0, false, get(map, "SES_ExtensionDatas")), true);
		add(map, "GBSES_TBS_Sign", seqType);
		
		seqType = new SequenceType();
		seqType.add("toSign", get(map, "GBSES_TBS_Sign"));
		seqType.add("cert", OctetStringType.getInstance());
		seqType.add("signatureAlgID", ObjectIdentifierType.getInstance());
		seqType.add("signature", BitStringType.getInstance());
		seqType.add("timeStamp", new TaggedType(128, 0, false, BitStringType.getInstance()), true);
		add(map, "GBSES_Signature", seqType);
	}
	
	/**
	 * CCM and GCM parameters are built the same way but as separate objects, each with an Integer
	 * 12 value on aes-ICVlen.
	 */
	private void addCCMParametersType(HashMap<String, ASN1Type> map) throws ASN1Exception{
		SequenceType seqType = new SequenceType();
		seqType.add("aes-nonce", OctetStringType.getInstance());
		seqType.add("aes-ICVlen", IntegerType.getInstance(), new Integer(12L));
		add(map,"CCMParameters",seqType);
	}
	
	private void addGCMParametersType(HashMap<String, ASN1Type> map) throws ASN1Exception{
		SequenceType seqType = new SequenceType();
		seqType.add("aes-nonce", OctetStringType.getInstance());
		seqType.add("aes-ICVlen", IntegerType.getInstance(), new Integer(12L));
		add(map,"GCMParameters",seqType);
	}
	
	/**
	 * IssuerAndSerialNumber comes before the signer and recipient types, and the certificate and
	 * revocation sets come before SignedData. The recipient types come before EnvelopedData, whose
	 * OriginatorInfo and EncryptedContentInfo feed the later data types.
	 */
	private void addCMSType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		addIssuerAndSerialNumberType(map);
		addSignerInfoType(map);
		addCertificateSetType(map);
		addRevocationInfoChoicesType(map);
		addSignedDataType(map);
		addRecipientInfosType(map);
		addEnvelopedDataType(map);
		addDigestedDataType(map);
		addEncryptedDataType(map);
		addAuthenticatedDataType(map);
		addAuthEnvelopedDataType(map);

		addCCMParametersType(map);
		addGCMParametersType(map);
	}
	
	/**
	 * MessageImprint is registered here and fetched again by TSTInfo in addTimeStampRespType, so
	 * the request builder runs first.
	 */
	private void addTimeStampReqType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("hashAlgorithm", get(map, "AlgorithmIdentifier"));
		seqType.add("hashedMessage", OctetStringType.getInstance());
		
		add(map, "MessageImprint", seqType);
		
		seqType = new SequenceType();		
		seqType.add("version", IntegerType.getInstance());
		seqType.add("messageImprint", get(map, "MessageImprint"));
		seqType.add("reqPolicy", ObjectIdentifierType.getInstance(), true);
		seqType.add("nonce", IntegerType.getInstance(), true);
		seqType.add("certReq", BooleanType.getInstance(), Boolean.False);
		seqType.add("extensions", 
				new TaggedType(128, 0, true, get(map, "Extensions")),
				true);
		
		add(map, "TimeStampReq", seqType);
	}
	
	/**
	 * PKIFreeText and PKIStatusInfo are registered here, and TimeStampResp in addContentInfoType
	 * and the CMP group later fetch them. Accuracy's three fields all take the true flag, with
	 * millis and micros tagged 0 and 1.
	 */
	private void addTimeStampRespType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceOfType seqofType = new SequenceOfType(UTF8StringType.getInstance(), 1);
		
		add(map, "PKIFreeText", seqofType);
		
		SequenceType seqType = new SequenceType();
		seqType.add("status", IntegerType.getInstance());
		seqType.add("statusString", seqofType, true);
		seqType.add("failInfo", BitStringType.getInstance(), true);
		
		add(map, "PKIStatusInfo", seqType);
		
		seqType = new SequenceType();
		
		seqType.add("seconds", IntegerType.getInstance(), true);
		seqType.add("millis", new TaggedType(128, 0, true, IntegerType.getInstance()), true);
		seqType.add("micros", new TaggedType(128, 1, true, IntegerType.getInstance()), true);
		
		add(map, "Accuracy", seqType);
		
		seqType = new SequenceType();
		seqType.add("version", IntegerType.getInstance());
		seqType.add("policy", ObjectIdentifierType.getInstance());
		seqType.add("messageImprint", get(map, "MessageImprint"));
		seqType.add("serialNumber", IntegerType.getInstance());
		seqType.add("genTime", GeneralizedTimeType.getInstance());
		seqType.add("accuracy", get(map, "Accuracy"), true);
		seqType.add("ordering", BooleanType.getInstance(), Boolean.False);
		seqType.add("nonce", IntegerType.getInstance(), true);
		seqType.add("tsa", 
				new TaggedType(128, 0, false, get(map, "GeneralName")),
				true);
		seqType.add("extensions", 
				new TaggedType(128, 1, true, get(map, "Extensions")),
				true);
		
		add(map, "TSTInfo", seqType);
	}
	
	private void addTSPType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		addTimeStampReqType(map);
		addTimeStampRespType(map);
	}
	
	
	/**
	 * Builds the attribute certificate bottom-up: validity, IssuerSerial, ObjectDigestInfo, V2Form
	 * and the AttCertIssuer choice, then Holder, AttributeCertificateInfo and
	 * AttributeCertificate. IssuerSerial and ObjectDigestInfo are fetched again by Targets, and
	 * AttributeCertificate by CertificateChoices, SignerAttributeItem and the SCVP references.
	 */
	private void addAttributeCertificateType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("notBeforeTime", GeneralizedTimeType.getInstance());
		seqType.add("notAfterTime", GeneralizedTimeType.getInstance());
		
		add(map, "AttCertValidityPeriod", seqType);
		
		seqType = new SequenceType();
		
		seqType.add("issuer", get(map, "GeneralNames"));
		seqType.add("serial", IntegerType.getInstance());
		seqType.add("issuerUID", BitStringType.getInstance(), true);
		
		add(map, "IssuerSerial", seqType);
		
		seqType = new SequenceType();
		
		seqType.add("digestedObjectType", EnumeratedType.getInstance());
		seqType.add("otherObjectTypeID", ObjectIdentifierType.getInstance(), true);
		seqType.add("digestAlgorithm", get(map, "AlgorithmIdentifier"));
		seqType.add("objectDigest", BitStringType.getInstance());
		
		add(map, "ObjectDigestInfo", seqType);
		
		seqType = new SequenceType();
		
		seqType.add("issuerName", get(map, "GeneralNames"), true);
		seqType.add("baseCertificateID", new TaggedType(128, 0, true, get(map, "IssuerSerial")), true);
		seqType.add("objectDigestInfo", new TaggedType(128, 1, true, get(map, "ObjectDigestInfo")), true);
		
		add(map, "V2Form", seqType);
		
		ChoiceType choiceType = new ChoiceType();
		
		choiceType.add("v1Form", get(map, "GeneralNames"));
		// v2Form wraps the V2Form sequence still held in seqType, before the variable is
		// reassigned for Holder.
		choiceType.add("v2Form", new TaggedType(128, 0, true, seqType));
		
		add(map, "AttCertIssuer", choiceType);
		
		seqType = new SequenceType();
		
		seqType.add("baseCertificateID", new TaggedType(128, 0, true, get(map, "IssuerSerial")), true);
		seqType.add("entityName", new TaggedType(128, 1, true, get(map, "GeneralNames")), true);
		seqType.add("objectDigestInfo", new TaggedType(128, 2, true, get(map, "ObjectDigestInfo")), true);
		
		add(map, "Holder", seqType);
		
		seqType = new SequenceType();
		
		seqType.add("version", IntegerType.getInstance());
		seqType.add("holder", get(map, "Holder"));
		seqType.add("issuer", get(map, "AttCertIssuer"));
		seqType.add("signature", get(map, "AlgorithmIdentifier"));
		seqType.add("serialNumber", IntegerType.getInstance());
		seqType.add("attrCertValidityPeriod", get(map, "AttCertValidityPeriod"));
		seqType.add("attributes", new SequenceOfType(get(map, "Attribute")));
		seqType.add("issuerUniqueID", BitStringType.getInstance(), true);
		seqType.add("extensions", get(map, "Extensions"), true);
		
		add(map, "AttributeCertificateInfo", seqType);
		
		seqType = new SequenceType();
		
		seqType.add("acinfo", get(map, "AttributeCertificateInfo"));
		seqType.add("signatureAlgorithm", get(map, "AlgorithmIdentifier"));
		seqType.add("signatureValue", BitStringType.getInstance());
		
		add(map, "AttributeCertificate", seqType);
	}
	
	/**
	 * TargetCert is registered by name and also wrapped as the tagged targetCert alternative.
	 * ProxyInfo is a SEQUENCE OF the Targets object fetched back by name.
	 */
	private void addTargetsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("targetCertificate", get(map, "IssuerSerial"));
		seqType.add("targetName", get(map, "GeneralName"), true);
		seqType.add("certDigestInfo", get(map, "ObjectDigestInfo"), true);
		
		add(map, "TargetCert", seqType);
		
		ChoiceType choiceType = new ChoiceType();
		
		choiceType.add("targetName", new TaggedType(128, 0, false, get(map, "GeneralName")));
		choiceType.add("targetGroup", new TaggedType(128, 1, false, get(map, "GeneralName")));
		choiceType.add("targetCert", new TaggedType(128, 2, true, seqType));
		
		add(map, "Target", choiceType);
		
		SequenceOfType seqofType = new SequenceOfType(choiceType);
		
		add(map, "Targets", seqofType);
		
		seqofType = new SequenceOfType(get(map, "Targets"));
		
		add(map, "ProxyInfo", seqofType);
	}
	
	/**
	 * The item choice is registered as IetfAttrSyntaxValueItem, and the values field is a local
	 * SEQUENCE OF it.
	 */
	private void addIetfAttrSyntaxType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		ChoiceType choiceType = new ChoiceType();
		
		choiceType.add("octets", OctetStringType.getInstance());
		choiceType.add("oid", ObjectIdentifierType.getInstance());
		choiceType.add("string", UTF8StringType.getInstance());
		
		add(map, "IetfAttrSyntaxValueItem", choiceType);
		
		SequenceOfType seqofType = new SequenceOfType(choiceType);
		SequenceType seqType = new SequenceType();
		
		seqType.add("policyAuthority", new TaggedType(128, 0, true, get(map, "GeneralNames")), true);
		seqType.add("values", seqofType);
		
		add(map, "IetfAttrSyntax", seqType);
	}
	
	private void addSvceAuthInfoType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("service", get(map, "GeneralName"));
		seqType.add("ident", get(map, "GeneralName"));
		seqType.add("authInfo", OctetStringType.getInstance(), true);
		
		add(map, "SvceAuthInfo", seqType);
	}
	
	private void addRoleSyntaxType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("roleAuthority", new TaggedType(128, 0, true, get(map, "GeneralNames")), true);
		seqType.add("roleName", new TaggedType(128, 1, false, get(map, "GeneralName")));
		
		add(map, "RoleSyntax", seqType);
	}
	
	/**
	 * SecurityCategory is built first because both clearance variants wrap it in a new SET OF.
	 * RFC3281Clearance tags each field (0, 1 and 2) and gives classList a TaggedValue, while
	 * Clearance uses untagged fields and a bare BitString value.
	 */
	private void addClearanceType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("type", new TaggedType(128, 0, true, ObjectIdentifierType.getInstance()));
		seqType.add("value", new TaggedType(128, 1, false, AnyType.getInstance()));
		
		add(map, "SecurityCategory", seqType);
		
		seqType = new SequenceType();
		seqType.add("policyId", new TaggedType(128, 0, true, ObjectIdentifierType.getInstance()));
		TaggedType type = new TaggedType(128, 1, true, BitStringType.getInstance());
		// The default bit string is six bits long with only index 1 set; each variant builds its
		// own array, so the two BitString values do not share one.
		boolean[] zs = new boolean[6];
		zs[1] = true;
		seqType.add("classList", type, new TaggedValue(128, 1, true, new BitString(zs)));
		seqType.add("securityCategories", new TaggedType(128, 2, true, new SetOfType(get(map, "SecurityCategory"))), true);
		
		add(map, "RFC3281Clearance", seqType);
		
		seqType = new SequenceType();
		seqType.add("policyId", ObjectIdentifierType.getInstance());
		BitStringType instance = BitStringType.getInstance();
		boolean[] zs1 = new boolean[6];
		zs1[1] = true;
		seqType.add("classList", instance, new BitString(zs1));
		seqType.add("securityCategories", new SetOfType(get(map, "SecurityCategory")), true);
		
		add(map, "Clearance", seqType);
	}
	
	private void addACClearAttrsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("acIssuer", get(map, "GeneralName"));
		seqType.add("acSerial", IntegerType.getInstance());
		seqType.add("attrs", new SequenceOfType(get(map, "Attribute")));
		
		add(map, "ACClearAttrs", seqType);
	}
	
	/**
	 * One AttrSpec object backs both permittedAttrs and excludedAttrs under tag arguments 0 and 1;
	 * permitUnSpecified takes Boolean.True as its value.
	 */
	private void addAAControlsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceOfType seqofType = new SequenceOfType(ObjectIdentifierType.getInstance());
		
		add(map, "AttrSpec", seqofType);
		
		SequenceType seqType = new SequenceType();
		
		seqType.add("pathLenConstraint", IntegerType.getInstance(), true);
		seqType.add("permittedAttrs", new TaggedType(128, 0, true, seqofType), true);
		seqType.add("excludedAttrs", new TaggedType(128, 1, true, seqofType), true);
		seqType.add("permitUnSpecified", BooleanType.getInstance(), Boolean.True);
		
		add(map, "AAControls", seqType);
	}
	
	/**
	 * ESSCertID_IssuerSerial is shared by ESSCertID, ESSCertIDv2 and, in CAdES, OtherCertID.
	 * ESSCertIDv2's hashAlgorithm gets a Sequence value in AlgorithmIdentifier's shape that holds
	 * only an object identifier, with no second element.
	 */
	private void addESSCertIDType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("issuer", get(map, "GeneralNames"));
		seqType.add("serialNumber", IntegerType.getInstance());
		
		add(map, "ESSCertID_IssuerSerial", seqType);
		
		seqType = new SequenceType();
		
		seqType.add("certHash", OctetStringType.getInstance());
		seqType.add("issuerSerial", get(map, "ESSCertID_IssuerSerial"), true);
		
		add(map, "ESSCertID", seqType);
		
		SequenceType algoType = (SequenceType)get(map, "AlgorithmIdentifier");
		Sequence seq = new Sequence(algoType);
		seq.add(new ObjectIdentifier("2.16.840.1.101.3.4.2.1"));
		seqType = new SequenceType();
	
		seqType.add("hashAlgorithm", algoType, seq);
		seqType.add("certHash", OctetStringType.getInstance());
		seqType.add("issuerSerial", get(map, "ESSCertID_IssuerSerial"), true);
		
		add(map, "ESSCertIDv2", seqType);
	}
	
	/**
	 * Both versions wrap a fresh SEQUENCE OF PolicyInformation and differ only in the element type
	 * of certs.
	 */
	private void addSigningCertificateType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("certs", new SequenceOfType(get(map, "ESSCertID")));
		seqType.add("policies", new SequenceOfType(get(map, "PolicyInformation")), true);
		
		add(map, "SigningCertificate", seqType);
		
		seqType = new SequenceType();

		seqType.add("certs", new SequenceOfType(get(map, "ESSCertIDv2")));
		seqType.add("policies", new SequenceOfType(get(map, "PolicyInformation")), true);
		
		add(map, "SigningCertificateV2", seqType);
	}
	
	/**
	 * SMIMECapabilities is registered first for the OCSP group, and ESSCertID before
	 * SigningCertificate, which fetches it. The key-preference choice needs IssuerAndSerialNumber
	 * and RecipientKeyIdentifier from the CMS group, which runs before this one.
	 */
	private void addSMIMEAttributeType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		addSMIMECapabilitiesType(map);
		addESSCertIDType(map);
		addSigningCertificateType(map);
		addSMIMEEncryptionKeyPreferenceType(map);
		addRC2_CBC_parameterType(map);
	}
	
	private void addSMIMEEncryptionKeyPreferenceType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		ChoiceType choiceType = new ChoiceType();
		
		choiceType.add("issuerAndSerialNumber", 
				new TaggedType(128, 0, true, get(map, "IssuerAndSerialNumber")));
		// Path lookups reach this alternative as SMIMEEncryptionKeyPreference.receipentKeyId.0,
		// using the field name exactly as spelled here.
		choiceType.add("receipentKeyId", 
				new TaggedType(128, 1, true, get(map, "RecipientKeyIdentifier")));
		choiceType.add("subjectAltKeyIdentifier", 
				new TaggedType(128, 2, true, OctetStringType.getInstance()));
		
		add(map, "SMIMEEncryptionKeyPreference", choiceType);
	}
	
	/**
	 * rc2ParameterVersion takes the true flag, and iv is a plain field.
	 */
	private void addRC2_CBC_parameterType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("rc2ParameterVersion", IntegerType.getInstance(), true);
		seqType.add("iv", OctetStringType.getInstance());
		
		add(map, "RC2-CBC-parameter", seqType);
	}
	
	/**
	 * SM2Cipher must be registered before SM2EnvelopedKey, which fetches it as symEncryptedKey.
	 */
	private void addSM2Type(HashMap<String, ASN1Type> map) throws ASN1Exception {
		addSM2CipherType(map);
		addSM2SignatureType(map);
		addSM2EnvelopedKeyType(map);
	}
	
	private void addSM2CipherType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("xCoordinate", IntegerType.getInstance());
		seqType.add("yCoordinate", IntegerType.getInstance());
		seqType.add("hash", OctetStringType.getInstance());
		seqType.add("cipherText", OctetStringType.getInstance());
		
		add(map, "SM2Cipher", seqType);
	}
	
	private void addSM2SignatureType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("r", IntegerType.getInstance());
		seqType.add("s", IntegerType.getInstance());
		
		add(map, "SM2Signature", seqType);
	}
	
	private void addSM2EnvelopedKeyType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("symAlgID", get(map, "AlgorithmIdentifier"));
		seqType.add("symEncryptedKey", get(map, "SM2Cipher"));
		seqType.add("sm2PublicKey", BitStringType.getInstance());
		seqType.add("sm2EncryptedPrivateKey", BitStringType.getInstance());
		
		add(map, "SM2EnvelopedKey", seqType);
	}
	
	/**
	 * BelrerixIdentificationItems wraps the one BelrerixIdentificationItem object.
	 */
	private void addBelrerixIdentificationItemsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("type", IntegerType.getInstance());
		seqType.add("encode", IntegerType.getInstance());
		seqType.add("value", OctetStringType.getInstance());
		add(map, "BelrerixIdentificationItem", seqType);
		
		SequenceOfType seqofType = new SequenceOfType(seqType, 1);
		add(map, "BelrerixIdentificationItems", seqofType);
	}
	
	/**
	 * OtherHashAlgAndValue becomes the otherHash alternative of OtherHash, which backs
	 * OtherCertID; the policy and revocation-reference builders fetch these names afterwards. The
	 * certs list of OtherSigningCertificate is a local SEQUENCE OF OtherCertID with no name of its
	 * own.
	 */
	private void addOtherSigningCertificateType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("hashAlgorithm", get(map, "AlgorithmIdentifier"));
		seqType.add("hashValue", OctetStringType.getInstance());
		
		add(map, "OtherHashAlgAndValue", seqType);
		
		ChoiceType choiceType = new ChoiceType();
		
		choiceType.add("sha1Hash", OctetStringType.getInstance());
		choiceType.add("otherHash", seqType);
		
		add(map, "OtherHash", choiceType);
		
		seqType = new SequenceType();
		
		seqType.add("otherCertHash", choiceType);
		seqType.add("issuerSerial", get(map, "ESSCertID_IssuerSerial"), true);
		
		add(map, "OtherCertID", seqType);
		
		SequenceOfType seqOfType = new SequenceOfType(seqType);
		
		seqType = new SequenceType();
		
		seqType.add("certs", seqOfType);
		seqType.add("policies", new SequenceOfType(get(map, "PolicyInformation")), true);
		
		add(map, "OtherSigningCertificate", seqType);
	}
	
	/**
	 * sigPolicyHash reuses OtherHashAlgAndValue, so this must follow
	 * addOtherSigningCertificateType in addCAdESType.
	 */
	private void addSignaturePolicyIdentifierType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("sigPolicyId", ObjectIdentifierType.getInstance());
		seqType.add("sigPolicyHash", get(map, "OtherHashAlgAndValue"));
		seqType.add("sigPolicyQualifiers", new SequenceOfType(get(map, "PolicyQualifierInfo"), 1), true);
		
		add(map, "SignaturePolicyId", seqType);
		
		ChoiceType choiceType = new ChoiceType();
		
		choiceType.add("signaturePolicyId", seqType);
		choiceType.add("signaturePolicyImplied", NullType.getInstance());
		
		add(map, "SignaturePolicyIdentifier", choiceType);
	}
	
	private void addCommitmentTypeIndicationType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("commitmentTypeId", ObjectIdentifierType.getInstance());
		seqType.add("commitmentTypeQualifier", new SequenceOfType(get(map, "PolicyQualifierInfo"), 1), true);
		
		add(map, "CommitmentTypeIndication", seqType);
	}
	
	/**
	 * PostalAddress is built with two extra arguments, 1 and 6, unlike the other SEQUENCE OF types
	 * here. The address field is named postalAdddress, so a path must use that exact spelling, as
	 * in SignerLocation.postalAdddress.0.0.
	 */
	private void addSignerLocationType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceOfType seqofType = new SequenceOfType(get(map, "DirectoryString"), 1, 6);
		
		add(map, "PostalAddress", seqofType);
		
		SequenceType seqType = new SequenceType();
		
		seqType.add("countryName", new TaggedType(128, 0, false, get(map, "DirectoryString")), true);
		seqType.add("localityName", new TaggedType(128, 1, false, get(map, "DirectoryString")), true);
		seqType.add("postalAdddress", new TaggedType(128, 2, false, seqofType), true);
		
		add(map, "SignerLocation", seqType);
	}
	
	/**
	 * Both alternatives wrap new SEQUENCE OF objects under tag arguments 0 and 1;
	 * certifiedAttributes needs AttributeCertificate from the X.509 group.
	 */
	private void addSignerAttributeType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		ChoiceType choiceType = new ChoiceType();
		
		choiceType.add("claimedAttributes", 
				new TaggedType(128, 0, false, new SequenceOfType(get(map, "Attribute"))));
		choiceType.add("certifiedAttributes", 
				new TaggedType(128, 1, false, new SequenceOfType(get(map, "AttributeCertificate"))));
		
		add(map, "SignerAttributeItem", choiceType);
		
		SequenceOfType seqofType = new SequenceOfType(choiceType);
		
		add(map, "SignerAttribute", seqofType);
	}
	
	/**
	 * One SEQUENCE OF OtherCertID is registered under both names.
	 */
	private void addCompleteCertificateRefsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceOfType seqofType = new SequenceOfType(get(map, "OtherCertID"));
		
		add(map, "CompleteCertificateRefs", seqofType);
		add(map, "AttributeCertificateRefs", seqofType);
	}
	
	/**
	 * Builds the reference chain from the leaves: OtherRevRefs, then OcspIdentifier (using
	 * OCSPResponderID from the OCSP group), OcspResponsesID and OcspListID, then CrlIdentifier,
	 * CrlValidatedID and CRLListID. CrlOcspRef joins the three lists under tags 0 to 2, and one
	 * SEQUENCE OF it is registered as both CompleteRevocationRefs and AttributeRevocationRefs.
	 */
	private void addCompleteRevocationRefsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("otherRevRefType", ObjectIdentifierType.getInstance());
		seqType.add("otherRevRefs", AnyType.getInstance());
		
		add(map, "OtherRevRefs", seqType);
		
		seqType = new SequenceType();
		
		seqType.add("ocspResponderID", get(map, "OCSPResponderID"));
		seqType.add("producedAt", GeneralizedTimeType.getInstance());
		
		add(map, "OcspIdentifier", seqType);
		
		seqType = new SequenceType();
		seqType.add("ocspIdentifier", get(map, "OcspIdentifier"));
		seqType.add("ocspRepHash", get(map, "OtherHash"), true);
		
		add(map, "OcspResponsesID", seqType);
		
		seqType = new SequenceType();
		seqType.add("ocspResponses", new SequenceOfType(get(map, "OcspResponsesID")));
		
		add(map, "OcspListID", seqType);
		
		seqType = new SequenceType();

		seqType.add("crlissuer", get(map, "Name"));
		seqType.add("crlIssuedTime", UTCTimeType.getInstance());
		seqType.add("crlNumber", IntegerType.getInstance(), true);
		
		add(map, "CrlIdentifier", seqType);
		
		seqType = new SequenceType();
		
		seqType.add("crlHash", get(map, "OtherHash"));
		seqType.add("crlIdentifier", get(map, "CrlIdentifier"), true);
		
		add(map, "CrlValidatedID", seqType);
		
		seqType = new SequenceType();
		seqType.add("crls", new SequenceOfType(get(map, "CrlValidatedID")));
		
		add(map, "CRLListID", seqType);
		
		seqType = new SequenceType();
		
		seqType.add("crlids", new TaggedType(128, 0, false, get(map, "CRLListID")), true);
		seqType.add("ocspids", new TaggedType(128, 1, false, get(map, "OcspListID")), true);
		seqType.add("otherRev", new TaggedType(128, 2, false, get(map, "OtherRevRefs")), true);
		
		add(map, "CrlOcspRef", seqType);
		
		SequenceOfType seqofType = new SequenceOfType(seqType);
		
		add(map, "CompleteRevocationRefs", seqofType);
		add(map, "AttributeRevocationRefs", seqofType);
	}
	
	private void addCertificateValuesType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		// A plain SEQUENCE OF the shared Certificate object.
		SequenceOfType seqofType = new SequenceOfType(get(map, "Certificate"));
		
		add(map, "CertificateValues", seqofType);
	}
	
	/**
	 * RevocationValues needs CertificateList and BasicOCSPResponse, both registered by groups that
	 * run before addCAdESType.
	 */
	private void addRevocationValuesType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("otherRevValType", ObjectIdentifierType.getInstance());
		seqType.add("otherRevVals", AnyType.getInstance());
		
		add(map, "OtherRevVals", seqType);
		
		seqType = new SequenceType();
		
		seqType.add("crlVals", 
				new TaggedType(128, 0, false, new SequenceOfType(get(map, "CertificateList"))),
				true);
		seqType.add("ocspVals", 
				new TaggedType(128, 1, false, new SequenceOfType(get(map, "BasicOCSPResponse"))),
				true);
		seqType.add("otherRevVals", 
				new TaggedType(128, 2, false, new SequenceOfType(get(map, "OtherRevVals"))),
				true);
		
		add(map, "RevocationValues", seqType);
	}
	
	/**
	 * ATSHashIndex gives hashIndAlgorithm a one-element Sequence value in AlgorithmIdentifier's
	 * shape; the V3 builder below uses a plain field with no value and renames the last index
	 * list.
	 */
	private void addATSHashIndexType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType algoType = (SequenceType)get(map, "AlgorithmIdentifier");
		Sequence seq = new Sequence(algoType);
		seq.add(new ObjectIdentifier("2.16.840.1.101.3.4.2.1"));
		SequenceType seqType = new SequenceType();
	
		seqType.add("hashIndAlgorithm", algoType, seq);
		seqType.add("certificatesHashIndex", new SequenceOfType(OctetStringType.getInstance()));
		seqType.add("crlsHashIndex", new SequenceOfType(OctetStringType.getInstance()));
		seqType.add("unsignedAttrsHashIndex", new SequenceOfType(OctetStringType.getInstance()));
		
		add(map, "ATSHashIndex", seqType);
	}
	
	private void addATSHashIndexV3Type(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("hashIndAlgorithm", get(map, "AlgorithmIdentifier"));
		seqType.add("certificatesHashIndex", new SequenceOfType(OctetStringType.getInstance()));
		seqType.add("crlsHashIndex", new SequenceOfType(OctetStringType.getInstance()));
		seqType.add("unsignedAttrValuesHashIndex", new SequenceOfType(OctetStringType.getInstance()));
		
		add(map, "ATSHashIndexV3", seqType);
	}
	
	/**
	 * OtherSigningCertificate comes first and supplies OtherHashAlgAndValue, OtherHash and
	 * OtherCertID to the policy, certificate-reference and revocation-reference builders that
	 * follow.
	 */
	private void addCAdESType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		addOtherSigningCertificateType(map);
		addSignaturePolicyIdentifierType(map);
		addCommitmentTypeIndicationType(map);
		addSignerLocationType(map);
		addSignerAttributeType(map);
		addCompleteCertificateRefsType(map);
		addCompleteRevocationRefsType(map);
		addCertificateValuesType(map);
		addRevocationValuesType(map);
		addATSHashIndexType(map);
		addATSHashIndexV3Type(map);
	}
	
	/**
	 * Both fields wrap the same Certificate object under tag arguments 0 and 1, with no flag.
	 */
	private void addCertificatePairType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("issuedToThisCA", new TaggedType(128, 0, false, get(map, "Certificate")));
		seqType.add("issuedByThisCA", new TaggedType(128, 1, false, get(map, "Certificate")));
		
		add(map, "CertificatePair", seqType);		
	}
	
	/**
	 * CrossCertificates is a SET OF Certificate, CertPath a SEQUENCE OF that set, and PkiPath a
	 * separate SEQUENCE OF Certificate.
	 */
	private void addCertPathType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SetOfType setofType = new SetOfType(get(map, "Certificate"));
		
		add(map, "CrossCertificates", setofType);
		
		SequenceOfType seqofType = new SequenceOfType(setofType);
		
		add(map, "CertPath", seqofType);
		
		seqofType = new SequenceOfType(get(map, "Certificate"));
		
		add(map, "PkiPath", seqofType);
	}
	
	private void addAdbeOtherRevInfoType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("type", ObjectIdentifierType.getInstance());
		seqType.add("value", OctetStringType.getInstance());
		
		add(map, "AdbeOtherRevInfo", seqType);
	}
	
	private void addRevocationInfoArchivalType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		// AdbeOtherRevInfo must be registered before the otherRevInfo field below fetches it.
		addAdbeOtherRevInfoType(map);
		
		SequenceType seqType = new SequenceType();
		
		// Needs CRL and OCSPResponse, registered in earlier groups. Every field is OPTIONAL.
		seqType.add("crl", new TaggedType(128, 0, false, new SequenceOfType(get(map, "CRL"))), true);
		seqType.add("ocsp", new TaggedType(128, 1, false, new SequenceOfType(get(map, "OCSPResponse"))), true);
		seqType.add("otherRevInfo", new TaggedType(128, 2, false, new SequenceOfType(get(map, "AdbeOtherRevInfo"))), true);
		
		// Both names refer to this one sequence object.
		add(map, "RevocationInfoArchival", seqType);
		add(map, "AdbeRevocationInfoArchival", seqType);
	}
	
	
	/**
	 * SCVPCertID embeds the SCVPIssuerSerial sequence held in a local, and for hashAlgorithm a
	 * Sequence value in AlgorithmIdentifier's shape holding one object identifier. hashAlgorithm
	 * is added after the other two fields.
	 */
	private void addSCVPCertIDType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("issuer", get(map, "GeneralNames"));
		seqType.add("serialNumber", IntegerType.getInstance());
		
		add(map, "SCVPIssuerSerial", seqType);
		
		SequenceType SCVPIssuerSerialType = seqType;
		
		seqType = new SequenceType();

		seqType.add("certHash", OctetStringType.getInstance());
		seqType.add("issuerSerial", SCVPIssuerSerialType);
		
		SequenceType algoType = (SequenceType)get(map, "AlgorithmIdentifier");
		Sequence seq = new Sequence(algoType);
		seq.add(new ObjectIdentifier("1.3.14.3.2.26"));
	
		seqType.add("hashAlgorithm", algoType, seq);
		
		add(map, "SCVPCertID", seqType);
	}
	
	/**
	 * Called from addSCVPQueryType rather than from init. Builds SCVPCertID first, then the PKC
	 * and AC reference choices (alternatives tagged 0 to 3), their union SCVPCertReference, and
	 * the two lists joined in SCVPCertReferences under tags 0 and 1. Later SCVP builders fetch
	 * SCVPPKCReference, SCVPCertReference and SCVPCertReferences by name.
	 */
	private void addSCVPCertReferencesType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		addSCVPCertIDType(map);
		
		ChoiceType choiceType = new ChoiceType();
		
		choiceType.add("cert", new TaggedType(128, 0, true, get(map, "Certificate")));
		choiceType.add("pkcRef", new TaggedType(128, 1, true, get(map, "SCVPCertID")));
	
		add(map, "SCVPPKCReference", choiceType);
		
		choiceType = new ChoiceType();
		
		choiceType.add("attrCert", new TaggedType(128, 2, true, get(map, "AttributeCertificate")));
		choiceType.add("acRef", new TaggedType(128, 3, true, get(map, "SCVPCertID")));
	
		add(map, "SCVPACReference", choiceType);
		
		choiceType = new ChoiceType();
		
		choiceType.add("pkc", get(map, "SCVPPKCReference"));
		choiceType.add("ac", get(map, "SCVPACReference"));
	
		add(map, "SCVPCertReference", choiceType);
		
		SequenceOfType seqOfType = new SequenceOfType(get(map, "SCVPPKCReference"), 1);
	
		add(map, "SCVPPKCReferences", seqOfType);
		
		seqOfType = new SequenceOfType(get(map, "SCVPACReference"), 1);
	
		add(map, "SCVPACReferences", seqOfType);
		
		choiceType = new ChoiceType();
		
		choiceType.add("pkcRefs", new TaggedType(128, 0, true, get(map, "SCVPPKCReferences")));
		choiceType.add("acRefs", new TaggedType(128, 1, true, get(map, "SCVPACReferences")));
	
		add(map, "SCVPCertReferences", choiceType);
	}
	
	/**
	 * SCVPTrustAnchors reuses SCVPPKCReference, which addSCVPQueryType registers first. One
	 * sequence-of object is registered as both SCVPWantBack and SCVPCertChecks. The finished
	 * policy is registered as both SCVPValidationPolicy and SCVPRespValidationPolicy, so requests
	 * and responses share it.
	 */
	private void addSCVPValidationPolicyType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceOfType seqOfType = new SequenceOfType(get(map, "SCVPPKCReference"), 1);
	
		add(map, "SCVPTrustAnchors", seqOfType);
		
		SequenceType seqType = new SequenceType();
		
		seqType.add("nameCompAlgId", ObjectIdentifierType.getInstance());
		seqType.add("validationNames", get(map, "GeneralNames"));
	
		add(map, "SCVPNameValidationAlgParms", seqType);
		
		seqType = new SequenceType();

		seqType.add("valAlgId", ObjectIdentifierType.getInstance());
		seqType.add("parameters", AnyType.getInstance(), true);
	
		add(map, "SCVPValidationAlg", seqType);
		
		seqType = new SequenceType();
		
		seqType.add("valPolId", ObjectIdentifierType.getInstance());
		seqType.add("valPolParams", AnyType.getInstance(), true);

		add(map, "SCVPValidationPolRef", seqType);
		
		seqOfType = new SequenceOfType(ObjectIdentifierType.getInstance(), 1);
		add(map, "SCVPWantBack", seqOfType);
		add(map, "SCVPCertChecks", seqOfType);
		
		seqType = new SequenceType();
		
		seqType.add("validationPolRef", get(map, "SCVPValidationPolRef"));
		seqType.add("validationAlg", new TaggedType(128, 0, true, get(map, "SCVPValidationAlg")), true);
		seqOfType = new SequenceOfType(ObjectIdentifierType.getInstance(), 1);
		seqType.add("userPolicySet", new TaggedType(128, 1, true, seqOfType), true);
		seqType.add("inhibitPolicyMapping", new TaggedType(128, 2, true, BooleanType.getInstance()), true);
		seqType.add("requireExplicitPolicy", new TaggedType(128, 3, true, BooleanType.getInstance()), true);
		seqType.add("inhibitAnyPolicy", new TaggedType(128, 4, true, BooleanType.getInstance()), true);
		seqType.add("trustAnchors", new TaggedType(128, 5, true, get(map, "SCVPTrustAnchors")), true);
		// seqOfType is reassigned between fields. extendedKeyUsages and specifiedKeyUsages end up
		// sharing one SEQUENCE OF ObjectIdentifier under tags 7 and 8, while userPolicySet keeps
		// the earlier object.
		seqOfType = new SequenceOfType(BitStringType.getInstance());
		seqType.add("keyUsages", new TaggedType(128, 6, true, seqOfType), true);
		seqOfType = new SequenceOfType(ObjectIdentifierType.getInstance());
		seqType.add("extendedKeyUsages", new TaggedType(128, 7, true, seqOfType), true);
		seqType.add("specifiedKeyUsages", new TaggedType(128, 8, true, seqOfType), true);

		add(map, "SCVPValidationPolicy", seqType);
	
		add(map, "SCVPRespValidationPolicy", seqType);
	}
	
	
	private void addSCVPKeyAgreePublicKeyType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();

		seqType.add("algorithm", get(map, "AlgorithmIdentifier"));
		seqType.add("publicKey", BitStringType.getInstance());
		seqType.add("macAlgorithm", get(map, "AlgorithmIdentifier"));
		seqType.add("kDF", get(map, "AlgorithmIdentifier"), true);
	
		add(map, "SCVPKeyAgreePublicKey", seqType);
	}
	
	/**
	 * All four booleans have TaggedValue values that repeat their tag arguments 0 to 3; only
	 * fullRequestInResponse gets Boolean.False, and the other three get Boolean.True.
	 */
	private void addSCVPResponseFlagsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();

		seqType.add("fullRequestInResponse", 
				new TaggedType(128, 0, true, BooleanType.getInstance()),
				new TaggedValue(128, 0, true, Boolean.False));
		seqType.add("responseValidationPolByRef", 
				new TaggedType(128, 1, true, BooleanType.getInstance()),
				new TaggedValue(128, 1, true, Boolean.True));
		seqType.add("protectResponse", 
				new TaggedType(128, 2, true, BooleanType.getInstance()),
				new TaggedValue(128, 2, true, Boolean.True));
		seqType.add("cachedResponse", 
				new TaggedType(128, 3, true, BooleanType.getInstance()),
				new TaggedValue(128, 3, true, Boolean.True));

		add(map, "SCVPResponseFlags", seqType);
	}
	
	/**
	 * The choice tags crl and delta-crl 0 and 1 around the same CertificateList object, ocsp 2
	 * around OCSPResponse, and other 3 around SCVPOtherRevInfo.
	 */
	private void addSCVPRevocationInfosType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("riType", ObjectIdentifierType.getInstance());
		seqType.add("riValue", AnyType.getInstance());
		
		add(map, "SCVPOtherRevInfo", seqType);
		
		ChoiceType choiceType = new ChoiceType();
		
		choiceType.add("crl", new TaggedType(128, 0, true, get(map, "CertificateList")));
		choiceType.add("delta-crl", new TaggedType(128, 1, true, get(map, "CertificateList")));
		choiceType.add("ocsp", new TaggedType(128, 2, true, get(map, "OCSPResponse")));
		choiceType.add("other", new TaggedType(128, 3, true, seqType));
		
		add(map, "SCVPRevocationInfo", choiceType);
	
		SequenceOfType seqOfType = new SequenceOfType(choiceType, 1);
		
		add(map, "SCVPRevocationInfos", seqOfType);
	}
	
	/**
	 * Runs the four sub-builders first because the query fields fetch their results by name.
	 * wantBack fetches SCVPCertChecks, which is the same object registered as SCVPWantBack.
	 * SCVPCertBundle is registered here and reused by the response and want-back types.
	 */
	private void addSCVPQueryType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		addSCVPCertReferencesType(map);
		addSCVPValidationPolicyType(map);
		addSCVPResponseFlagsType(map);
		addSCVPRevocationInfosType(map);
		
		SequenceOfType seqOfType = new SequenceOfType(get(map, "Certificate"), 1);

		add(map, "SCVPCertBundle", seqOfType);
		
		SequenceType seqType = new SequenceType();
		
		seqType.add("queriedCerts", get(map, "SCVPCertReferences"));
		seqType.add("checks", get(map, "SCVPCertChecks"));
		seqType.add("wantBack", new TaggedType(128, 1, true, get(map, "SCVPCertChecks")), true);
		seqType.add("validationPolicy", get(map, "SCVPValidationPolicy"));
		seqType.add("responseFlags", get(map, "SCVPResponseFlags"), true);
		seqType.add("serverContextInfo", new TaggedType(128, 2, true, OctetStringType.getInstance()), true);
		seqType.add("validationTime", new TaggedType(128, 3, true, GeneralizedTimeType.getInstance()), true);
		seqType.add("intermediateCerts", new TaggedType(128, 4, true, get(map, "SCVPCertBundle")), true);
		seqType.add("revInfos", new TaggedType(128, 5, true, get(map, "SCVPRevocationInfos")), true);
		seqType.add("producedAt", new TaggedType(128, 6, true, GeneralizedTimeType.getInstance()), true);
		seqType.add("queryExtensions", new TaggedType(128, 7, true, get(map, "Extensions")), true);
		
		add(map, "SCVPQuery", seqType);
	}
	
	
	/**
	 * CVRequest and SCVPCVRequest name one object. cvRequestVersion carries an Integer 1 value,
	 * and requestorName and responderName are the only fields whose third tag argument is false.
	 */
	private void addSCVPCVRequestType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		addSCVPQueryType(map);
		
		SequenceType seqType = new SequenceType();
		
		seqType.add("cvRequestVersion", IntegerType.getInstance(), new Integer(1L));
		seqType.add("query", get(map, "SCVPQuery"));
		seqType.add("requestorRef", new TaggedType(128, 0, true, get(map, "GeneralNames")), true);
		seqType.add("requestNonce", new TaggedType(128, 1, true, OctetStringType.getInstance()), true);
		seqType.add("requestorName", new TaggedType(128, 2, false, get(map, "GeneralName")), true);
		seqType.add("responderName", new TaggedType(128, 3, false, get(map, "GeneralName")), true);
		seqType.add("requestExtensions", new TaggedType(128, 4, true, get(map, "Extensions")), true);
		seqType.add("signatureAlg", new TaggedType(128, 5, true, get(map, "AlgorithmIdentifier")), true);
		seqType.add("hashAlg", new TaggedType(128, 6, true, ObjectIdentifierType.getInstance()), true);
		seqType.add("requestorText", new TaggedType(128, 7, true, UTF8StringType.getInstance()), true);
	
		add(map, "CVRequest", seqType);
	
		add(map, "SCVPCVRequest", seqType);
	}
	
	/**
	 * statusCode has an Enumerated 0 value, and errorMessage takes only the true flag.
	 */
	private void addSCVPResponseStatusType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();

		seqType.add("statusCode", EnumeratedType.getInstance(), new Enumerated(0L));
		seqType.add("errorMessage", UTF8StringType.getInstance(), true);

		add(map, "SCVPResponseStatus", seqType);
	}
	
	/**
	 * requestHash wraps SCVPHashValue, whose algorithm field has a one-element Sequence value.
	 * fullRequest wraps SCVPCVRequest, so addSCVPCVRequestType must have run before this.
	 */
	private void addSCVPRequestReferenceType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();

		SequenceType algoType = (SequenceType)get(map, "AlgorithmIdentifier");
		Sequence seq = new Sequence(algoType);
		seq.add(new ObjectIdentifier("1.3.14.3.2.26"));
		
		seqType.add("algorithm", algoType, seq);
		seqType.add("value", OctetStringType.getInstance());
	
		add(map, "SCVPHashValue", seqType);
		
		ChoiceType choiceType = new ChoiceType();

		choiceType.add("requestHash", new TaggedType(128, 0, true, seqType));
		choiceType.add("fullRequest", new TaggedType(128, 1, true, get(map, "SCVPCVRequest")));
	
		add(map, "SCVPRequestReference", choiceType);
	}
	
	/**
	 * Builds the want-back and check lists, then SCVPCertReply, which fetches SCVPCertReference
	 * and both lists by name, and finally SCVPReplyObjects as a SEQUENCE OF that reply.
	 */
	private void addSCVPReplyObjectsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("wb", ObjectIdentifierType.getInstance());
		seqType.add("value", OctetStringType.getInstance());
		
		add(map, "SCVPReplyWantBack", seqType);
		
		SequenceOfType seqOfType = new SequenceOfType(seqType);
		
		add(map, "SCVPReplyWantBacks", seqOfType);
		
		seqType = new SequenceType();
	
		seqType.add("check", ObjectIdentifierType.getInstance());
		seqType.add("status", IntegerType.getInstance(), new Integer(0L));
		
		add(map, "SCVPReplyCheck", seqType);
		
		seqOfType = new SequenceOfType(seqType);
	
		add(map, "SCVPReplyChecks", seqOfType);
		
		seqType = new SequenceType();
	
		seqType.add("cert", get(map, "SCVPCertReference"));
		seqType.add("replyStatus", EnumeratedType.getInstance(), new Enumerated(0L));
		seqType.add("replyValTime", GeneralizedTimeType.getInstance());
		seqType.add("replyChecks", get(map, "SCVPReplyChecks"));
		seqType.add("replyWantBacks", get(map, "SCVPReplyWantBacks"));
		seqOfType = new SequenceOfType(ObjectIdentifierType.getInstance(), 1);
		seqType.add("validationErrors", new TaggedType(128, 0, true, seqOfType), true);
		seqType.add("nextUpdate", new TaggedType(128, 1, true, GeneralizedTimeType.getInstance()), true);
		seqType.add("certReplyExtensions", new TaggedType(128, 2, true, get(map, "Extensions")), true);
	
		add(map, "SCVPCertReply", seqType);
	
		seqOfType = new SequenceOfType(seqType, 1);
		add(map, "SCVPReplyObjects", seqOfType);
	}
	
	
	/**
	 * The sub-builders run first so the response can fetch their names; respValidationPolicy uses
	 * the SCVPRespValidationPolicy alias. Besides the response, registered as both SCVPCVResponse
	 * and CVResponse, this adds SCVPCertBundles and SCVPRevInfoWantBack, which reuse
	 * SCVPCertBundle and SCVPRevocationInfos.
	 */
	private void addSCVPCVResponseType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		addSCVPResponseStatusType(map);
		addSCVPRequestReferenceType(map);
		addSCVPReplyObjectsType(map);
		
		SequenceType seqType = new SequenceType();
		
		seqType.add("cvResponseVersion", IntegerType.getInstance());
		seqType.add("serverConfigurationID", IntegerType.getInstance());
		seqType.add("producedAt", GeneralizedTimeType.getInstance());
		seqType.add("responseStatus", get(map, "SCVPResponseStatus"));
		seqType.add("respValidationPolicy", new TaggedType(128, 0, true, get(map, "SCVPRespValidationPolicy")), true);
		seqType.add("requestRef", new TaggedType(128, 1, false, get(map, "SCVPRequestReference")), true);
		seqType.add("requestorRef", new TaggedType(128, 2, true, get(map, "GeneralNames")), true);
		seqType.add("requestorName", new TaggedType(128, 3, true, get(map, "GeneralNames")), true);
		seqType.add("replyObjects", new TaggedType(128, 4, true, get(map, "SCVPReplyObjects")), true);
		seqType.add("respNonce", new TaggedType(128, 5, true, OctetStringType.getInstance()), true);
		seqType.add("serverContextInfo", new TaggedType(128, 6, true, OctetStringType.getInstance()), true);
		seqType.add("cvResponseExtensions", new TaggedType(128, 7, true, get(map, "Extensions")), true);
		seqType.add("requestorText", new TaggedType(128, 8, true, UTF8StringType.getInstance()), true);
		
		add(map, "SCVPCVResponse", seqType);
		
		add(map, "CVResponse", seqType);
		
		SequenceOfType seqOfType = new SequenceOfType(get(map, "SCVPCertBundle"), 1);
		
		add(map, "SCVPCertBundles", seqOfType);
		
		seqType = new SequenceType();
		
		seqType.add("revocationInfo", get(map, "SCVPRevocationInfos"));
		seqType.add("extraCerts", get(map, "SCVPCertBundle"), true);
		
		add(map, "SCVPRevInfoWantBack", seqType);
	}
	
	/**
	 * Registers SCVPValPolRequest and SCVPKeyAgreePublicKey first: the response fetches the
	 * latter, and addContentInfoType later fetches both message types. The response reuses
	 * SCVPCertChecks, SCVPWantBack and SCVPRespValidationPolicy from the query builders, and
	 * clockSkew gets an Integer 10 value.
	 */
	private void addSCVPValPolResponseType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("vpRequestVersion", IntegerType.getInstance(), new Integer(1L));
		seqType.add("requestNonce", OctetStringType.getInstance());
		
		add(map, "SCVPValPolRequest", seqType);
		
		addSCVPKeyAgreePublicKeyType(map);
		
		seqType = new SequenceType();
	
		seqType.add("vpResponseVersion", IntegerType.getInstance());
		seqType.add("maxCVRequestVersion", IntegerType.getInstance());
		seqType.add("maxVPRequestVersion", IntegerType.getInstance());
		seqType.add("serverConfigurationID", IntegerType.getInstance());
		seqType.add("thisUpdate", GeneralizedTimeType.getInstance());
		seqType.add("nextUpdate", GeneralizedTimeType.getInstance(), true);
		seqType.add("supportedChecks", get(map, "SCVPCertChecks"));
		seqType.add("supportedWantBacks", get(map, "SCVPWantBack"));
		seqType.add("validationPolicies", new SequenceOfType(ObjectIdentifierType.getInstance()));
		seqType.add("validationAlgs", new SequenceOfType(ObjectIdentifierType.getInstance()));
		seqType.add("authPolicies", new SequenceOfType(ObjectIdentifierType.getInstance()));
		seqType.add("responseTypes", EnumeratedType.getInstance());
		seqType.add("defaultPolicyValues", get(map, "SCVPRespValidationPolicy"));
		seqType.add("revocationInfoTypes", BitStringType.getInstance());
		seqType.add("signatureGeneration", new SequenceOfType(get(map, "AlgorithmIdentifier")));
		seqType.add("signatureVerification", new SequenceOfType(get(map, "AlgorithmIdentifier")));
		seqType.add("hashAlgorithms", new SequenceOfType(ObjectIdentifierType.getInstance(), 1));
		seqType.add("serverPublicKeys", new SequenceOfType(get(map, "SCVPKeyAgreePublicKey")), true);
		seqType.add("clockSkew", IntegerType.getInstance(), new Integer(10L));
		seqType.add("requestNonce", OctetStringType.getInstance(), true);
	
		add(map, "SCVPValPolResponse", seqType);
	}
	
	/**
	 * The request builder registers the query types; the response builder needs SCVPCVRequest for
	 * its request reference, and the policy response reuses the query types.
	 */
	private void addSCVP(HashMap<String, ASN1Type> map) throws ASN1Exception {
		addSCVPCVRequestType(map);
		addSCVPCVResponseType(map);
		addSCVPValPolResponseType(map);
	}
	
	
	/**
	 * OptionalValidity wraps the shared Time choice under tags 0 and 1. CertTemplate gives each
	 * field the true flag and tags them 0 to 9; issuer and subject alone use false as the third
	 * tag argument.
	 */
	private void addCertTemplateType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("notBefore", new TaggedType(128, 0, false, get(map, "Time")), true);
		seqType.add("notAfter", new TaggedType(128, 1, false, get(map, "Time")), true);
	
		add(map, "OptionalValidity", seqType);
	
		seqType = new SequenceType();
		
		seqType.add("version", new TaggedType(128, 0, true, IntegerType.getInstance()), true);
		seqType.add("serialNumber", new TaggedType(128, 1, true, IntegerType.getInstance()), true);
		seqType.add("signingAlg", new TaggedType(128, 2, true, get(map, "AlgorithmIdentifier")), true);
		seqType.add("issuer", new TaggedType(128, 3, false, get(map, "Name")), true);
		seqType.add("validity", new TaggedType(128, 4, true, get(map, "OptionalValidity")), true);
		seqType.add("subject", new TaggedType(128, 5, false, get(map, "Name")), true);
		seqType.add("publicKey", new TaggedType(128, 6, true, get(map, "SubjectPublicKeyInfo")), true);
		seqType.add("issuerUID", new TaggedType(128, 7, true, BitStringType.getInstance()), true);
		seqType.add("subjectUID", new TaggedType(128, 8, true, BitStringType.getInstance()), true);
		seqType.add("extensions", new TaggedType(128, 9, true, get(map, "Extensions")), true);
	
		add(map, "CertTemplate", seqType);
	}
	
	/**
	 * Controls is a SEQUENCE OF the AttributeTypeAndValue object from addNameType, and CertRequest
	 * embeds that same list.
	 */
	private void addCertRequestType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		addCertTemplateType(map);
		
		SequenceOfType seqofType = new SequenceOfType(get(map, "AttributeTypeAndValue"), 1);
		
		add(map, "Controls", seqofType);
		
		SequenceType seqType = new SequenceType();
		
		seqType.add("certReqId", IntegerType.getInstance());
		seqType.add("certTemplate", get(map, "CertTemplate"));
		seqType.add("controls", seqofType, true);
		
		add(map, "CertRequest", seqType);
	}
	
	/**
	 * PBMParameter and DHBMParameter are registered but not embedded here. PKMACValue becomes the
	 * publicKeyMAC alternative of an unnamed authInfo choice, reachable only as
	 * POPOSigningKeyInput.authInfo; POPOPrivKey later fetches PKMACValue by name.
	 */
	private void addPOPOSigningKeyType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("salt", OctetStringType.getInstance());
		seqType.add("owf", get(map, "AlgorithmIdentifier"));
		seqType.add("iterationCount", IntegerType.getInstance());
		seqType.add("mac", get(map, "AlgorithmIdentifier"));
		
		add(map, "PBMParameter", seqType);
		
		seqType = new SequenceType();
		
		seqType.add("owf", get(map, "AlgorithmIdentifier"));
		seqType.add("mac", get(map, "AlgorithmIdentifier"));
		
		add(map, "DHBMParameter", seqType);
		
		seqType = new SequenceType();
		
		seqType.add("algId", get(map, "AlgorithmIdentifier"));
		seqType.add("value", BitStringType.getInstance());
		
		add(map, "PKMACValue", seqType);
		
		ChoiceType choiceType = new ChoiceType();
		choiceType.add("sender", new TaggedType(128, 0, false, get(map, "GeneralName")));
		choiceType.add("publicKeyMAC", seqType);
		
		seqType = new SequenceType();
		
		seqType.add("authInfo", choiceType);
		seqType.add("publicKey", get(map, "SubjectPublicKeyInfo"));
		
		add(map, "POPOSigningKeyInput", seqType);
		
		seqType = new SequenceType();
		
		seqType.add("poposkInput", new TaggedType(128, 0, true, get(map, "POPOSigningKeyInput")), true);
		seqType.add("algorithmIdentifier", get(map, "AlgorithmIdentifier"));
		seqType.add("signature", BitStringType.getInstance());
		
		add(map, "POPOSigningKey", seqType);
	}
	
	/**
	 * encryptedKey needs EnvelopedData from the CMS group, which runs before the CMP group.
	 */
	private void addPOPOPrivKeyType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		ChoiceType choiceType = new ChoiceType();
		choiceType.add("thisMessage", new TaggedType(128, 0, true, BitStringType.getInstance()));
		choiceType.add("subsequentMessage", new TaggedType(128, 1, true, IntegerType.getInstance()));
		choiceType.add("dhMAC", new TaggedType(128, 2, true, BitStringType.getInstance()));
		choiceType.add("agreeMAC", new TaggedType(128, 3, true, get(map, "PKMACValue")));
		choiceType.add("encryptedKey", new TaggedType(128, 4, true, get(map, "EnvelopedData")));
	
		add(map, "POPOPrivKey", choiceType);
	}
	
	/**
	 * The signing and private-key proof types are built first; keyEncipherment and keyAgreement
	 * wrap the one POPOPrivKey object under tags 2 and 3, with false as the third argument.
	 */
	private void addProofOfPossessionType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		addPOPOSigningKeyType(map);
		addPOPOPrivKeyType(map);
		
		ChoiceType choiceType = new ChoiceType();
		
		choiceType.add("raVerified", new TaggedType(128, 0, true, NullType.getInstance()));
		choiceType.add("signature", new TaggedType(128, 1, true, get(map, "POPOSigningKey")));
		choiceType.add("keyEncipherment", new TaggedType(128, 2, false, get(map, "POPOPrivKey")));
		choiceType.add("keyAgreement", new TaggedType(128, 3, false, get(map, "POPOPrivKey")));
		
		add(map, "ProofOfPossession", choiceType);
	}
	
	
	/**
	 * Builds the request chain, then the helper types the CMP bodies need: PKIPublicationInfo,
	 * EncryptedValue with PKIArchiveOptions, CRMFCertId and EncKeyWithID. CertReqMessages, a
	 * SEQUENCE OF CertReqMsg, is what the ir, cr, kur, krr and ccr body alternatives fetch.
	 */
	private void addCertReqMsgType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		addCertRequestType(map);
		addProofOfPossessionType(map);
		
		SequenceType seqType = new SequenceType();
		
		seqType.add("certReq", get(map, "CertRequest"));
		seqType.add("popo", get(map, "ProofOfPossession"), true);
		SequenceOfType seqofType = new SequenceOfType(get(map, "AttributeTypeAndValue"), 1);
		seqType.add("regInfo", seqofType, true);
		
		add(map, "CertReqMsg", seqType);
		
		seqofType = new SequenceOfType(seqType, 1);
		
		add(map, "CertReqMessages", seqofType);
		
		addPKIPublicationInfoType(map);
		addPKIArchiveOptionsType(map);
		addCRMFCertIdType(map);
		addEncKeyWithIDType(map);
	}
	
	/**
	 * SinglePubInfo is wrapped in a local SEQUENCE OF that serves as the pubInfos field, which
	 * takes the true flag.
	 */
	private void addPKIPublicationInfoType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("pubMethod", IntegerType.getInstance());
		seqType.add("pubLocation", get(map, "GeneralName"), true);

		add(map, "SinglePubInfo", seqType);
		
		SequenceOfType seqofType = new SequenceOfType(seqType, 1);
		
		seqType = new SequenceType();
		seqType.add("action", IntegerType.getInstance());
		seqType.add("pubInfos", seqofType, true);
		
		add(map, "PKIPublicationInfo", seqType);
	}
	
	/**
	 * EncryptedValue is registered here and fetched again by CertifiedKeyPair; EncryptedKey
	 * chooses between that sequence and a tagged EnvelopedData.
	 */
	private void addPKIArchiveOptionsType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("intendedAlg", new TaggedType(128, 0, true, get(map, "AlgorithmIdentifier")), true);
		seqType.add("symmAlg", new TaggedType(128, 1, true, get(map, "AlgorithmIdentifier")), true);
		seqType.add("encSymmKey", new TaggedType(128, 2, true, BitStringType.getInstance()), true);
		seqType.add("keyAlg", new TaggedType(128, 3, true, get(map, "AlgorithmIdentifier")), true);
		seqType.add("valueHint", new TaggedType(128, 4, true, OctetStringType.getInstance()), true);
		seqType.add("encValue", BitStringType.getInstance());
		
		add(map, "EncryptedValue", seqType);
		
		ChoiceType choiceType = new ChoiceType();
		choiceType.add("encryptedValue", seqType);
		choiceType.add("envelopedData", new TaggedType(128, 0, true, get(map, "EnvelopedData")));
		
		add(map, "EncryptedKey", choiceType);
		
		choiceType = new ChoiceType();
		choiceType.add("encryptedPrivKey",
				new TaggedType(128, 0, false, get(map, "EncryptedKey")));
		choiceType.add("keyGenParameters",
				new TaggedType(128, 1, true, OctetStringType.getInstance()));
		choiceType.add("archiveRemGenPrivKey",
				new TaggedType(128, 2, true, BooleanType.getInstance()));
		
		add(map, "PKIArchiveOptions", choiceType);	
	}
	
	private void addCRMFCertIdType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("issuer", get(map, "GeneralName"));
		seqType.add("serialNumber", IntegerType.getInstance());
		
		add(map, "CRMFCertId", seqType);
	}
	
	/**
	 * PrivateKeyInfo is registered and embedded in EncKeyWithID; the identifier choice between a
	 * UTF8String and GeneralName has no name of its own.
	 */
	private void addEncKeyWithIDType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("version", IntegerType.getInstance());
		seqType.add("privateKeyAlgorithm", get(map, "AlgorithmIdentifier"));
		seqType.add("privateKey", OctetStringType.getInstance());
		seqType.add("attributes", new TaggedType(128, 0, true, get(map, "Attributes")), true);
		
		add(map, "PrivateKeyInfo", seqType);
		
		ChoiceType choiceType = new ChoiceType();
		choiceType.add("string", UTF8StringType.getInstance());
		choiceType.add("generalName", get(map, "GeneralName"));
		
		seqType = new SequenceType();
		seqType.add("privateKey", get(map, "PrivateKeyInfo"));
		seqType.add("identifier", choiceType, true);
		
		add(map, "EncKeyWithID", seqType);
	}
	
	/**
	 * A one-alternative choice over Certificate, fetched by the response, key-recovery,
	 * announcement and PKIMessage types.
	 */
	private void addCMPCertificateType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		ChoiceType choiceType = new ChoiceType();
		choiceType.add("x509v3PKCert", get(map, "Certificate"));
		
		add(map, "CMPCertificate", choiceType);
	}
	
	/**
	 * InfoTypeAndValue is registered because GenMsgContent fetches it; generalInfo wraps a local
	 * SEQUENCE OF it. The header fields after recipient all take the true flag and are tagged 0 to
	 * 8, with false as the third argument.
	 */
	private void addPKIHeaderType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("infoType", ObjectIdentifierType.getInstance());
		seqType.add("infoValue", AnyType.getInstance(), true);
		
		add(map, "InfoTypeAndValue", seqType);
		
		SequenceOfType seqofType = new SequenceOfType(seqType, 1);
		
		seqType = new SequenceType();
		
		seqType.add("pvno", IntegerType.getInstance());
		seqType.add("sender", get(map, "GeneralName"));
		seqType.add("recipient", get(map, "GeneralName"));
		seqType.add("messageTime", new TaggedType(128, 0, false, GeneralizedTimeType.getInstance()), true);
		seqType.add("protectionAlg", new TaggedType(128, 1, false, get(map, "AlgorithmIdentifier")), true);
		seqType.add("senderKID", new TaggedType(128, 2, false, OctetStringType.getInstance()), true);
		seqType.add("recipKID", new TaggedType(128, 3, false, OctetStringType.getInstance()), true);
		seqType.add("transactionID", new TaggedType(128, 4, false, OctetStringType.getInstance()), true);
		seqType.add("senderNonce", new TaggedType(128, 5, false, OctetStringType.getInstance()), true);
		seqType.add("recipNonce", new TaggedType(128, 6, false, OctetStringType.getInstance()), true);
		seqType.add("freeText", new TaggedType(128, 7, false, get(map, "PKIFreeText")), true);
		seqType.add("generalInfo", new TaggedType(128, 8, false, seqofType), true);
		
		add(map, "PKIHeader", seqType);
	}
	
	private void addPOPODecKeyChallContentType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("owf", get(map, "AlgorithmIdentifier"), true);
		seqType.add("witness", OctetStringType.getInstance());
		seqType.add("challenge", OctetStringType.getInstance());
		
		add(map, "Challenge", seqType);
		
		SequenceOfType seqofType = new SequenceOfType(seqType);
		
		add(map, "POPODecKeyChallContent", seqofType);
	}
	
	private void addPOPODecKeyRespContentType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceOfType seqofType = new SequenceOfType(IntegerType.getInstance());
		
		add(map, "POPODecKeyRespContent", seqofType);
	}
	
	/**
	 * Needs CMPCertificate, EncryptedValue and PKIPublicationInfo, so addPKIBodyType calls it
	 * after addCertReqMsgType and addCMPCertificateType have run.
	 */
	private void addCertifiedKeyPairType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		ChoiceType choiceType = new ChoiceType();
		
		choiceType.add("certificate", new TaggedType(128, 0, false, get(map, "CMPCertificate")));
		choiceType.add("encryptedCert", new TaggedType(128, 1, false, get(map, "EncryptedValue")));
		
		add(map, "CertOrEncCert", choiceType);
		
		SequenceType seqType = new SequenceType();
		
		seqType.add("certOrEncCert", choiceType);
		seqType.add("privateKey", new TaggedType(128, 0, false, get(map, "EncryptedValue")), true);
		seqType.add("publicationInfo", new TaggedType(128, 1, false, get(map, "PKIPublicationInfo")), true);
		
		add(map, "CertifiedKeyPair", seqType);
	}
	
	/**
	 * CertResponse embeds CertifiedKeyPair; caPubs wraps a SEQUENCE OF CMPCertificate under tag 1,
	 * and response is a separate SEQUENCE OF CertResponse.
	 */
	private void addCertRepMessageType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("certReqId", IntegerType.getInstance());
		seqType.add("status", get(map, "PKIStatusInfo"));
		seqType.add("certifiedKeyPair", get(map, "CertifiedKeyPair"), true);
		seqType.add("rspInfo", OctetStringType.getInstance(), true);
		
		add(map, "CertResponse", seqType);
		
		SequenceOfType seqOfType = new SequenceOfType(get(map, "CMPCertificate"), 1);
		seqType = new SequenceType();
		
		seqType.add("caPubs", new TaggedType(128, 1, false, seqOfType), true);
		seqOfType = new SequenceOfType(get(map, "CertResponse"));
		seqType.add("response", seqOfType);
		
		add(map, "CertRepMessage", seqType);
	}
	
	private void addKeyRecRepContentType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("status", get(map, "PKIStatusInfo"));
		seqType.add("newSigCert", new TaggedType(128, 0, false, get(map, "CMPCertificate")), true);
		SequenceOfType seqOfType = new SequenceOfType(get(map, "CMPCertificate"), 1);
		
		seqType.add("caCerts", new TaggedType(128, 1, false, seqOfType), true);
		seqOfType = new SequenceOfType(get(map, "CertifiedKeyPair"), 1);
		seqType.add("keyPairHist", new TaggedType(128, 2, false, seqOfType), true);
		
		add(map, "KeyRecRepContent", seqType);
	}
	
	/**
	 * RevDetails reuses CertTemplate from the request builders, and its crlEntryDetails field is
	 * the shared Extensions list.
	 */
	private void addRevReqContentType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("certDetails", get(map, "CertTemplate"));
		seqType.add("crlEntryDetails", get(map, "Extensions"), true);
		
		add(map, "RevDetails", seqType);
		
		SequenceOfType seqOfType = new SequenceOfType(seqType);
		
		add(map, "RevReqContent", seqOfType);
	}
	
	/**
	 * All three lists are new SEQUENCE OF objects; revCerts and crls are tagged 0 and 1.
	 */
	private void addRevRepContentType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		SequenceOfType seqOfType = new SequenceOfType(get(map, "PKIStatusInfo"), 1);
		seqType.add("status", seqOfType);
		
		seqOfType = new SequenceOfType(get(map, "CRMFCertId"), 1);
		
		seqType.add("revCerts", new TaggedType(128, 0, false, seqOfType), true);
		
		seqOfType = new SequenceOfType(get(map, "CertificateList"), 1);
		
		seqType.add("crls", new TaggedType(128, 1, false, seqOfType), true);
		
		add(map, "RevRepContent", seqType);
	}
	
	/**
	 * All three fields share the one CMPCertificate choice.
	 */
	private void addCAKeyUpdAnnContentType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("oldWithNew", get(map, "CMPCertificate"));
		seqType.add("newWithOld", get(map, "CMPCertificate"));
		seqType.add("newWithNew", get(map, "CMPCertificate"));
		
		add(map, "CAKeyUpdAnnContent", seqType);
	}
	
	private void addRevAnnContentType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("status", IntegerType.getInstance());
		seqType.add("certId", get(map, "CRMFCertId"));
		seqType.add("willBeRevokedAt", GeneralizedTimeType.getInstance());
		seqType.add("badSinceDate", GeneralizedTimeType.getInstance());
		seqType.add("crlDetails", get(map, "Extensions"), true);
		
		add(map, "RevAnnContent", seqType);
	}
	
	/**
	 * CMPCertStatus is registered by name and also wrapped as CertConfirmContent.
	 */
	private void addCMPCertStatusType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("certHash", OctetStringType.getInstance());
		seqType.add("certReqId", IntegerType.getInstance());
		seqType.add("statusInfo", get(map, "PKIStatusInfo"), true);
		
		add(map, "CMPCertStatus", seqType);
		
		SequenceOfType seqOfType = new SequenceOfType(seqType);
		
		add(map, "CertConfirmContent", seqOfType);
	}
	
	/**
	 * Reuses PKIStatusInfo and PKIFreeText from the TSP group.
	 */
	private void addErrorMsgContentType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("pKIStatusInfo", get(map, "PKIStatusInfo"));
		seqType.add("errorCode", IntegerType.getInstance(), true);
		seqType.add("errorDetails", get(map, "PKIFreeText"), true);
		
		add(map, "ErrorMsgContent", seqType);
	}
	
	/**
	 * One SEQUENCE OF InfoTypeAndValue is registered as both GenMsgContent and GenRepContent.
	 */
	private void addGenMsgContentType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceOfType seqOfType = new SequenceOfType(get(map, "InfoTypeAndValue"));
		
		add(map, "GenMsgContent", seqOfType);
		add(map, "GenRepContent", seqOfType);
	}
	
	/**
	 * Each item sequence is registered and wrapped in its own SEQUENCE OF.
	 */
	private void addPollReqContentType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("certReqId", IntegerType.getInstance());
		
		add(map, "PollReqContentItem", seqType);
		
		SequenceOfType seqOfType = new SequenceOfType(seqType);
		
		add(map, "PollReqContent", seqOfType);
		
		seqType = new SequenceType();
		
		seqType.add("certReqId", IntegerType.getInstance());
		seqType.add("checkAfter", IntegerType.getInstance());
		seqType.add("reason", get(map, "PKIFreeText"), true);
		
		add(map, "PollRepContentItem", seqType);
		
		seqOfType = new SequenceOfType(seqType);
		
		add(map, "PollRepContent", seqOfType);
	}
	
	/**
	 * Registers each body content type, then assembles PKIBody as a choice of 27 alternatives
	 * tagged 0 to 26 in order, each with false as the third argument. Several alternatives share
	 * one object: ir, cr, kur, krr and ccr wrap CertReqMessages, and ip, cp, kup and ccp wrap
	 * CertRepMessage.
	 */
	private void addPKIBodyType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		addPOPODecKeyChallContentType(map);
		addPOPODecKeyRespContentType(map);
		addCertifiedKeyPairType(map);
		addCertRepMessageType(map);
		addKeyRecRepContentType(map);
		addRevReqContentType(map);
		addRevRepContentType(map);
		addCAKeyUpdAnnContentType(map);
		addRevAnnContentType(map);
		addCMPCertStatusType(map);
		addErrorMsgContentType(map);
		addGenMsgContentType(map);
		addPollReqContentType(map);
		
		SequenceOfType seqOfType = new SequenceOfType(get(map, "CertificateList"));
		
		add(map, "CRLAnnContent", seqOfType);
		
		ChoiceType choiceType = new ChoiceType();
		
		choiceType.add("ir", new TaggedType(128, 0, false, get(map, "CertReqMessages")));
		choiceType.add("ip", new TaggedType(128, 1, false, get(map, "CertRepMessage")));
		choiceType.add("cr", new TaggedType(128, 2, false, get(map, "CertReqMessages")));
		choiceType.add("cp", new TaggedType(128, 3, false, get(map, "CertRepMessage")));
		choiceType.add("p10cr", new TaggedType(128, 4, false, get(map, "CertificationRequest")));
		choiceType.add("popdecc", new TaggedType(128, 5, false, get(map, "POPODecKeyChallContent")));
		choiceType.add("popdecr", new TaggedType(128, 6, false, get(map, "POPODecKeyRespContent")));
		choiceType.add("kur", new TaggedType(128, 7, false, get(map, "CertReqMessages")));
		choiceType.add("kup", new TaggedType(128, 8, false, get(map, "CertRepMessage")));
		choiceType.add("krr", new TaggedType(128, 9, false, get(map, "CertReqMessages")));
		choiceType.add("krp", new TaggedType(128, 10, false, get(map, "KeyRecRepContent")));
		choiceType.add("rr", new TaggedType(128, 11, false, get(map, "RevReqContent")));
		choiceType.add("rp", new TaggedType(128, 12, false, get(map, "RevRepContent")));
		choiceType.add("ccr", new TaggedType(128, 13, false, get(map, "CertReqMessages")));
		choiceType.add("ccp", new TaggedType(128, 14, false, get(map, "CertRepMessage")));
		choiceType.add("ckuann", new TaggedType(128, 15, false, get(map, "CAKeyUpdAnnContent")));
		choiceType.add("cann", new TaggedType(128, 16, false, get(map, "CMPCertificate")));
		choiceType.add("rann", new TaggedType(128, 17, false, get(map, "RevAnnContent")));
		choiceType.add("crlann", new TaggedType(128, 18, false, get(map, "CRLAnnContent")));
		choiceType.add("pkiconf", new TaggedType(128, 19, false, NullType.getInstance()));
		choiceType.add("nested", new TaggedType(128, 20, false, AnyType.getInstance()));
		choiceType.add("genm", new TaggedType(128, 21, false, get(map, "GenMsgContent")));
		choiceType.add("genp", new TaggedType(128, 22, false, get(map, "GenRepContent")));
		choiceType.add("error", new TaggedType(128, 23, false, get(map, "ErrorMsgContent")));
		choiceType.add("certConf", new TaggedType(128, 24, false, get(map, "CertConfirmContent")));
		choiceType.add("pollReq", new TaggedType(128, 25, false, get(map, "PollReqContent")));
		choiceType.add("pollRep", new TaggedType(128, 26, false, get(map, "PollRepContent")));
		
		add(map, "PKIBody", choiceType);
	}
	
	/**
	 * PKIMessage and ProtectedPart are separate sequences that embed the same PKIHeader and
	 * PKIBody objects; PKIMessages is a SEQUENCE OF PKIMessage. addOOBCertHashType needs
	 * CRMFCertId, registered earlier by addCertReqMsgType.
	 */
	private void addCMPType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		addCertReqMsgType(map);
		addCMPCertificateType(map);
		addPKIHeaderType(map);
		addPKIBodyType(map);
		addOOBCertHashType(map);
		SequenceType seqType = new SequenceType();
		
		seqType.add("header", get(map, "PKIHeader"));
		seqType.add("body", get(map, "PKIBody"));
		seqType.add("protection", 
				new TaggedType(128, 0, false, BitStringType.getInstance()), 
				true);
		SequenceOfType seqOfType = new SequenceOfType(get(map, "CMPCertificate"), 1);
		seqType.add("extraCerts", 
				new TaggedType(128, 1, false, seqOfType), 
				true);
		
		add(map, "PKIMessage", seqType);
		
		seqOfType = new SequenceOfType(seqType, 1);
		add(map, "PKIMessages", seqOfType);
		
		seqType = new SequenceType();
		seqType.add("header", get(map, "PKIHeader"));
		seqType.add("body", get(map, "PKIBody"));
		add(map, "ProtectedPart", seqType);
	}
	
	private void addOOBCertHashType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("hashAlg", new TaggedType(128, 0, false, get(map, "AlgorithmIdentifier")), true);
		seqType.add("certId", new TaggedType(128, 1, false, get(map, "CRMFCertId")), true);
		seqType.add("hashVal", BitStringType.getInstance());

		add(map, "OOBCertHash", seqType);
	}
	
	/**
	 * MacData embeds the DigestInfo from the algorithm group and gives iterations an Integer 1
	 * value.
	 */
	private void addMacDataType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("mac", get(map, "DigestInfo"));
		seqType.add("macSalt", OctetStringType.getInstance());
		seqType.add("iterations", IntegerType.getInstance(), new Integer(1L));
		
		add(map, "MacData", seqType);
	}
	
	/**
	 * PFX and AuthenticatedSafe both embed ContentInfo, which is why addPKCS12Type runs after
	 * addContentInfoType in init.
	 */
	private void addPFXType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("version", IntegerType.getInstance());
		seqType.add("authSafe", get(map, "ContentInfo"));
		seqType.add("macData", get(map, "MacData"), true);
		
		add(map, "PFX", seqType);
		
		SequenceOfType seqOfType = new SequenceOfType(get(map, "ContentInfo"));
		
		add(map, "AuthenticatedSafe", seqOfType);
		
		seqType = new SequenceType();
		
		seqType.add("salt", OctetStringType.getInstance());
		seqType.add("iterations", IntegerType.getInstance());
		
		add(map, "Pkcs-12PbeParams", seqType);
	}
	
	/**
	 * bagValue is ANY inside a tag, so path lookups stop at SafeBag.bagValue.0; bagAttributes is a
	 * new SET OF Attribute.
	 */
	private void addSafeBagType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("bagId", ObjectIdentifierType.getInstance());
		seqType.add("bagValue", new TaggedType(128, 0, false, AnyType.getInstance()));
		seqType.add("bagAttributes", new SetOfType(get(map, "Attribute")), true);
		
		add(map, "SafeBag", seqType);
		
		SequenceOfType seqOfType = new SequenceOfType(seqType);
		
		add(map, "SafeContents", seqOfType);
	}

	private void addEncryptedPrivateKeyInfoType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("encryptionAlgorithm", get(map, "AlgorithmIdentifier"));
		seqType.add("encryptedData", OctetStringType.getInstance());
		
		add(map, "EncryptedPrivateKeyInfo", seqType);
	}
	
	/**
	 * CertBag, CRLBag and SecretBag are InstanceOfType maps keyed by dotted-number strings, each
	 * with an "other" entry mapped to ANY; SecretBag has only that entry.
	 */
	private void addCertBagType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		InstanceOfType type = new InstanceOfType();
		type.add("1.2.840.113549.1.9.22.1", OctetStringType.getInstance());
		type.add("1.2.840.113549.1.9.22.2", IA5StringType.getInstance());
		type.add("other", AnyType.getInstance());
		
		add(map, "CertBag", type);
	}
	
	private void addCRLBagType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		InstanceOfType type = new InstanceOfType();
		type.add("1.2.840.113549.1.9.23.1", OctetStringType.getInstance());
		type.add("other", AnyType.getInstance());

		add(map, "CRLBag", type);
	}
	
	private void addSecretBagType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		InstanceOfType type = new InstanceOfType();
		type.add("other", AnyType.getInstance());

		add(map, "SecretBag", type);
	}
	
	private void addPKCS12Type(HashMap<String, ASN1Type> map) throws ASN1Exception {
		addMacDataType(map);
		addPFXType(map);
		addSafeBagType(map);
		addEncryptedPrivateKeyInfoType(map);
		addCertBagType(map);
		addCRLBagType(map);
		addSecretBagType(map);
		addECPrivateKeyType(map);
	}
	
	/**
	 * The unnamed privateKey choice offers an Integer alternative named sm2 and an OctetString
	 * named other; parameters wraps EcpkParameters from the algorithm group under tag 0.
	 */
	private void addECPrivateKeyType(HashMap<String, ASN1Type> map) throws ASN1Exception {
		ChoiceType choiceType = new ChoiceType();
		choiceType.add("sm2", IntegerType.getInstance());
		choiceType.add("other", OctetStringType.getInstance());
		
		SequenceType seqType = new SequenceType();
		
		seqType.add("version", IntegerType.getInstance());
		seqType.add("privateKey", choiceType);
		seqType.add("parameters", new TaggedType(128, 0, false, get(map, "EcpkParameters")), true);
		seqType.add("publicKey", new TaggedType(128, 1, false, BitStringType.getInstance()), true);
		
		add(map, "ECPrivateKey", seqType);
	}
	
	/**
	 * The salt choice has no name and is reached as PBKDF2-params.salt. prf gets a Sequence value
	 * in AlgorithmIdentifier's shape holding an object identifier and a Null, built the same way
	 * as the RSA parameter defaults. The cast requires AlgorithmIdentifier to be the SequenceType
	 * registered by the X.509 group.
	 */
	private void addPBKDF2Type(HashMap<String, ASN1Type> map) throws ASN1Exception {
		ChoiceType choiceType = new ChoiceType();
		
		choiceType.add("specified", OctetStringType.getInstance());
		choiceType.add("otherSource", get(map, "AlgorithmIdentifier"));
		
		Sequence seq = new Sequence((SequenceType)get(map, "AlgorithmIdentifier"));
		seq.add(new ObjectIdentifier("1.2.840.113549.2.7"));
		seq.add(Null.getInstance());
		
		SequenceType seqType = new SequenceType();
		
		seqType.add("salt", choiceType);
		seqType.add("iterationCount", IntegerType.getInstance());
		seqType.add("keyLength", IntegerType.getInstance(), true);
		seqType.add("prf", get(map, "AlgorithmIdentifier"), seq);
		
		add(map, "PBKDF2-params", seqType);		
	}
	
	private void addPBES1Type(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		seqType.add("salt", OctetStringType.getInstance());
		seqType.add("iterationCount", IntegerType.getInstance());
		
		add(map, "PBEParameter", seqType);		
	}
	
	private void addPBES2Type(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("keyDerivationFunc", get(map, "AlgorithmIdentifier"));
		seqType.add("encryptionScheme", get(map, "AlgorithmIdentifier"));	

		add(map, "PBES2-params", seqType);
	}
	
	private void addPBMAC1Type(HashMap<String, ASN1Type> map) throws ASN1Exception {
		SequenceType seqType = new SequenceType();
		
		seqType.add("keyDerivationFunc", get(map, "AlgorithmIdentifier"));
		seqType.add("messageAuthScheme", get(map, "AlgorithmIdentifier"));	

		add(map, "PBMAC1-params", seqType);
	}
	
	/**
	 * The four PKCS#5 builders do not depend on one another and only need AlgorithmIdentifier.
	 */
	private void addPKCS5Type(HashMap<String, ASN1Type> map) throws ASN1Exception {
		addPBKDF2Type(map);
		addPBES1Type(map);
		addPBES2Type(map);
		addPBMAC1Type(map);
	}
}
