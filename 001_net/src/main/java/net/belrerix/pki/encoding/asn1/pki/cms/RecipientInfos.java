/*
 * Wraps an ASN.1 SET OF RecipientInfo so callers can build it with add, read items by index, and
 * find the entry addressed to a given certificate. getMatchItem walks the set in order and wraps
 * each element as a RecipientInfo. decrypt uses that lookup, then either runs key agreement
 * through the KeyAgreeRecipientInfo or passes the private-key decrypter to RecipientInfo.decrypt.
 * The SetOf is held directly and handed out by getASN1Object, so changes made through either path
 * show up in both.
 */
package net.belrerix.pki.encoding.asn1.pki.cms;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;
import net.belrerix.pki.encoding.asn1.pki.IKDF;
import net.belrerix.pki.encoding.asn1.pki.IKeyUnwrap;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.X509CertificateAndPrivateKey;

/** 
<pre>
RecipientInfos ::= SET SIZE (1..MAX) OF RecipientInfo
</pre>*/
public final class RecipientInfos {
    private static final SetOfType type=(SetOfType)
    		ASN1TypeManager.getInstance().get( "RecipientInfos");                                             
	private SetOf infos;

    /**新建一个RecipientInfos 
    */
    public RecipientInfos() {
        // The set starts empty, but the schema declares SIZE (1..MAX), so at least one add is
        // needed before the value fits that definition.
        this.infos = new SetOf(type, true);
    }

    /**
      以已有的ASN1 对象生成本对象
      @param infos 符合把定义的对象
    */
    public RecipientInfos(SetOf infos) throws PkiException {
        if (type.match(infos) == false)
            throw new PkiException("not RecipientInfos");
        this.infos = infos;
    }

    /**添加一个RecipientInfo对象
       RecipientInfo中的对象编码有效
    */
    public void add(RecipientInfo info) 
		throws PkiException{
        // Only the underlying ASN.1 value is stored; get later builds a new wrapper around it.
        this.infos.add(info.getASN1Object());
    }

    /**
     得到此RecipientInfos中的对象个数size
     @return 返量size
     
     @see #add(RecipientInfo)
     @see #get(int index)
     */
    public int size() {
        return this.infos.size();
    }

    /**
     得到位置index的对象
     @return 返回对象
     
     {@link #add(RecipientInfo)}
     @see #size()
     */
    public RecipientInfo get(int index) 
		throws PkiException{
        // Each call makes a fresh wrapper, which re-checks the element against the RecipientInfo
        // choice and throws PkiException if it does not fit.
        return new RecipientInfo(this.infos.get(index));
    }

    /**
     返回本对象的ASN对象表达
     @return 返回ASN对象
     */
    public SetOf getASN1Object()
		throws PkiException{
        return this.infos;
    }

    /**
     得到cert对应的RecipientInfo,如没有返回Null
     @param cert X509证书
     
     @see RecipientInfo#match(X509Certificate)
     @see RecipientInfo#getType()
     */
    public RecipientInfo getMatchItem(X509Certificate cert){
        int size=this.infos.size();
        for(int i=0;i<size;i++){
            RecipientInfo info;
            try{
                info=this.get(i);
            }catch(PkiException ex){
                // An element that cannot be wrapped is skipped, so one malformed entry does not
                // stop the search.
                continue;
            }
            // The first matching entry wins; later entries for the same certificate are never
            // looked at.
            if(info.match(cert)==true)
                return info;
        }
        // Reached when the set is empty or nothing matched; decrypt turns this into a null result.
        return null;
    }

    /**
     用certAndPrivKey解密对应的RecipientInfo得到内容加密密钥,没有对应的RecipientInfo时返回null
     <br>密钥传输(ktri)用私钥解密接口,密钥协商(kari)用密钥协商接口及kdfObj、keyunwrapObj
     @param certAndPrivKey 证书及私钥
     @param kdfObj KDF接口,仅密钥协商使用
     @param keyunwrapObj 密钥解包装接口,仅密钥协商使用
     */
    public byte[] decrypt(X509CertificateAndPrivateKey certAndPrivKey,IKDF kdfObj,IKeyUnwrap keyunwrapObj)
		throws PkiException{
        X509Certificate cert=certAndPrivKey.getCert();
        RecipientInfo info=this.getMatchItem(cert);
        if(info==null)
            return null;
        if(info.getType()==RecipientInfo.KARI_TYPE){
            KeyAgreeRecipientInfo kari=info.getKari();
            // getKari builds a new KeyAgreeRecipientInfo on each call, so the match done inside
            // getMatchItem ran on another instance; match is run again here before getMatchIndex
            // is read.
            kari.match(cert);
            return kari.decrypt(kari.getMatchIndex(),cert,certAndPrivKey.getKeyAgreementObject(),kdfObj,keyunwrapObj);
        }
        // getMatchItem only returns kari or ktri entries, because RecipientInfo.match returns
        // false for every other kind, so this path is always key transport.
        return info.decrypt(certAndPrivKey.getPrivateKeyDecrypter());
    }
}
