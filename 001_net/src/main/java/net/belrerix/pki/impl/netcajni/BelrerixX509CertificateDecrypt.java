/*
 * Wraps a cloned certificate as an IPrivateKeyDecrypt: decrypt passes data to the clone and free
 * releases it, so free belongs after the last decrypt.
 */
package net.belrerix.pki.impl.netcajni;

import net.belrerix.pki.Certificate;
import net.belrerix.pki.Freeable;
import net.belrerix.pki.PkiException;
import net.belrerix.pki.global.IPrivateKeyDecrypt;

public class BelrerixX509CertificateDecrypt implements IPrivateKeyDecrypt, Freeable
{
    private Certificate cert;

    /**
     * 构造函数根据传入的证书构造，内部保存证书的副本
     * @param  cert    Certificate 证书对象
     * @throws PkiException 异常信息
     */
    BelrerixX509CertificateDecrypt(Certificate cert) throws PkiException
    {
        try{
            // A null cert raises NullPointerException here.
            this.cert = (Certificate)cert.clone();
        }
        catch(CloneNotSupportedException e){
            // The CloneNotSupportedException is dropped; only this message reaches the caller.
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
    * 使用证书对应的私钥解密数据
    * @param  encryptedData 加密后的数据
    * @return               明文
    * @throws PkiException 异常信息
    */
    public byte[] decrypt(byte[] encryptedData) throws PkiException
    {
        // Output and errors come straight from the cloned certificate.
        return cert.decrypt(encryptedData);
    }
    
}
