/*
 * Holds an extended key usage value as a sequence of object identifiers checked against the
 * registered "ExtKeyUsageSyntax" type. A value comes from decoding DER bytes through decode, or
 * starts empty and is filled with dotted OID strings through add, for example SERVERAUTH_OID then
 * CLIENTAUTH_OID. size and get read the identifiers back as strings, and getASN1Object hands the
 * sequence on for encoding but refuses an empty list.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * <p>
 * ExtKeyUsageSyntax ::= SEQUENCE SIZE (1..MAX) OF KeyPurposeId
 * <p>
 * KeyPurposeId ::= OBJECT IDENTIFIER
 */
public final class ExtKeyUsageExtension extends ExtensionObject {

    /**
     * Looked up once at class load. The cast means the registry entry under this name must be a
     * SequenceOfType, or class initialization fails.
     */
    private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get("ExtKeyUsageSyntax");

    private SequenceOf seqOf;

    /**
     * 通常用于服务端认证.
     */
    public static final String SERVERAUTH_OID = "1.3.6.1.5.5.7.3.1";
    /**
     * 通常用于客户端认证.
     */
    public static final String CLIENTAUTH_OID = "1.3.6.1.5.5.7.3.2";
    /**
     * 用于代码签名.
     */
    public static final String CODESIGNING_OID = "1.3.6.1.5.5.7.3.3";
    /**
     * 用于电子邮件保护.
     */
    public static final String EMAILPROTECTION_OID = "1.3.6.1.5.5.7.3.4";
    /**
     * 用于时间戳.
     */
    public static final String TIMESTAMPING_OID = "1.3.6.1.5.5.7.3.8";
    public static final String OCSPSIGNING_OID = "1.3.6.1.5.5.7.3.9";
    /**
     * <p>
     * <b>anyExtendedKeyUsage</b>,2.5.29.37.0,The following OID可用于表明一
     * 张证书在扩展密钥扩展中没有约束.
     */
    public static final String ANYEXTKEYUSAGE_OID = "2.5.29.37.0";
    /**
     * 1.3.6.1.5.5.7.3.15
     */
    public static final String SCVPSERVER_OID = "1.3.6.1.5.5.7.3.15";
    /**
     * 1.3.6.1.5.5.7.3.16
     */
    public static final String SCVPCLIENT_OID = "1.3.6.1.5.5.7.3.16";

    private ExtKeyUsageExtension(final byte[] extValue) throws PkiException {
        // Bytes are parsed against the same shared type, so input that does not fit the syntax is
        // reported as PkiException and no instance is made.
        this.seqOf = (SequenceOf) ASN1Object.decode(extValue, type);
    }

    /**
     * ASN.1 DER解码.
     *
     * @param extValue ASN.1 DER编码
     * @return ExtKeyUsageExtension对象
     * @throws PkiException 解码失败
     */
    public static ExtKeyUsageExtension decode(final byte[] extValue) throws PkiException {
        return new ExtKeyUsageExtension(extValue);
    }

    public ExtKeyUsageExtension() {
        this.seqOf = new SequenceOf(type);
    }

    /**
     * 添加OID.
     *
     * @param oid String形式的oid
     * @throws PkiException 添加失败
     */
    public void add(final String oid) throws PkiException {
        // Each element is wrapped as an ObjectIdentifier so that get can cast it back and return
        // its dotted string.
        this.seqOf.add(new ObjectIdentifier(oid));
    }

    public int size() {
        return this.seqOf.size();
    }

    public String get(final int index) {
        final ASN1Object obj = this.seqOf.get(index);
        // A null element is returned as null rather than reaching the cast below.
        if (obj == null) {
            return null;
        }
        return ((ObjectIdentifier) obj).getString();
    }

    @Override
    public ASN1Object getASN1Object() throws PkiException {
        // The syntax demands at least one KeyPurposeId (SIZE 1..MAX), so an instance with no
        // identifiers is rejected here instead of being encoded as an empty sequence.
        if (this.size() == 0) {
            throw new PkiException("not ExtKeyUsageExtension");
        }
        return this.seqOf;
    }

    /**
     * 获得ExtKeyUsageSyntax类型数据.
     *
     * @return ExtKeyUsageSyntax类型
     */
    public static SequenceOfType getASN1Type() {
        return type;
    }


}
