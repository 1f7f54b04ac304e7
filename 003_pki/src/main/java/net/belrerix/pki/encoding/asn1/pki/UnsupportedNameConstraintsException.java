package net.belrerix.pki.encoding.asn1.pki;

/**
 * 不支持的限制名类型异常（例如限制了dns类型，而证书中出现了uri类型，则会抛出此异常）
 */
public class UnsupportedNameConstraintsException extends NameConstraintsException {

	/**
	 * Thrown when a constraint type cannot be checked, such as a non-URI subtree met while
	 * checking a URI name. It extends NameConstraintsException, so handlers for that also catch
	 * this.
	 */
	private static final long serialVersionUID = -981255447213790773L;

	/**
	 * @param msg 异常信息
	 */
	public UnsupportedNameConstraintsException(String msg) {
		super(msg);
	}

	public UnsupportedNameConstraintsException() {
		super();
	}

	/**
	 * @param cause 引起此错误的异常
	 */
	public UnsupportedNameConstraintsException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param msg 异常信息
	 * @param cause 引起此错误的异常
	 */
	public UnsupportedNameConstraintsException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
