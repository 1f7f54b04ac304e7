/*
 * Wraps a cloned certificate as an IPublicKeyEncrypt: encrypt hands plaintext to the clone and
 * free releases it, so free should follow the last encrypt.
 */
package net.belrerix.pki.impl.netcajni;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.global.IPublicKeyEncrypt;

public class BelrerixX509CertificateEncrypt implements IPublicKeyEncrypt, Freeable
{
    private Certificate cert;

    /**
     * 构造函数根据传入的证书构造，内部保存证书的副本
     * @param  cert    Certificate 证书对象
     * @throws PkiException 异常信息
     */
    BelrerixX509CertificateEncrypt(Certificate cert) throws PkiException
    {
        try{
            // A null cert raises NullPointerException here.
            this.cert = (Certificate)cert.clone();
        }
        catch(CloneNotSupportedException e){
            // The cause is not attached, so only this message survives.
            throw new PkiException("clone cert fail");
        }
    }

   /**
    * 释放证书资源
    */
    public void free()
    {
        cert.free();
    }

   /**
    * 使用证书的公钥加密数据
    * @param  plainData 明文数据
    * @return               密文
    * @throws PkiException 异常信息
    */
    public byte[] encrypt(byte[] plainData) throws PkiException
    {
        // Ciphertext and failures come directly from the cloned certificate's encrypt.
        return cert.encrypt(plainData);
    }
    
}
