package net.belrerix.pki.ft3000gm.otg;

/**
 * Sign and encryption key pairs and certificates are each recorded by both an id and an sid.
 */
public class Container {
	public int m_type;
	/**
	 * The label is a fixed 64-byte field.
	 */
	public byte[] m_label = new byte[64];        /*!<容器名称*/
    public int m_container_id = 0;
    public int m_container_sid = 0;
	public int m_sign_keypair_id = 0;/**< RSA签名keypair id   DSA keypair id*/
	public int m_enc_keypair_id = 0;/**< RSA加密keypair id  DH keypair id*/
	public int m_sign_certificate_id = 0;/**< RSA签名证书id DSA证书id*/
	public int m_enc_certificate_id = 0;
	public int m_sign_certificate_sid = 0;/**< RSA签名证书sid DSA证书sid*/
    public int m_enc_certificate_sid = 0;/**< RSA加密证书sid DH证书sid*/
}
