/*
 * PkiException subtype for failures while handling certificate policy extensions; its four
 * constructors only forward the message and the cause to PkiException.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**证书策略扩展处理过程中遇到的异常*/
public class CertificatePolicyException extends PkiException{

	private static final long serialVersionUID = 3303903479832193713L;

	public CertificatePolicyException(String msg) {
		super(msg);
	}

	public CertificatePolicyException() {
	}

	public CertificatePolicyException(Throwable cause) {
		super(cause);
	}

	public CertificatePolicyException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
