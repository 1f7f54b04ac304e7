/*
 * Wraps an ASN.1 SEQUENCE OF access descriptions, built either by decoding DER bytes against the
 * registered AuthorityInfoAccessSyntax type or by starting empty and appending with add. The same
 * type serves both authority and subject information access. Encoding goes through getASN1Object,
 * which refuses an empty list.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;

/**
 * 访问信息扩展（Authority Information Access、Subject Information Access）
 *
 */
public final class InfoAccessExtension extends ExtensionObject {

    /**
     * Looked up once by name from the shared type registry and cast; both decode and the empty
     * constructor bind their SequenceOf to it.
     */
    private static final SequenceOfType type = (SequenceOfType) ASN1TypeManager.getInstance().get(
            "AuthorityInfoAccessSyntax");

    private SequenceOf seqOf;

    private InfoAccessExtension(byte[] buffer) throws PkiException {
        this.seqOf = (SequenceOf) ASN1Object.decode(buffer, type);
    }

    /**
     * 解析DER编码的扩展项内容
     * @param buffer DER编码的扩展项内容
     * @return InfoAccessExtension对象
     * @throws PkiException PkiException
     */
    public static InfoAccessExtension decode(byte[] buffer) throws PkiException {
        return new InfoAccessExtension(buffer);
    }

    /**
     * 构造一个空的InfoAccessExtension对象，可通过add函数填充内容
     */
    public InfoAccessExtension() {
        this.seqOf = new SequenceOf(type);
    }

    /**
     * 添加一个AccessDescription
     * @param ad 要添加的AccessDescription
     * @throws PkiException PkiException
     */
    public void add(AccessDescription ad) throws PkiException {
        this.seqOf.add(ad.getASN1Object());
    }

    /**
     * 返回包含的AccessDescription数量
     * @return int
     */
    public int size() {
        return this.seqOf.size();
    }

    /**
     * 返回第i个AccessDescription
     * @param i i
     * @return AccessDescription
     * @throws PkiException IndexOutOfBoundsException
     */
    public AccessDescription get(int i) throws PkiException {
        ASN1Object object = this.seqOf.get(i);
        // A null element yields null rather than an exception; otherwise the element is taken as a
        // Sequence and wrapped in a new AccessDescription on every call.
        return object == null ? null : new AccessDescription((Sequence) object);
    }

    @Override
    public ASN1Object getASN1Object() throws PkiException {
        // An empty SEQUENCE OF is rejected here, so an object built with the no-argument
        // constructor needs at least one add before it can be encoded.
        if (this.size() == 0) {
            throw new PkiException("not InfoAccessExtension");
        }
        return this.seqOf;
    }

    /**
     * 返回ASN.1类型
     * @return ASN.1类型
     */
    public static SequenceOfType getASN1Type() {
        return type;
    }

}
