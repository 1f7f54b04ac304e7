package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.ChoiceType;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.TaggedValue;
import net.belrerix.pki.encoding.asn1.pki.PrivateKeyDecrypter;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/** 
<pre>
RecipientInfo ::= CHOICE {
ktri KeyTransRecipientInfo,
kari [1] KeyAgreeRecipientInfo,
kekri [2] KEKRecipientInfo,
pwri [3] PasswordRecipientinfo,
ori [4] OtherRecipientInfo
}
</pre>*/
public final class RecipientInfo {
    /**
     * Looked up once when the class loads. Every constructor checks its input against this CHOICE
     * definition.
     */
    private static final ChoiceType type = (ChoiceType)
            ASN1TypeManager.getInstance().get("RecipientInfo");
    private ASN1Object value;
    /**
     KeyTransRecipientInfo类型
     */
    public static final int KTRI_TYPE = 1;
    /**
     KeyAgreeRecipientInfo类型
     */
    public static final int KARI_TYPE = 2;
    /**
     KEKRecipientInfo类型
     */
    public static final int KEKRI_TYPE = 3;
    /**
     PasswordRecipientinfo类型
     */
    public static final int PWRI_TYPE = 4;
    /**
     OtherRecipientInfo类型
     */
    public static final int ORI_TYPE = 5;

    public RecipientInfo(ASN1Object value) throws PkiException {
        if (type.match(value) == false)
            throw new PkiException("not RecipientInfo");
        this.value = value;
    }

    /**
     得到 RecipientInfo 类型
     @return 返回 RecipientInfo 类型:
     <br>{@link #KTRI_TYPE}, {@link #KARI_TYPE}, {@link #KEKRI_TYPE}, {@link #PWRI_TYPE}, {@link #ORI_TYPE}
     */
    public int getType() {
        // ktri is the only untagged alternative, so a bare SEQUENCE always means KTRI_TYPE.
        if (value instanceof Sequence)
            return KTRI_TYPE;
        // Any other value passed the CHOICE match in the constructor, so it is one of the tagged
        // alternatives. For example, kari [1] gives 1 + 1 = 2, which is KARI_TYPE.
        TaggedValue tag = (TaggedValue) value;
        // tags [1]..[4] map to KARI_TYPE..ORI_TYPE
        return tag.getTagNumber() + 1;
    }

    public KeyTransRecipientInfo getKtri()
            throws PkiException {
        // The other four alternatives give null here, not an exception.
        if (getType() != KTRI_TYPE)
            return null;
        return new KeyTransRecipientInfo((Sequence) value);
    }

    /**
     以KeyAgreeRecipientInfo生成kari [1]类型的RecipientInfo
     */
    public static RecipientInfo newKari(KeyAgreeRecipientInfo kari)
            throws PkiException {
        return new RecipientInfo(new TaggedValue(128, 1, true, kari.getASN1Object()));
    }

    public KeyAgreeRecipientInfo getKari()
            throws PkiException {
        // The other four alternatives give null here, not an exception.
        if (getType() != KARI_TYPE)
            return null;
        ASN1Object kari = ((TaggedValue) value).getInnerValue();
        return new KeyAgreeRecipientInfo((Sequence) kari.to(KeyAgreeRecipientInfo.getASN1Type()));
    }

    public ASN1Object getASN1Object() {
        return value;
    }

    /**
     判断此RecipientInfo是否是cert的密文,如果是{@link #getKtri()}返回KeyTransRecipientInfo,
     {@link #getKari()}返回KeyAgreeRecipientInfo
     */
    public boolean match(X509Certificate cert) {
        try {
            int type = this.getType();
            // A PkiException while reading the ktri or kari fields counts as no match instead of
            // propagating.
            if (type == RecipientInfo.KARI_TYPE)
                return this.getKari().match(cert);
            if (type != RecipientInfo.KTRI_TYPE)
                return false;
            return this.getKtri().match(cert);
        } catch (PkiException ex) {
            return false;
        }
    }

    /**
     解密RecipientInfo得到的对应内容加密密钥
     @param decrypter 用来解密的密钥,如果是此RecipientInfo的对应对钥解密不了
     @return 返回解密内容
     {@link RecipientInfo#match match}
     */
    public byte[] decrypt(PrivateKeyDecrypter decrypter)
            throws PkiException {
        int type = this.getType();
        // Only key transport can be decrypted here. kari, kekri, pwri and ori all end in the
        // "unknown type" exception.
        if (type == RecipientInfo.KTRI_TYPE)
            return this.getKtri().decrypt(decrypter);
        throw new PkiException("unknown type");
    }
}
