/*
 * Checked PkiException thrown when no user key can be derived:
 * EncryptMasterKey.generateUserKeyPair raises it when ke plus the identity hash is zero modulo N.
 */
package net.belrerix.pki.algorithm.ecc.sm9;

import net.belrerix.pki.PkiException;

/**
 * 表示无法为用户生成私钥
 */
public class CannotGenerateSM9UserKeypairException extends PkiException {
	private static final long serialVersionUID = 181363072238822868L;

	public CannotGenerateSM9UserKeypairException(String msg) {
		super(msg);
	}

	public CannotGenerateSM9UserKeypairException() {
		super();
	}

	public CannotGenerateSM9UserKeypairException(Throwable e) {
		super(e);
	}

	public CannotGenerateSM9UserKeypairException(String msg, Throwable e) {
		super(msg, e);
	}

}
