/*
 * Represents a CRL's issuing distribution point extension as an ASN.1 SEQUENCE. It is built from
 * individual fields, from an already parsed SEQUENCE after a type check, or from DER bytes;
 * getters read fields by name and unwrap their tags. The SEQUENCE type and the tag type of each
 * field are looked up by name once from the shared type registry and reused by every instance.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * 发布点（Issuing Distribution Point）
 *
 */
public final class IssuingDistributionPointExtension extends ExtensionObject {

    /**
     * The SEQUENCE type used both by the type check in the Sequence constructor and by DER
     * decoding.
     */
    private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get(
            "IssuingDistributionPoint");

    /**
     * Tag types for each field; building wraps each field's value in a TaggedValue of its type,
     * and the getters unwrap the same tagging.
     */
    private static final TaggedType distributionPointType = (TaggedType) ASN1TypeManager.getInstance()
            .get("IssuingDistributionPoint.distributionPoint");

    private static final TaggedType onlyContainsUserCertsType = (TaggedType) ASN1TypeManager.getInstance()
            .get("IssuingDistributionPoint.onlyContainsUserCerts");

    private static final TaggedType onlyContainsCACertsType = (TaggedType) ASN1TypeManager.getInstance()
            .get("IssuingDistributionPoint.onlyContainsCACerts");

    private static final TaggedType onlySomeReasonsType = (TaggedType) ASN1TypeManager.getInstance()
            .get("IssuingDistributionPoint.onlySomeReasons");

    private static final TaggedType indirectCRLType = (TaggedType) ASN1TypeManager.getInstance().get(
            "IssuingDistributionPoint.indirectCRL");

    private static final TaggedType onlyContainsAttributeCertsType = (TaggedType) ASN1TypeManager.getInstance()
            .get("IssuingDistributionPoint.onlyContainsAttributeCerts");

    private Sequence seq;

    /**
     * 构造
     * <br>扩展内容参见RFC 5280 5.2.5
     * @param distributionPointName distributionPointName
     * @param onlyContainsUserCerts onlyContainsUserCerts
     * @param onlyContainsCACerts onlyContainsCACerts
     * @param onlySomeReasons onlySomeReasons
     * @param indirectCRL indirectCRL
     * @param onlyContainsAttributeCerts onlyContainsAttributeCerts
     * @throws PkiException onlyContainsUserCerts、onlyContainsCACerts、onlyContainsAttributeCerts只能有一项为TRUE
     */
    public IssuingDistributionPointExtension(
    		DistributionPointName distributionPointName,
    		boolean onlyContainsUserCerts, 
    		boolean onlyContainsCACerts, 
    		BitString onlySomeReasons,
    		boolean indirectCRL,
    		boolean onlyContainsAttributeCerts)
            throws PkiException {
        // Counts how many of the three "only contains" flags are set; for example user true and CA
        // true give 2 and throw before any field is built, while all false give 0 and are allowed.
        int num = 0;
        if (onlyContainsUserCerts) {
            num++;
        }
        if (onlyContainsCACerts) {
            num++;
        }
        if (onlyContainsAttributeCerts) {
            num++;
        }
        if (num > 1) {
            throw new PkiException(
                    "at most one of onlyContainsUserCerts, onlyContainsCACerts and onlyContainsAttributeCerts may be set to TRUE");
        }

        // Fields are appended in the SEQUENCE's order: distributionPoint, onlyContainsUserCerts,
        // onlyContainsCACerts, onlySomeReasons, indirectCRL, onlyContainsAttributeCerts;
        // reordering these add calls changes the built structure.
        this.seq = new Sequence(type);
        // A null name leaves distributionPoint out entirely, and getDistributionPoint then returns
        // null.
        if (distributionPointName != null) {
            this.seq.add(new TaggedValue(distributionPointType, distributionPointName.getASN1Object()));
        }
        // Every boolean field is added even when false, as an explicit FALSE, so the boolean
        // getters always find a value on objects built by this constructor.
        if (onlyContainsUserCerts) {
            this.seq.add(new TaggedValue(onlyContainsUserCertsType, net.belrerix.pki.encoding.asn1.Boolean.True));
        }
        else {
            this.seq.add(new TaggedValue(onlyContainsUserCertsType, net.belrerix.pki.encoding.asn1.Boolean.False));
        }
        if (onlyContainsCACerts) {
            this.seq.add(new TaggedValue(onlyContainsCACertsType, net.belrerix.pki.encoding.asn1.Boolean.True));
        }
        else {
            this.seq.add(new TaggedValue(onlyContainsCACertsType, net.belrerix.pki.encoding.asn1.Boolean.False));
        }
        // A null reasons BitString omits the field; getOnlySomeReasons then returns null.
        if (onlySomeReasons != null) {
            this.seq.add(new TaggedValue(onlySomeReasonsType, onlySomeReasons));
        }
        if (indirectCRL) {
            this.seq.add(new TaggedValue(indirectCRLType, net.belrerix.pki.encoding.asn1.Boolean.True));
        }
        else {
            this.seq.add(new TaggedValue(indirectCRLType, net.belrerix.pki.encoding.asn1.Boolean.False));
        }
        if (onlyContainsAttributeCerts) {
            this.seq.add(new TaggedValue(onlyContainsAttributeCertsType, net.belrerix.pki.encoding.asn1.Boolean.True));
        }
        else {
            this.seq.add(new TaggedValue(onlyContainsAttributeCertsType, net.belrerix.pki.encoding.asn1.Boolean.False));
        }
    }

    /**
     * 从代表IssuingDistributionPointExtension内容的SEQUENCE构造
     * @param seq 代表IssuingDistributionPointExtension内容的SEQUENCE
     * @throws PkiException PkiException
     */
    public IssuingDistributionPointExtension(Sequence seq) throws PkiException {
        // The given SEQUENCE is kept as the same object, not copied, once it matches the
        // IssuingDistributionPoint type; a mismatch throws.
        if (!type.match(seq)) {
            throw new PkiException("not IssuingDistributionPointExtension");
        }
        this.seq = seq;
    }

    private IssuingDistributionPointExtension(byte[] buffer) throws PkiException {
        // Decoding against the same type yields the SEQUENCE; the cast relies on decode returning
        // a Sequence for a SequenceType.
        this.seq = (Sequence) ASN1Object.decode(buffer, type);
    }

    /**
     * 解析DER编码的扩展项内容
     * @param buffer DER编码的扩展项内容
     * @return IssuingDistributionPointExtension对象
     * @throws PkiException PkiException
     */
    public static IssuingDistributionPointExtension decode(byte[] buffer) throws PkiException {
        return new IssuingDistributionPointExtension(buffer);
    }

    /**
     * 获取distributionPoint域
     * @return distributionPoint，如果没有返回null
     * @throws PkiException PkiException
     */
    public DistributionPointName getDistributionPoint() throws PkiException {
        // Fields are fetched by their ASN.1 names; get returns null when the optional field is
        // absent.
        ASN1Object object = this.seq.get("distributionPoint");
        if (object == null) {
            return null;
        }
        // The outer TaggedValue holds another TaggedValue, the tagged alternative of the name, and
        // that inner value is what DistributionPointName is built from.
        return new DistributionPointName((TaggedValue) ((TaggedValue) object).getInnerValue());
    }

    /**
     * 获取onlySomeReasons域
     * @return onlySomeReasons，如果没有返回null
     * @throws PkiException PkiException
     */
    public BitString getOnlySomeReasons() throws PkiException {
        ASN1Object object = this.seq.get("onlySomeReasons");
        if (object == null) {
            return null;
        }
        return (BitString) ((TaggedValue) object).getInnerValue();
    }

    /**
     * 是否只发布用户证书
     * @return boolean
     * @throws PkiException PkiException
     */
    public boolean isOnlyContainsUserCerts() throws PkiException {
        // Unwraps the tag and reads the BOOLEAN; unlike the two getters above, this one and the
        // three below do no null check, so the field must be present in the SEQUENCE.
        return ((net.belrerix.pki.encoding.asn1.Boolean) ((TaggedValue) this.seq
                .get("onlyContainsUserCerts")).getInnerValue()).isTrue();
    }

    /**
     * 是否只发布CA证书
     * @return boolean
     * @throws PkiException PkiException
     */
    public boolean isOnlyContainsCACerts() throws PkiException {
        return ((net.belrerix.pki.encoding.asn1.Boolean) ((TaggedValue) this.seq
                .get("onlyContainsCACerts")).getInnerValue()).isTrue();
    }

    /**
     * 是否间接CRL
     * @return boolean
     * @throws PkiException PkiException
     */
    public boolean isIndirectCRL() throws PkiException {
        return ((net.belrerix.pki.encoding.asn1.Boolean) ((TaggedValue) this.seq.get("indirectCRL")).getInnerValue())
                .isTrue();
    }

    /**
     * 是否只发布属性证书
     * @return boolean
     * @throws PkiException PkiException
     */
    public boolean isOnlyContainsAttributeCerts() throws PkiException {
        return ((net.belrerix.pki.encoding.asn1.Boolean) ((TaggedValue) this.seq
                .get("onlyContainsAttributeCerts")).getInnerValue()).isTrue();
    }

    @Override
    public ASN1Object getASN1Object() throws PkiException {
        // Returns the held SEQUENCE itself, including the explicit FALSE fields added by the
        // building constructor.
        return this.seq;
    }

    /**
     * 返回ASN.1类型
     * @return ASN.1类型
     */
    public static SequenceType getASN1Type() {
        return type;
    }

}
