/*
 * Models one certificate or CRL extension as an ASN.1 sequence of identifier, critical flag and
 * octet-string value, checked against the registered "Extension" type. An instance wraps an
 * already parsed Sequence, or decodes DER bytes through decode, or is built from an OID string, a
 * flag and either raw value bytes or an ExtensionObject that is encoded into the octet string.
 * getOid and getExtensionValue read the first and last elements. Two parallel OID chains then
 * interpret the value: getExtensionType names the ASN.1 type for an OID or returns null, and
 * getExtensionObject decodes the inner bytes into the matching ExtensionObject subclass or throws.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1Type;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitStringType;
import net.belrerix.pki.encoding.asn1.EnumeratedType;
import net.belrerix.pki.encoding.asn1.GeneralizedTimeType;
import net.belrerix.pki.encoding.asn1.IntegerType;
import net.belrerix.pki.encoding.asn1.NullType;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.OctetStringType;
import net.belrerix.pki.encoding.asn1.PrintableStringType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.UTF8StringType;
import net.belrerix.pki.encoding.asn1.pki.ocsp.AcceptableResponsesExtension;
import net.belrerix.pki.encoding.asn1.pki.ocsp.CrlIDExtension;
import net.belrerix.pki.encoding.asn1.pki.ocsp.PreferredSignatureAlgorithmsExtension;
import net.belrerix.pki.encoding.asn1.pki.ocsp.ServiceLocatorExtension;
import net.belrerix.pki.encoding.asn1.pmi.AAControlsExtension;
import net.belrerix.pki.encoding.asn1.pmi.TargetInformationExtension;

/**
 * <pre>
 * Extension ::= SEQUENCE {
 *      extnID      OBJECT IDENTIFIER,
 *      critical    BOOLEAN DEFAULT FALSE,
 *      extnValue   OCTET STRING  }
 * </pre>
 */
public final class Extension {

    /**
     * Declared before type because static fields initialize in textual order, and type is looked
     * up through manager.
     */
    private static final ASN1TypeManager manager = ASN1TypeManager.getInstance();
    /**
     * Shared by every constructor and by getASN1Type. The cast requires the registry's "Extension"
     * entry to be a SequenceType.
     */
    private static final SequenceType type = (SequenceType) manager.get("Extension");

    /**
     * Every getter reads from this sequence, so they all rely on its element order: identifier
     * first, value last.
     */
    private Sequence seq;


    public Extension(final Sequence seq) throws PkiException {
        // A sequence that does not fit the Extension type is rejected before it is stored, so the
        // getters can cast elements without further checks.
        if (!type.match(seq)) {
            throw new PkiException("not Extension");
        }
        this.seq = seq;
    }

    private Extension(final byte[] data) throws PkiException {
        // Parsing against the shared type means malformed bytes surface here as PkiException
        // rather than later in a getter.
        this.seq = (Sequence) ASN1Object.decode(data, type);
    }

    public static Extension decode(final byte[] data) throws PkiException {
        return new Extension(data);
    }

    public Extension(final String oid, final boolean isCritical, final byte[] extValue) throws PkiException {
        // Elements are added in the order the Extension type lists them: identifier, flag, value.
        this.seq = new Sequence(type);
        this.seq.add(new ObjectIdentifier(oid));
        // The critical flag is written in both cases, so a sequence built here has three elements,
        // while a decoded one may have only two under DEFAULT FALSE.
        if (isCritical) {
            this.seq.add(net.belrerix.pki.encoding.asn1.Boolean.True);
        } else {
            this.seq.add(net.belrerix.pki.encoding.asn1.Boolean.False);
        }
        // The bytes are stored unchanged as the inner value; nothing here checks them against the
        // type that getExtensionType would give for oid.
        this.seq.add(new OctetString(extValue));
    }


    /**
     * Same layout as the byte-array constructor, but the inner value comes from extObject.encode,
     * so any exception from that call leaves no instance.
     */
    public Extension(final String oid, final boolean isCritical, final ExtensionObject extObject) throws PkiException {
        this.seq = new Sequence(type);
        this.seq.add(new ObjectIdentifier(oid));
        if (isCritical) {
            this.seq.add(net.belrerix.pki.encoding.asn1.Boolean.True);
        } else {
            this.seq.add(net.belrerix.pki.encoding.asn1.Boolean.False);
        }
        // Nothing ties extObject's class to oid. The caller must pair them correctly, because
        // getExtensionObject later picks the decoder by oid alone.
        this.seq.add(new OctetString(extObject.encode()));
    }

    public String getOid() throws PkiException {
        // The identifier is the first element whether or not critical is present.
        return ((ObjectIdentifier) this.seq.get(0)).getString();
    }

    /**
     * critical is looked up by name because a decoded extension may omit it under DEFAULT FALSE;
     * in that case get returns that default.
     */
    public boolean isCritical() throws PkiException {
        final ASN1Object obj = this.seq.get("critical");
        // A null lookup result is treated as a malformed extension and reported by exception, not
        // read as false.
        if (obj == null) {
            throw new PkiException("bad Extension,not critical");
        }
        return ((net.belrerix.pki.encoding.asn1.Boolean) obj).isTrue();
    }

    public byte[] getExtensionValue() throws PkiException {
        // Reading the last element instead of a fixed index finds the value both in a
        // three-element sequence and in a two-element one where critical was omitted.
        final OctetString oct = (OctetString) this.seq.get(this.seq.size() - 1);
        return oct.getValue();
    }

    public Sequence getASN1Object() throws PkiException {
        return this.seq;
    }

    /**
     * 提供一个oid，返回一个ASN.1类型.该方法不支持所有ASN.1类型，而仅提供一扩展类型，如果找不到该类型，返回null.
     *
     * @param oid 扩展oid
     * @return 对应ASN.1类型，如果找不到，返回null
     */
    public static ASN1Type getExtensionType(final String oid) {
        if (oid.equals(AUTHORITY_KEYIDENTIFIER_OID)) {
            return manager.get("AuthorityKeyIdentifier");
        } else if (oid.equals(SUBJECT_KEYIDENTIFIER_OID) || oid.equals(OCSP_NONCE_OID) || oid.equals(AC_AUDITIDENTITY_OID)) {
            // Three unrelated identifiers share one branch because each value is a bare OCTET
            // STRING.
            return OctetStringType.getInstance();
        } else if (oid.equals(KEYUSAGE_OID)) {
            // Key usage resolves to a plain BIT STRING type here; getExtensionObject pairs it with
            // NamedBitStringExtension.
            return BitStringType.getInstance();
        } else if (oid.equals(PRIVATEKEY_USAGEPERIOD_OID)) {
            return manager.get("PrivateKeyUsagePeriod");
        } else if (oid.equals(CERTPOLICIES_OID)) {
            return manager.get("CertificatePolicies");
        } else if (oid.equals(POLICYMAPPINGS_OID)) {
            return manager.get("PolicyMappings");
        } else if (oid.equals(SUBJECT_ALTNAME_OID)) {
            // Subject and issuer alternative names, and certificate issuer further down, all
            // resolve to the same GeneralNames type.
            return manager.get("GeneralNames");
        } else if (oid.equals(ISSUER_ALTNAME_OID)) {
            return manager.get("GeneralNames");
        } else if (oid.equals(SUBJECT_DIRECTORY_ATTRIBUTES_OID)) {
            return manager.get("SubjectDirectoryAttributes");
        } else if (oid.equals(BASIC_CONSTRAINTS_OID)) {
            return manager.get("BasicConstraints");
        } else if (oid.equals(NAME_CONSTRAINTS_OID)) {
            return manager.get("NameConstraints");
        } else if (oid.equals(POLICY_CONSTRAINTS_OID)) {
            return manager.get("PolicyConstraints");
        } else if (oid.equals(CRLDISTRIBUTIONPOINTS_OID)) {
            return manager.get("CRLDistributionPoints");
        } else if (oid.equals(EXTKEYUSAGE_OID)) {
            // This is the same registry name that ExtKeyUsageExtension uses for its static type,
            // so both come from one registry lookup.
            return manager.get("ExtKeyUsageSyntax");
        } else if (oid.equals(INHIBIT_ANYPOLICY_OID) || oid.equals(CRLNUMBER_OID) || oid.equals(DELTACRLINDICATOR_OID)) {
            // Each of these three identifiers carries a single INTEGER, as do the two SGP CRL
            // number identifiers further down.
            return IntegerType.getInstance();
        } else if (oid.equals(FRESHESTCRL_OID)) {
            // The freshest-CRL value has the same structure as CRL distribution points, so that
            // type is reused.
            return manager.get("CRLDistributionPoints");
        } else if (oid.equals(ISSUINGDISTRIBUTIONPOINT_OID)) {
            return manager.get("IssuingDistributionPoint");
        } else if (oid.equals(CRLREASONS_OID)) {
            return EnumeratedType.getInstance();
        } else if (oid.equals(CERTIFICATEISSUER_OID)) {
            return manager.get("GeneralNames");
        } else if (oid.equals(HOLDINSTRUCTION_CODE_OID)) {
            return ObjectIdentifierType.getInstance();
        } else if (oid.equals(INVALID_DATE_OID) || oid.equals(OCSP_ARCHIVE_CUTOFF_OID)) {
            // Both dates resolve to GeneralizedTime, unlike the SGP expiration date below, which
            // uses the Time type.
            return GeneralizedTimeType.getInstance();
        } else if (oid.equals(AUTHORITYINFOACCESS_OID)) {
            return manager.get("AuthorityInfoAccessSyntax");
        } else if (oid.equals(SUBJECTINFOACCESS_OID)) {
            return manager.get("SubjectInfoAccessSyntax");
        } else if (oid.equals(SUBJECTINFOACCESS_OID)) {
            return manager.get("SubjectInfoAccessSyntax");
        } else if (oid.equals(BELRERIX_PREV_CERT_THUMBPRINT_OID)) {
            return manager.get("BelrerixPrevCertThumbPrint");
        } else if (oid.equals(BELRERIX_ZHLTAX_TAXPAYERCODE_OID) || oid.equals(BELRERIX_ZHLTAX_CORPORATECODE_OID) || oid.equals(BELRERIX_ZHLTAX_REVENUECODE_OID)
                || oid.equals(BELRERIX_PREV_CERT_THUMBPRINT2_OID) || oid.equals(BELRERIX_CERT_SOURCE_OID)
                || oid.equals(BELRERIX_ENTITYUNIQUEID_OID) || oid.equals(BELRERIX_USERCERTSERVICEID_OID)) {
            // Seven private-arc identifiers resolve to UTF8String. Adding another string-valued
            // identifier means extending this condition and the matching one in
            // getExtensionObject.
            return UTF8StringType.getInstance();
        } else if (oid.equals(OCSP_NOCHECK_OID) || oid.equals(OCSP_EXTENDED_REVOKED_OID) || oid.equals(NOREVAVAIL_OID)) {
            // All three of these extensions carry an ASN.1 NULL as their value.
            return NullType.getInstance();
        } else if (oid.equals(SMIME_CAPABILITIES_OID)) {
            return manager.get("SMIMECapabilities");
        } else if (oid.equals(OCSP_CRLID_OID)) {
            return manager.get("OCSPCrlID");
        } else if (oid.equals(OCSP_ACCRPTABLERESPONSE_OID)) {
            return manager.get("OCSPAcceptableResponses");
        } else if (oid.equals(OCSP_SERVICE_LOCATOR_OID)) {
            return manager.get("OCSPServiceLocator");
        } else if (oid.equals(OCSP_PREFERRED_SIGNATURE_ALGORITHMS_OID)) {
            return manager.get("OCSPPreferredSignatureAlgorithms");
        } else if (oid.equals(BELRERIX_ENTERPRISEID_ITEMS_OID) || oid.equals(BELRERIX_IDENTIFY_ITEMS_OID)) {
            return manager.get("BelrerixIdentificationItems");
        } else if (oid.equals(SGP_TOTALPARTIALCRLNUMBER_OID) || oid.equals(SGP_PARTIALCRLNUMBER_OID)) {
            return IntegerType.getInstance();
        } else if (oid.equals(SGP_EXPIRATIONDATE_OID)) {
            // Unlike the other branches, this type comes from Time's own accessor rather than from
            // the registry or a type singleton.
            return Time.getASN1Type();
        } else if (oid.equals(ICREGISTERATIONNUMBER_OID) || oid.equals(INSURANCENUMBER_OID)
                || oid.equals(ORGANIZATIONCODE_OID) || oid.equals(TAXATIONNUMBER_OID)) {
            // Four identifiers from the 1.2.156.10260.4.1 arc resolve to PrintableString.
            // IDENTITYCODE_OID, from the same arc, is not listed and falls through to null.
            return PrintableStringType.getInstance();
        } else if (oid.equals(TARGETINFOMATION_OID) || oid.equals(PROXYING_OID)) {
            // AC_PROXYING_OID has the same string value as PROXYING_OID, so it also matches this
            // branch. TARGETINFOMATION_OID shares the "ProxyInfo" type.
            return manager.get("ProxyInfo");
        } else if (oid.equals(AACONTROLS_OID)) {
            return manager.get("AAControls");
        }
        // Reached for any OID without a branch, for example BELRERIX_ETAX_TAXCODE_OID, so callers
        // must handle null.
        return null;
    }

    public ExtensionObject getExtensionObject() throws PkiException {
        final String oid = this.getOid();
        // The octet string's content is passed on unchanged, and each decode parses it against its
        // own type.
        byte[] extValue = this.getExtensionValue();

        if (oid.equals(AUTHORITY_KEYIDENTIFIER_OID)) {
            return AuthorityKeyIdentifierExtension.decode(extValue);
        } else if (oid.equals(SUBJECT_KEYIDENTIFIER_OID) || oid.equals(OCSP_NONCE_OID) || oid.equals(AC_AUDITIDENTITY_OID)) {
            // Subject key identifier, OCSP nonce and audit identity all decode through the generic
            // octet string wrapper, matching the type they share above.
            return OctetStringExtension.decode(extValue);
        } else if (oid.equals(KEYUSAGE_OID)) {
            return NamedBitStringExtension.decode(extValue);
        } else if (oid.equals(PRIVATEKEY_USAGEPERIOD_OID)) {
            return PrivateKeyUsagePeriodExtension.decode(extValue);
        } else if (oid.equals(CERTPOLICIES_OID)) {
            return CertificatePoliciesExtension.decode(extValue);
        } else if (oid.equals(POLICYMAPPINGS_OID)) {
            return PolicyMappingsExtension.decode(extValue);
        } else if (oid.equals(SUBJECT_ALTNAME_OID)) {
            return GeneralNamesExtension.decode(extValue);
        } else if (oid.equals(ISSUER_ALTNAME_OID)) {
            // Issuer alternative name uses the same GeneralNames wrapper as the subject
            // alternative name branch just above.
            return GeneralNamesExtension.decode(extValue);
        } else if (oid.equals(SUBJECT_DIRECTORY_ATTRIBUTES_OID)) {
            return SubjectDirectoryAttributesExtension.decode(extValue);
        } else if (oid.equals(BASIC_CONSTRAINTS_OID)) {
            return BasicConstraintsExtension.decode(extValue);
        } else if (oid.equals(NAME_CONSTRAINTS_OID)) {
            return NameConstraintsExtension.decode(extValue);
        } else if (oid.equals(POLICY_CONSTRAINTS_OID)) {
            return PolicyConstraintsExtension.decode(extValue);
        } else if (oid.equals(CRLDISTRIBUTIONPOINTS_OID)) {
            return CRLDistributionPointsExtension.decode(extValue);
        } else if (oid.equals(EXTKEYUSAGE_OID)) {
            return ExtKeyUsageExtension.decode(extValue);
        } else if (oid.equals(INHIBIT_ANYPOLICY_OID) || oid.equals(CRLNUMBER_OID) || oid.equals(DELTACRLINDICATOR_OID)) {
            // CRL number, delta CRL indicator and inhibit-anyPolicy share the integer wrapper, and
            // so do the two SGP number identifiers further down.
            return IntegerExtension.decode(extValue);
        } else if (oid.equals(FRESHESTCRL_OID)) {
            return CRLDistributionPointsExtension.decode(extValue);
        } else if (oid.equals(ISSUINGDISTRIBUTIONPOINT_OID)) {
            return IssuingDistributionPointExtension.decode(extValue);
        } else if (oid.equals(CRLREASONS_OID)) {
            return EnumeratedExtension.decode(extValue);
        } else if (oid.equals(CERTIFICATEISSUER_OID)) {
            return GeneralNamesExtension.decode(extValue);
        } else if (oid.equals(HOLDINSTRUCTION_CODE_OID)) {
            return ObjectIdentifierExtension.decode(extValue);
        } else if (oid.equals(INVALID_DATE_OID) || oid.equals(OCSP_ARCHIVE_CUTOFF_OID)) {
            return GeneralizedTimeExtension.decode(extValue);
        } else if (oid.equals(AUTHORITYINFOACCESS_OID)) {
            // Authority and subject information access both decode to InfoAccessExtension,
            // although getExtensionType names a distinct registry type for each.
            return InfoAccessExtension.decode(extValue);
        } else if (oid.equals(SUBJECTINFOACCESS_OID)) {
            return InfoAccessExtension.decode(extValue);
        } else if (oid.equals(BELRERIX_PREV_CERT_THUMBPRINT_OID)) {
            // The previous-thumbprint identifier has its own structured wrapper, while the
            // thumbprint2 identifier below decodes as a plain UTF8String.
            return BelrerixPrevCertThumbPrintExtension.decode(extValue);
        } else if (oid.equals(BELRERIX_ZHLTAX_TAXPAYERCODE_OID) || oid.equals(BELRERIX_ZHLTAX_CORPORATECODE_OID) || oid.equals(BELRERIX_ZHLTAX_REVENUECODE_OID)
                || oid.equals(BELRERIX_PREV_CERT_THUMBPRINT2_OID) || oid.equals(BELRERIX_CERT_SOURCE_OID)
                || oid.equals(BELRERIX_ENTITYUNIQUEID_OID) || oid.equals(BELRERIX_USERCERTSERVICEID_OID)){
            return UTF8StringExtension.decode(extValue);
        } else if (oid.equals(OCSP_NOCHECK_OID) || oid.equals(OCSP_EXTENDED_REVOKED_OID) || oid.equals(NOREVAVAIL_OID)) {
            // The null wrapper serves all three NULL-valued extensions.
            return NullExtension.decode(extValue);
        } else if (oid.equals(SMIME_CAPABILITIES_OID)) {
            return SMIMECapabilitiesExtension.decode(extValue);
        } else if (oid.equals(OCSP_CRLID_OID)) {
            // The four OCSP branches from here decode through classes in the ocsp package.
            return CrlIDExtension.decode(extValue);
        } else if (oid.equals(OCSP_ACCRPTABLERESPONSE_OID)) {
            return AcceptableResponsesExtension.decode(extValue);
        } else if (oid.equals(OCSP_SERVICE_LOCATOR_OID)) {
            return ServiceLocatorExtension.decode(extValue);
        } else if (oid.equals(OCSP_PREFERRED_SIGNATURE_ALGORITHMS_OID)) {
            return PreferredSignatureAlgorithmsExtension.decode(extValue);
        } else if (oid.equals(BELRERIX_ENTERPRISEID_ITEMS_OID) || oid.equals(BELRERIX_IDENTIFY_ITEMS_OID)) {
            // Enterprise and identify items share one wrapper, matching the single
            // "BelrerixIdentificationItems" type above.
            return BelrerixIdentificationItemsExtension.decode(extValue);
        } else if (oid.equals(SGP_TOTALPARTIALCRLNUMBER_OID) || oid.equals(SGP_PARTIALCRLNUMBER_OID)) {
            return IntegerExtension.decode(extValue);
        } else if (oid.equals(SGP_EXPIRATIONDATE_OID)) {
            // TimeExtension matches the Time type that getExtensionType returns for this OID.
            return TimeExtension.decode(extValue);
        } else if (oid.equals(ICREGISTERATIONNUMBER_OID) || oid.equals(INSURANCENUMBER_OID)
                || oid.equals(ORGANIZATIONCODE_OID) || oid.equals(TAXATIONNUMBER_OID)) {
            // The four national-arc identifiers share the PrintableString wrapper.
            return PrintableStringExtension.decode(extValue);
        } else if (oid.equals(TARGETINFOMATION_OID) || oid.equals(PROXYING_OID)) {
            // TargetInformation和Proxying是同样的值，所以用一个了
            return TargetInformationExtension.decode(extValue);
        } else if (oid.equals(AACONTROLS_OID)) {
            // Attribute authority controls decode through the pmi package wrapper, matching the
            // "AAControls" type above.
            return AAControlsExtension.decode(extValue);
        }
        // getExtensionType returns null for an OID it does not know, but this method throws
        // instead, for example for an extension carrying IDENTITYCODE_OID.
        throw new PkiException("unkonwn extension");
    }

    /**
     * 获取Extension类型.
     *
     * @return Extension类型
     */
    public static SequenceType getASN1Type() {
        // This is the same instance the constructors use to validate and decode, so code that
        // builds an Extension sequence elsewhere is checked by the same rules.
        return type;
    }

    /**
     * 2.5.29.35.
     */
    public static final String AUTHORITY_KEYIDENTIFIER_OID = "2.5.29.35";
    /**
     * 2.5.29.14.
     */
    public static final String SUBJECT_KEYIDENTIFIER_OID = "2.5.29.14";
    /**
     * 2.5.29.15.
     */
    public static final String KEYUSAGE_OID = "2.5.29.15";
    /**
     * 2.5.29.16.
     */
    public static final String PRIVATEKEY_USAGEPERIOD_OID = "2.5.29.16";
    /**
     * 2.5.29.32.
     */
    public static final String CERTPOLICIES_OID = "2.5.29.32";
    /**
     * 2.5.29.33.
     */
    public static final String POLICYMAPPINGS_OID = "2.5.29.33";
    /**
     * 2.5.29.17.
     */
    public static final String SUBJECT_ALTNAME_OID = "2.5.29.17";
    /**
     * 2.5.29.18.
     */
    public static final String ISSUER_ALTNAME_OID = "2.5.29.18";
    /**
     * 2.5.29.9.
     */
    public static final String SUBJECT_DIRECTORY_ATTRIBUTES_OID = "2.5.29.9";
    /**
     * 2.5.29.19.
     */
    public static final String BASIC_CONSTRAINTS_OID = "2.5.29.19";
    /**
     * 2.5.29.30.
     */
    public static final String NAME_CONSTRAINTS_OID = "2.5.29.30";
    /**
     * 2.5.29.36.
     */
    public static final String POLICY_CONSTRAINTS_OID = "2.5.29.36";
    /**
     * 2.5.29.31.
     */
    public static final String CRLDISTRIBUTIONPOINTS_OID = "2.5.29.31";
    /**
     * 2.5.29.37.
     */
    public static final String EXTKEYUSAGE_OID = "2.5.29.37";
    /**
     * 2.5.29.54.
     */
    public static final String INHIBIT_ANYPOLICY_OID = "2.5.29.54";
    /**
     * 2.5.29.46.
     */
    public static final String FRESHESTCRL_OID = "2.5.29.46";
    /**
     * 2.5.29.20.
     */
    public static final String CRLNUMBER_OID = "2.5.29.20";
    /**
     * 2.5.29.28.
     */
    public static final String ISSUINGDISTRIBUTIONPOINT_OID = "2.5.29.28";
    /**
     * 2.5.29.27.
     */
    public static final String DELTACRLINDICATOR_OID = "2.5.29.27";
    /**
     * 2.5.29.21.
     */
    public static final String CRLREASONS_OID = "2.5.29.21";
    /**
     * 2.5.29.29.
     */
    public static final String CERTIFICATEISSUER_OID = "2.5.29.29";
    /**
     * 2.5.29.23.
     */
    public static final String HOLDINSTRUCTION_CODE_OID = "2.5.29.23";
    /**
     * 2.5.29.24.
     */
    public static final String INVALID_DATE_OID = "2.5.29.24";
    /**
     * 1.3.6.1.5.5.7.1.1.
     */
    public static final String AUTHORITYINFOACCESS_OID = "1.3.6.1.5.5.7.1.1";
    /**
     * 1.3.6.1.5.5.7.1.11.
     */
    public static final String SUBJECTINFOACCESS_OID = "1.3.6.1.5.5.7.1.11";
    /**
     * 1.3.6.1.4.1.18760.1.12.2.
     */
    public static final String BELRERIX_ZHLTAX_TAXPAYERCODE_OID = "1.3.6.1.4.1.18760.1.12.2";
    /**
     * 1.3.6.1.4.1.18760.1.12.3.
     */
    public static final String BELRERIX_ZHLTAX_CORPORATECODE_OID = "1.3.6.1.4.1.18760.1.12.3";
    /**
     * 1.3.6.1.4.1.18760.1.12.4.
     */
    public static final String BELRERIX_ZHLTAX_REVENUECODE_OID = "1.3.6.1.4.1.18760.1.12.4";
    /**
     * 1.3.6.1.4.1.18760.1.12.1.
     */
    public static final String BELRERIX_PREV_CERT_THUMBPRINT_OID = "1.3.6.1.4.1.18760.1.12.1";
    /**
     * 1.3.6.1.4.1.18760.1.12.5.
     */
    public static final String BELRERIX_PREV_CERT_THUMBPRINT2_OID = "1.3.6.1.4.1.18760.1.12.5";
    /**
     * 1.3.6.1.4.1.18760.1.13.1.
     */
    public static final String BELRERIX_ETAX_TAXCODE_OID = "1.3.6.1.4.1.18760.1.13.1";
    /**
     * 1.3.6.1.4.1.18760.1.12.6.
     */
    public static final String BELRERIX_CERT_SOURCE_OID = "1.3.6.1.4.1.18760.1.12.6";
    /**
     * 1.3.6.1.4.1.18760.1.12.11.
     */
    public static final String BELRERIX_ENTITYUNIQUEID_OID = "1.3.6.1.4.1.18760.1.12.11";
    /**
     * 1.3.6.1.5.5.7.48.1.5.
     */
    public static final String OCSP_NOCHECK_OID = "1.3.6.1.5.5.7.48.1.5";
    /**
     * 1.3.6.1.5.5.7.48.1.2.
     */
    public static final String OCSP_NONCE_OID = "1.3.6.1.5.5.7.48.1.2";
    /**
     * 1.3.6.1.5.5.7.48.1.3.
     */
    public static final String OCSP_CRLID_OID = "1.3.6.1.5.5.7.48.1.3";
    /**
     * 1.3.6.1.5.5.7.48.1.4.
     */
    public static final String OCSP_ACCRPTABLERESPONSE_OID = "1.3.6.1.5.5.7.48.1.4";
    /**
     * 1.3.6.1.5.5.7.48.1.6.
     */
    public static final String OCSP_ARCHIVE_CUTOFF_OID = "1.3.6.1.5.5.7.48.1.6";
    /**
     * 1.3.6.1.5.5.7.48.1.7.
     */
    public static final String OCSP_SERVICE_LOCATOR_OID = "1.3.6.1.5.5.7.48.1.7";
    /**
     * 1.3.6.1.5.5.7.48.1.8.
     */
    public static final String OCSP_PREFERRED_SIGNATURE_ALGORITHMS_OID = "1.3.6.1.5.5.7.48.1.8";
    /**
     * 1.3.6.1.5.5.7.48.1.9.
     */
    public static final String OCSP_EXTENDED_REVOKED_OID = "1.3.6.1.5.5.7.48.1.9";
    /**
     * 1.2.840.113549.1.9.15.
     */
    public static final String SMIME_CAPABILITIES_OID = "1.2.840.113549.1.9.15";
    /**
     * 1.3.6.1.4.1.18760.1.15.
     */
    public static final String BELRERIX_ENTERPRISEID_ITEMS_OID = "1.3.6.1.4.1.18760.1.15";
    /**
     * 1.3.6.1.4.1.18760.1.14.
     */
    public static final String BELRERIX_USERCERTSERVICEID_OID = "1.3.6.1.4.1.18760.1.14";
    /**
     * 1.3.6.1.4.1.18760.1.16.
     */
    public static final String BELRERIX_IDENTIFY_ITEMS_OID = "1.3.6.1.4.1.18760.1.16";
    /**
     * 2.23.146.1.2.0.1.
     */
    public static final String SGP_EXPIRATIONDATE_OID = "2.23.146.1.2.0.1";
    /**
     * 2.23.146.1.2.0.2.
     */
    public static final String SGP_TOTALPARTIALCRLNUMBER_OID = "2.23.146.1.2.0.2";
    /**
     * 2.23.146.1.2.0.3.
     */
    public static final String SGP_PARTIALCRLNUMBER_OID = "2.23.146.1.2.0.3";
    /**
     * 1.2.156.10260.4.1.1.
     */
    public static final String IDENTITYCODE_OID = "1.2.156.10260.4.1.1";
    /**
     * 1.2.156.10260.4.1.2.
     */
    public static final String INSURANCENUMBER_OID = "1.2.156.10260.4.1.2";
    /**
     * 1.2.156.10260.4.1.3.
     */
    public static final String ICREGISTERATIONNUMBER_OID = "1.2.156.10260.4.1.3";
    /**
     * 1.2.156.10260.4.1.4.
     */
    public static final String ORGANIZATIONCODE_OID = "1.2.156.10260.4.1.4";
    /**
     * 1.2.156.10260.4.1.5.
     */
    public static final String TAXATIONNUMBER_OID = "1.2.156.10260.4.1.5";
    /**
     * 1.3.6.1.5.5.7.1.4.
     */
    public static final String AC_AUDITIDENTITY_OID = "1.3.6.1.5.5.7.1.4";
    /**
     * 1.3.6.1.5.5.7.1.10.
     */
    public static final String AC_PROXYING_OID = "1.3.6.1.5.5.7.1.10";
    /**
     * 2.5.29.55.
     */
    public static final String TARGETINFOMATION_OID = "2.5.29.55";
    /**
     * 2.5.29.56.
     */
    public static final String NOREVAVAIL_OID = "2.5.29.56";
    /**
     * 1.3.6.1.5.5.7.1.6.
     */
    public static final String AACONTROLS_OID = "1.3.6.1.5.5.7.1.6";
    /**
     * 1.3.6.1.5.5.7.1.10.
     */
    public static final String PROXYING_OID = "1.3.6.1.5.5.7.1.10";
}
